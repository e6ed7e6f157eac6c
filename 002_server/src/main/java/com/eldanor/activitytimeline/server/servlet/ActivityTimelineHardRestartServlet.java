/*
 * Performs a hard restart of the managed process on POST. The XSRF token is checked first, then
 * the caller must be an admin, and only then are properties reinitialised and
 * atProcessService.hardRestart run. Each rejection answers 403 with a plain message and stops.
 * Success returns 200 with a JSON content type and an empty body.
 */
package com.eldanor.activitytimeline.server.servlet;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.eldanor.activitytimeline.server.service.ATConfigService;
import com.eldanor.activitytimeline.server.service.ATProcessService;
import com.eldanor.activitytimeline.server.utils.XsrfTokenUtils;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class ActivityTimelineHardRestartServlet extends HttpServlet {

    private static final Logger LOG = LoggerFactory.getLogger(ActivityTimelineHardRestartServlet.class);
    private static final int HALF_OF_MINUTE = 30 * 1000;

    private final ATConfigService atConfigService;
    private final ATProcessService atProcessService;
    @ComponentImport
    private final UserManager userManager;

    @Autowired
    public ActivityTimelineHardRestartServlet(ATConfigService atConfigService,
                                              ATProcessService atProcessService,
                                              UserManager userManager) {
        this.atConfigService = atConfigService;
        this.atProcessService = atProcessService;
        this.userManager = userManager;
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        final UserKey remoteUserKey = userManager.getRemoteUserKey(request);

        // The token check comes before the admin check, so a request with a stale token gets the
        // token message whether or not the caller is an admin.
        if (!XsrfTokenUtils.xsrfTokenValid(request)) {
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            response.getWriter().write("Error: Please refresh the page and try to perform this action again due to a security token mismatch.");
            return;
        }

        if (remoteUserKey == null || !userManager.isAdmin(remoteUserKey)) {
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            response.getWriter().write("Error: Only administrator user is authorized to perform this action.");
            return;
        }

        // Reinitialisation runs before hardRestart, the same order the configuration page uses
        // before it restarts.
        atConfigService.reinitATProperties();
        atProcessService.hardRestart();
        // Status and content type are set only after hardRestart returns, so an exception thrown
        // there means this 200 is never set.
        response.setContentType("application/json");
        response.setStatus(HttpServletResponse.SC_OK);
    }
}
