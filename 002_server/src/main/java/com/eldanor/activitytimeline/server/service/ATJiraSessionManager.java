package com.eldanor.activitytimeline.server.service;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import org.springframework.stereotype.Component;

/**
 * Logs a user into Jira's session the way Jira's own authenticator keeps it.
 */
@Component
public class ATJiraSessionManager {

    private static final String LOGGED_IN_KEY = "seraph_defaultauthenticator_user";
    private static final String LOGGED_OUT_KEY = "seraph_defaultauthenticator_logged_out_user";

    /** Puts the user in the session as the request's logged-in user; true once that is done. */
    public boolean loginUser(HttpServletRequest request, HttpServletResponse response, ApplicationUser user) {
        // Creates the session when the request has none, so the user can always be stored.
        HttpSession session = request.getSession(true);
        session.setAttribute(LOGGED_IN_KEY, user);
        // Removes any logged-out marker still in the session, so the user is not treated as logged
        // out on the next request.
        session.removeAttribute(LOGGED_OUT_KEY);
        // The rest of this request sees the user too, not only later requests carrying the
        // session.
        ComponentAccessor.getJiraAuthenticationContext().setLoggedInUser(user);
        return true;
    }
}
