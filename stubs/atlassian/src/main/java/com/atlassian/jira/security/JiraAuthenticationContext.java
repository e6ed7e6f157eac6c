package com.atlassian.jira.security;

import com.atlassian.jira.user.ApplicationUser;

/** Stand-in for Atlassian's JiraAuthenticationContext (Atlassian's artifacts are not served). */
public interface JiraAuthenticationContext {
    ApplicationUser getLoggedInUser();

    void setLoggedInUser(ApplicationUser user);
}
