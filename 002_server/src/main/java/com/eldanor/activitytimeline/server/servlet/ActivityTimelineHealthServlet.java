/*
 * Answers GET and HEAD with status 200 and a small JSON-shaped text holding the current server
 * date and status OK, without requiring login. It shows only that this servlet responds.
 */
package com.eldanor.activitytimeline.server.servlet;

import com.atlassian.annotations.security.UnrestrictedAccess;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Date;

@UnrestrictedAccess
public class ActivityTimelineHealthServlet extends HttpServlet {

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setStatus(HttpServletResponse.SC_OK);

        // The date is Date.toString output, and no content type is set.
        response.getWriter().print("{ \"date\": \"" + new Date() + "\", \"status\": \"OK\" }");

        response.flushBuffer();
    }

    public void doHead(final HttpServletRequest request, final HttpServletResponse response)
            throws IOException {
        doGet(request, response);
    }
}
