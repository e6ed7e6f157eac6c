package com.atlassian.jira.util;

/** Stand-in for Atlassian's BuildUtilsInfo (Atlassian's artifacts are not served). */
public interface BuildUtilsInfo {
    String getVersion();
}
