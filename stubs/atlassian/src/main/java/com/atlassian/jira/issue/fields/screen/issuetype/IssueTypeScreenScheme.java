package com.atlassian.jira.issue.fields.screen.issuetype;

/** Stand-in for Atlassian's IssueTypeScreenScheme (Atlassian's artifacts are not served). */
public interface IssueTypeScreenScheme {
    Long getId();

    String getName();

    String getDescription();

    /** The screen scheme used for an issue type; for null, the scheme's default one. */
    IssueTypeScreenSchemeEntity getEntity(String issueTypeId);
}
