package com.atlassian.jira.exception;

/** Stand-in for Atlassian's CreateException (Atlassian's artifacts are not served). */
public class CreateException extends Exception {
    public CreateException(String message) {
        super(message);
    }
}
