package com.atlassian.crowd.exception;

/** Stand-in for Atlassian's GroupNotFoundException (Atlassian's artifacts are not served). */
public class GroupNotFoundException extends Exception {
    public GroupNotFoundException(String message) {
        super(message);
    }
}
