/*
 * Keeps the x-at-sec-token cookie current for the signed-in user on clustered Jira. doGet reads
 * the remote user and the cookie and asks APITokenService whether the token is valid for that
 * username. If the token is missing or invalid, a new one is set on the response. Non-clustered
 * instances and anonymous requests leave the response untouched.
 */
package com.eldanor.activitytimeline.server.servlet;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.eldanor.activitytimeline.server.service.APITokenService;
import com.eldanor.activitytimeline.server.service.cluster.JiraClusterManager;
import com.eldanor.activitytimeline.server.utils.HeaderUtils;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Optional;

import org.springframework.stereotype.Component;

// Issues a secure token cookie for the current user on clustered instances when none or an invalid one is present
@Component
public class DCAuthServlet extends HttpServlet {
    private final APITokenService apiTokenService;
    private final JiraClusterManager clusterManager;
    @ComponentImport
    private final UserManager userManager;

    public DCAuthServlet(APITokenService apiTokenService, JiraClusterManager clusterManager, UserManager userManager) {
        this.apiTokenService = apiTokenService;
        this.clusterManager = clusterManager;
        this.userManager = userManager;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        UserProfile remoteUser = userManager.getRemoteUser(request);

        Optional<String> tokenCookie = HeaderUtils.getCookieValueFromRequest("x-at-sec-token", request);

        // The short-circuit order matters: isValid runs only when the cookie is present, so
        // tokenCookie.get is never called on an empty Optional. For example, a missing cookie goes
        // straight to issuing a token.
        if (clusterManager.isClustered() && remoteUser != null && (!tokenCookie.isPresent() || !apiTokenService.isValid(remoteUser.getUsername(), tokenCookie.get()))) {
            apiTokenService.setATSecureTokenInCookie(response, remoteUser.getUsername());
        }

    }
}
