package com.atlassian.jira.issue.fields.screen.issuetype;

import com.atlassian.jira.project.Project;

/** Stand-in for Atlassian's IssueTypeScreenSchemeManager (Atlassian's artifacts are not served). */
public interface IssueTypeScreenSchemeManager {
    IssueTypeScreenScheme getIssueTypeScreenScheme(Project project);

    IssueTypeScreenScheme getIssueTypeScreenScheme(Long id);
}
