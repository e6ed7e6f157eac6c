package com.atlassian.jira.security.login;

import com.atlassian.jira.bc.security.login.LoginInfo;
import com.atlassian.jira.user.ApplicationUser;

/** Stand-in for Atlassian's LoginStore (Atlassian's artifacts are not served). */
public interface LoginStore {
    LoginInfo recordLoginAttempt(ApplicationUser user, boolean authenticated);
}
