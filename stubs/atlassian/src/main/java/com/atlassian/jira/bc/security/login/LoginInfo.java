package com.atlassian.jira.bc.security.login;

/** Stand-in for Atlassian's LoginInfo (Atlassian's artifacts are not served): a user's login counts and times. */
public interface LoginInfo {
    Long getLastLoginTime();

    Long getPreviousLoginTime();

    Long getLoginCount();

    Long getCurrentFailedLoginCount();
}
