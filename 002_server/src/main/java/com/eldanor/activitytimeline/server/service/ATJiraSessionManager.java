package com.eldanor.activitytimeline.server.service;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Logs a user into Jira's session the way Jira's own authenticator keeps it.
 */
@Component
public class ATJiraSessionManager {
    private static final Logger log = LoggerFactory.getLogger(ATJiraSessionManager.class);

    public static final String LOGGED_IN_KEY = "seraph_defaultauthenticator_user";
    public static final String LOGGED_OUT_KEY = "seraph_defaultauthenticator_logged_out_user";

    /** True once the user is in the session and is the request's logged-in user. */
    public boolean loginUser(HttpServletRequest request, HttpServletResponse response, ApplicationUser user) {
        if (user == null) {
            return false;
        }
        try {
            HttpSession session = request.getSession(true);
            session.setAttribute(LOGGED_IN_KEY, user);
            session.removeAttribute(LOGGED_OUT_KEY);
            ComponentAccessor.getJiraAuthenticationContext().setLoggedInUser(user);
            return true;
        } catch (IllegalStateException e) {
            log.warn("[AT Auth] Cannot log " + user.getName() + " in: " + e.getMessage());
            return false;
        }
    }
}
