package com.atlassian.sal.api.user;

/** Stand-in for Jira's UserKey (Atlassian's artifacts are not served). */
public final class UserKey {
}
