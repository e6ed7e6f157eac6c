package com.atlassian.scheduler;

/** Stand-in for Atlassian's JobRunnerResponse (Atlassian's artifacts are not served). */
public class JobRunnerResponse {
    private final boolean successful;
    private final String message;

    private JobRunnerResponse(boolean successful, String message) {
        this.successful = successful;
        this.message = message;
    }

    public static JobRunnerResponse success() {
        return new JobRunnerResponse(true, null);
    }

    public static JobRunnerResponse failed(String message) {
        return new JobRunnerResponse(false, message);
    }

    public boolean isSuccessful() {
        return successful;
    }

    public String getMessage() {
        return message;
    }
}
