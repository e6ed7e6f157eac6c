package com.atlassian.jira.security.request;

/** Stand-in for Atlassian's RequestMethod (Atlassian's artifacts are not served). */
public enum RequestMethod {
    GET, POST, PUT
}
