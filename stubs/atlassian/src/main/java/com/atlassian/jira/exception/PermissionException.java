package com.atlassian.jira.exception;

/** Stand-in for Atlassian's PermissionException (Atlassian's artifacts are not served). */
public class PermissionException extends Exception {
    public PermissionException(String message) {
        super(message);
    }
}
