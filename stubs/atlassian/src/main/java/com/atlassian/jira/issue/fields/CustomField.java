package com.atlassian.jira.issue.fields;

import com.atlassian.jira.issue.context.GlobalIssueContext;
import com.atlassian.jira.issue.fields.config.FieldConfig;

/** Stand-in for Atlassian's CustomField (Atlassian's artifacts are not served). */
public interface CustomField {
    FieldConfig getRelevantConfig(GlobalIssueContext issueContext);
}
