package com.atlassian.scheduler;

import com.atlassian.scheduler.config.JobId;

/** Stand-in for Atlassian's JobRunnerRequest (Atlassian's artifacts are not served). */
public class JobRunnerRequest {
    private final JobId jobId;

    public JobRunnerRequest(JobId jobId) {
        this.jobId = jobId;
    }

    public JobId getJobId() {
        return jobId;
    }
}
