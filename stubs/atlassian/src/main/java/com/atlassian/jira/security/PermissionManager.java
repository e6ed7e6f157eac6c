package com.atlassian.jira.security;

import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.user.ApplicationUser;

/** Stand-in for Atlassian's PermissionManager (Atlassian's artifacts are not served). */
public interface PermissionManager {
    boolean hasPermission(GlobalPermissionKey permission, ApplicationUser user);
}
