package com.atlassian.scheduler;

/** Stand-in for Atlassian's JobRunnerResponse (Atlassian's artifacts are not served). */
public class JobRunnerResponse {

    private JobRunnerResponse() {
    }

    public static JobRunnerResponse success() {
        return new JobRunnerResponse();
    }

    /**
     * The message is dropped here; Atlassian's failed response keeps it.
     */
    public static JobRunnerResponse failed(String message) {
        return new JobRunnerResponse();
    }
}
