package com.atlassian.jira.issue.fields.screen;

/** Stand-in for Atlassian's FieldScreenScheme (Atlassian's artifacts are not served). */
public interface FieldScreenScheme {
    Long getId();
}
