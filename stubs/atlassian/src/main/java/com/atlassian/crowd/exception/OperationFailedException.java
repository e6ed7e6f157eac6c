package com.atlassian.crowd.exception;

/** Stand-in for Atlassian's OperationFailedException (Atlassian's artifacts are not served). */
public class OperationFailedException extends Exception {
    public OperationFailedException(String message) {
        super(message);
    }
}
