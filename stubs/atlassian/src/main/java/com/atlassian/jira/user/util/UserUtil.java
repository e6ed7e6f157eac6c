package com.atlassian.jira.user.util;

import com.atlassian.jira.user.ApplicationUser;

/** Stand-in for Atlassian's UserUtil (Atlassian's artifacts are not served). */
public interface UserUtil {
    void removeUser(ApplicationUser loggedInUser, ApplicationUser user);
}
