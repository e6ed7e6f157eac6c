package com.atlassian.jira.config.properties;

/** Stand-in for Atlassian's APKeys (Atlassian's artifacts are not served). */
public class APKeys {
    public static final String JIRA_BASEURL = "jira.baseurl";
}
