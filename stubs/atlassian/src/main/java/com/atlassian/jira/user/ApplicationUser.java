package com.atlassian.jira.user;

/** Stand-in for Jira's ApplicationUser (Atlassian's artifacts are not served). */
public interface ApplicationUser {
    String getKey();

    String getName();

    String getUsername();

    String getDisplayName();

    String getEmailAddress();

    boolean isActive();
}
