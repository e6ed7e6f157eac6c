package com.atlassian.jira.security;

/** Stand-in for Atlassian's PermissionManager (Atlassian's artifacts are not served). */
public interface PermissionManager {
}
