package com.atlassian.scheduler;

/** Stand-in for Jira's JobRunner (Atlassian's artifacts are not served). */
public interface JobRunner {
    JobRunnerResponse runJob(JobRunnerRequest request);
}
