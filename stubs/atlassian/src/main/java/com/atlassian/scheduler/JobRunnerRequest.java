package com.atlassian.scheduler;

/** Stand-in for Atlassian's JobRunnerRequest (Atlassian's artifacts are not served). */
public class JobRunnerRequest {
}
