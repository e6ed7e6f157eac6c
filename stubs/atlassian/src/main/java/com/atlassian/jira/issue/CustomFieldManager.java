package com.atlassian.jira.issue;

import com.atlassian.jira.issue.fields.CustomField;

/** Stand-in for Atlassian's CustomFieldManager (Atlassian's artifacts are not served). */
public interface CustomFieldManager {
    CustomField getCustomFieldObject(Long id);
}
