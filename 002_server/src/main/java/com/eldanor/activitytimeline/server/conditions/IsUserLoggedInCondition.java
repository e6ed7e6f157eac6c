/*
 * Web-fragment condition that shows an item only when the request has a logged-in user.
 */
package com.eldanor.activitytimeline.server.conditions;

import com.atlassian.jira.plugin.webfragment.conditions.AbstractWebCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;

public class IsUserLoggedInCondition extends AbstractWebCondition
{
    public boolean shouldDisplay(final ApplicationUser user,
                                 final JiraHelper jiraHelper)
    {
        // Anonymous requests pass a null user, which hides the item.
        return (user != null);
    }
}
