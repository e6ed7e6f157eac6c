package com.atlassian.jira.exception;

/** Stand-in for Jira's PermissionException (Atlassian's artifacts are not served). */
public class PermissionException extends Exception {
    public PermissionException(String message) {
        super(message);
    }
}
