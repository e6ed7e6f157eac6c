/*
 * Web-fragment condition for the Activity Timeline log-work action. It shows the action only to
 * logged-in users, and only while ATConfigService reports the action as enabled.
 */
package com.eldanor.activitytimeline.server.conditions;

import com.atlassian.jira.plugin.webfragment.conditions.AbstractWebCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.eldanor.activitytimeline.server.service.ATConfigService;

import org.springframework.beans.factory.annotation.Autowired;

public class ShouldDisplayAtLogWorkAction extends AbstractWebCondition
{
    private final ATConfigService atConfigService;

    @Autowired
    public ShouldDisplayAtLogWorkAction(final ATConfigService atConfigService)
    {
        this.atConfigService = atConfigService;
    }

    @Override
    public boolean shouldDisplay(final ApplicationUser user, final JiraHelper jiraHelper)
    {
        // Anonymous users never see the action, whatever the configuration says.
        if (user == null) {
            return false;
        }
        // The setting is read on every evaluation, so a change takes effect without a restart.
        return atConfigService.isAtLogWorkActionEnabled();
    }
}
