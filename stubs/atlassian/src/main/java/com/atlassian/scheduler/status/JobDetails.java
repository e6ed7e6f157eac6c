package com.atlassian.scheduler.status;

import com.atlassian.scheduler.config.JobId;

/** Stand-in for Atlassian's JobDetails (Atlassian's artifacts are not served). */
public interface JobDetails {
    JobId getJobId();

    boolean isRunnable();
}
