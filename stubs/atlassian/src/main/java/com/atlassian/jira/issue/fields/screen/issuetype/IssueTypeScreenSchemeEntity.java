package com.atlassian.jira.issue.fields.screen.issuetype;

import com.atlassian.jira.issue.fields.screen.FieldScreenScheme;

/** Stand-in for Atlassian's IssueTypeScreenSchemeEntity (Atlassian's artifacts are not served). */
public interface IssueTypeScreenSchemeEntity {
    FieldScreenScheme getFieldScreenScheme();
}
