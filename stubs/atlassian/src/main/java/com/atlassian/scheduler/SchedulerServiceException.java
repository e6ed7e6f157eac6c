package com.atlassian.scheduler;

/** Stand-in for Atlassian's SchedulerServiceException (Atlassian's artifacts are not served). */
public class SchedulerServiceException extends Exception {
    public SchedulerServiceException(String message) {
        super(message);
    }
}
