package com.atlassian.jira.user;

/** Stand-in for Atlassian's ApplicationUser (Atlassian's artifacts are not served). */
public interface ApplicationUser {
    String getKey();

    String getName();

    String getUsername();

    boolean isActive();
}
