package com.atlassian.scheduler;

/** Stand-in for Jira's SchedulerServiceException (Atlassian's artifacts are not served). */
public class SchedulerServiceException extends Exception {
    public SchedulerServiceException(String message) {
        super(message);
    }
}
