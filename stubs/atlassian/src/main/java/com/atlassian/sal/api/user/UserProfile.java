package com.atlassian.sal.api.user;

/** Stand-in for Atlassian's UserProfile (Atlassian's artifacts are not served). */
public interface UserProfile {
    UserKey getUserKey();

    String getUsername();
}
