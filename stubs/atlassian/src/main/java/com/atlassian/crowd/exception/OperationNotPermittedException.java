package com.atlassian.crowd.exception;

/** Stand-in for Atlassian's OperationNotPermittedException (Atlassian's artifacts are not served). */
public class OperationNotPermittedException extends Exception {
    public OperationNotPermittedException(String message) {
        super(message);
    }
}
