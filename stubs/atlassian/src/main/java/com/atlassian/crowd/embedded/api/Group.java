package com.atlassian.crowd.embedded.api;

/** Stand-in for Atlassian's Group (Atlassian's artifacts are not served). */
public interface Group {
    String getName();
}
