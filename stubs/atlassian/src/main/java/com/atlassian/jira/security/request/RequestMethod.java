package com.atlassian.jira.security.request;

/** Stand-in for Jira's RequestMethod (Atlassian's artifacts are not served). */
public enum RequestMethod {
    GET, POST, PUT, DELETE, HEAD
}
