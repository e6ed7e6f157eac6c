/*
 * Serves the stored timeline access details as JSON on GET. Only doGet is overridden, so other
 * HTTP methods get HttpServlet's default handling.
 */
package com.eldanor.activitytimeline.server.servlet;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.eldanor.activitytimeline.server.dto.TimelineAccessDetails;
import com.eldanor.activitytimeline.server.service.ATConfigService;
import com.eldanor.activitytimeline.server.utils.ATJsonUtils;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Servlet for accessing Timeline AccessDetails.
 * Intentionally support only GET requests.
 */
@UnrestrictedAccess
public class ActivityTimelineAccessDetailsServlet extends HttpServlet
{
    private final ATConfigService atConfigService;

    @Autowired
    public ActivityTimelineAccessDetailsServlet(ATConfigService atConfigService)
    {
        this.atConfigService = atConfigService;
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        TimelineAccessDetails timelineAccessDetails = atConfigService.getTimelineAccessDetails();
        // When the config service has no details, the response is a 404 with an empty body.
        if (timelineAccessDetails == null) {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
        } else {
            response.setStatus(HttpServletResponse.SC_OK);
            // No content type is set before writing. flushBuffer commits the status and the JSON
            // body together.
            response.getWriter().print(ATJsonUtils.writeAsString(timelineAccessDetails));
            response.flushBuffer();
        }
    }

}
