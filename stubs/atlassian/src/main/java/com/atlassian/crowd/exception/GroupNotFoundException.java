package com.atlassian.crowd.exception;

/** Stand-in for Jira's GroupNotFoundException (Atlassian's artifacts are not served). */
public class GroupNotFoundException extends Exception {
    public GroupNotFoundException(String message) {
        super(message);
    }
}
