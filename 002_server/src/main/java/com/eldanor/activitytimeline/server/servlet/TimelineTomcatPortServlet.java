/*
 * Reports the Tomcat port stored in the shared timeline configuration as a JSON value. It returns
 * 404 with an empty body when either the configuration or the port is absent.
 */
package com.eldanor.activitytimeline.server.servlet;

import static jakarta.servlet.http.HttpServletResponse.SC_NOT_FOUND;
import static jakarta.servlet.http.HttpServletResponse.SC_OK;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.eldanor.activitytimeline.server.configuration.TimelineConfigurationHolder;
import com.eldanor.activitytimeline.server.dto.TimelineProperties;
import com.eldanor.activitytimeline.server.utils.ATJsonUtils;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.stereotype.Component;

@Component
@UnrestrictedAccess
public class TimelineTomcatPortServlet extends HttpServlet {

  @Override
  public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
    // Reads the process-wide configuration holder; this method makes no user or permission check.
    TimelineProperties timelineProperties = TimelineConfigurationHolder.getInstance().getTimelineProperties();

    if (timelineProperties == null || timelineProperties.getPortForTomcat() == null) {
      response.setStatus(SC_NOT_FOUND);
    } else {
      response.setStatus(SC_OK);
      // The port goes through ATJsonUtils, so the body is its JSON form, such as a bare number.
      response.getWriter().print(ATJsonUtils.writeAsString(timelineProperties.getPortForTomcat()));
      response.flushBuffer();
    }
  }
}
