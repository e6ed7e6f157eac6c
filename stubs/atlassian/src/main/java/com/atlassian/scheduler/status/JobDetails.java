package com.atlassian.scheduler.status;

/** Stand-in for Atlassian's JobDetails (Atlassian's artifacts are not served). */
public interface JobDetails {
    boolean isRunnable();
}
