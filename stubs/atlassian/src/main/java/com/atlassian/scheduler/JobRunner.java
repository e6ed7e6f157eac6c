package com.atlassian.scheduler;

/** Stand-in for Atlassian's JobRunner (Atlassian's artifacts are not served). */
public interface JobRunner {
    JobRunnerResponse runJob(JobRunnerRequest request);
}
