package com.eldanor.activitytimeline.server.filters.dto;

import com.atlassian.jira.bc.security.login.LoginInfo;

/**
 * What a session login answers: the session cookie and the login record.
 */
public class AuthInfo {
    private Session session;
    private LoginInfo loginInfo;

    public AuthInfo() {
    }

    public AuthInfo(Session session, LoginInfo loginInfo) {
        this.session = session;
        this.loginInfo = loginInfo;
    }

    public Session getSession() {
        return session;
    }

    public void setSession(Session session) {
        this.session = session;
    }

    public LoginInfo getLoginInfo() {
        return loginInfo;
    }

    public void setLoginInfo(LoginInfo loginInfo) {
        this.loginInfo = loginInfo;
    }
}
