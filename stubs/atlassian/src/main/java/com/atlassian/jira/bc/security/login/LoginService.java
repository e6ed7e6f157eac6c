package com.atlassian.jira.bc.security.login;

/** Stand-in for Atlassian's LoginService (Atlassian's artifacts are not served). */
public interface LoginService {
    LoginInfo getLoginInfo(String userName);
}
