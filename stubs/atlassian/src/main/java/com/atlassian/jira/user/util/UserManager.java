package com.atlassian.jira.user.util;

import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.exception.PermissionException;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserDetails;

/** Stand-in for Atlassian's UserManager (Atlassian's artifacts are not served). */
public interface UserManager {
    ApplicationUser getUserByName(String userName);

    int getTotalUserCount();

    ApplicationUser createUser(UserDetails userDetails) throws CreateException, PermissionException;
}
