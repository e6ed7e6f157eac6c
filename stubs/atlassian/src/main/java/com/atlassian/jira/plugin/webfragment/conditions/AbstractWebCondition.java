package com.atlassian.jira.plugin.webfragment.conditions;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;

/** Stand-in for Atlassian's AbstractWebCondition (Atlassian's artifacts are not served). */
public abstract class AbstractWebCondition {
    public abstract boolean shouldDisplay(ApplicationUser user, JiraHelper jiraHelper);
}
