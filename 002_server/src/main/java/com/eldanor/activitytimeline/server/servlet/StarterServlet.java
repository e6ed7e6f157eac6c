/*
 * Runs a process operation named by the operation request parameter for a Jira administrator and
 * writes true or false as the response body.
 */
package com.eldanor.activitytimeline.server.servlet;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.eldanor.activitytimeline.server.dto.enums.ProcessOperation;
import com.eldanor.activitytimeline.server.service.ATProcessService;
import com.eldanor.activitytimeline.server.utils.XsrfTokenUtils;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;

@UnrestrictedAccess
public class StarterServlet extends HttpServlet {

    private static final String PROCESS_OPERATION_PARAMETER_NAME = "operation";

    @ComponentImport
    private final UserManager userManager;
    private final ATProcessService atProcessService;

    @Autowired
    public StarterServlet(ATProcessService atProcessService, UserManager userManager) {
        this.atProcessService = atProcessService;
        this.userManager = userManager;
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // valueOf throws for a missing or unknown operation name, before any token or user check
        // runs.
        ProcessOperation operation = ProcessOperation.valueOf(request.getParameter(PROCESS_OPERATION_PARAMETER_NAME));
        boolean success;
        UserKey remoteUserKey = userManager.getRemoteUserKey();
        // The XSRF token check comes first: a bad token gives 403, and an anonymous or non-admin
        // caller gives 401. In both cases the body is false.
        if (! XsrfTokenUtils.xsrfTokenValid(request)) {
            success = false;
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
        } else if (remoteUserKey != null && userManager.isAdmin(remoteUserKey)) {
            // The status stays at its default and the body carries the service's own result.
            success = atProcessService.executeOperation(operation);
        } else {
            success = false;
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        }
        response.getWriter().print(success);
        response.flushBuffer();
    }
}
