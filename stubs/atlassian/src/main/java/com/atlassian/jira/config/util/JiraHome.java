package com.atlassian.jira.config.util;

/** Stand-in for Atlassian's JiraHome (Atlassian's artifacts are not served). */
public interface JiraHome {
    String getHomePath();

    String getLocalHomePath();
}
