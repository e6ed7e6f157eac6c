/*
 * Enables an extended evaluation period when an admin sends a GET request and replies with a plain
 * text message. If the period is already enabled, nothing changes and the reply says so.
 */
package com.eldanor.activitytimeline.server.servlet;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.eldanor.activitytimeline.server.service.ATConfigService;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;

public class ActivityTimelineEvaluationServlet extends HttpServlet {

    private static final String SUCCESS_MESSAGE = "An extended evaluation period has been successfully enabled.";
    public static final String ALREADY_ENABLED_MESSAGE = "Extended evaluation period is already enabled.";

    private final ATConfigService atConfigService;
    @ComponentImport
    private final UserManager userManager;

    @Autowired
    public ActivityTimelineEvaluationServlet(ATConfigService atConfigService, UserManager userManager) {
        this.atConfigService = atConfigService;
        this.userManager = userManager;
    }

    /**
     * Handles GET, so an admin simply opening the servlet URL is enough to change the setting.
     */
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        final UserKey remoteUserKey = userManager.getRemoteUserKey(request);

        // Anonymous and non-admin callers get the same 403 message. No content type is set on this
        // path.
        if (remoteUserKey == null || !userManager.isAdmin(remoteUserKey)) {
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            response.getWriter().write("Error: Only administrator user is authorized to perform this action.");
            return;
        }

        response.setContentType("text/html");
        response.setStatus(HttpServletResponse.SC_OK);
        // Checks first so that enabledExtendedEvaluation runs only when the period is not yet on.
        // Both branches reply with 200 and text/html.
        if (atConfigService.isExtendedEvaluationEnabled()) {
            response.getWriter().write(ALREADY_ENABLED_MESSAGE);
        } else {
            atConfigService.enabledExtendedEvaluation();
            response.getWriter().write(SUCCESS_MESSAGE);
        }
    }
}
