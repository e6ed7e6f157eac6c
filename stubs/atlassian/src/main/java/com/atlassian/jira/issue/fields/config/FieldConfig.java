package com.atlassian.jira.issue.fields.config;

/** Stand-in for Atlassian's FieldConfig (Atlassian's artifacts are not served). */
public interface FieldConfig {
}
