package com.eldanor.activitytimeline.server.filters.dto;

import com.atlassian.jira.bc.security.login.LoginInfo;

/**
 * What a session login answers: the session cookie and the login record.
 */
public class AuthInfo {
    /**
     * Both parts are fixed at construction, and either may be null as passed in.
     */
    private Session session;
    private LoginInfo loginInfo;

    public AuthInfo(Session session, LoginInfo loginInfo) {
        this.session = session;
        this.loginInfo = loginInfo;
    }

    public Session getSession() {
        return session;
    }

    public LoginInfo getLoginInfo() {
        return loginInfo;
    }
}
