package com.atlassian.scheduler.config;

/** Stand-in for Atlassian's RunMode (Atlassian's artifacts are not served). */
public enum RunMode {
    RUN_LOCALLY, RUN_ONCE_PER_CLUSTER
}
