/*
 * Web-fragment condition that shows an item only to logged-in users whom ATPermissionService
 * allows to view Activity Timeline.
 */
package com.eldanor.activitytimeline.server.conditions;

import com.atlassian.jira.plugin.webfragment.conditions.AbstractWebCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.eldanor.activitytimeline.server.service.ATPermissionService;

import org.springframework.beans.factory.annotation.Autowired;

public class IsUserInSelectedPermittedGroup extends AbstractWebCondition
{
    private final ATPermissionService atPermissionService;

    @Autowired
    public IsUserInSelectedPermittedGroup(final ATPermissionService atPermissionService)
    {
        this.atPermissionService = atPermissionService;
    }

    /**
     * Condition can be used for any user who can see Activity Timeline.
     */
    @Override
    public boolean shouldDisplay(final ApplicationUser user, final JiraHelper jiraHelper)
    {
        // An anonymous request has a null user, so the item is hidden without asking the
        // permission service.
        if (user == null) {
            return false;
        }
        return atPermissionService.canViewActivityTimeline(user);
    }
}
