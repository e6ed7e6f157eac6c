package com.atlassian.jira.issue.customfields.option;

/** Stand-in for Atlassian's Option (Atlassian's artifacts are not served). */
public interface Option {
    Long getOptionId();

    String getValue();

    void setValue(String value);

    void setDisabled(Boolean disabled);
}
