package com.atlassian.sal.api.user;

import jakarta.servlet.http.HttpServletRequest;

/** Stand-in for Atlassian's UserManager (Atlassian's artifacts are not served). */
public interface UserManager {
    UserProfile getRemoteUser(HttpServletRequest request);

    UserKey getRemoteUserKey(HttpServletRequest request);

    UserKey getRemoteUserKey();

    boolean isAdmin(UserKey userKey);
}
