package com.atlassian.crowd.exception;

/** Stand-in for Atlassian's UserNotFoundException (Atlassian's artifacts are not served). */
public class UserNotFoundException extends Exception {
    public UserNotFoundException(String message) {
        super(message);
    }
}
