/*
 * Logs a Jira user in on POST, given a username parameter and a security token checked by
 * SecurityTokenService, then writes the session id back as encoded JSON. The checks run in a fixed
 * order: a missing username gives 400, a bad token gives 401, an unknown user gives 404, and only
 * then is a session created.
 */
package com.eldanor.activitytimeline.server.servlet;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.jira.user.ApplicationUser;
import com.eldanor.activitytimeline.server.service.ATJiraSessionManager;
import com.eldanor.activitytimeline.server.service.ATUserManager;
import com.eldanor.activitytimeline.server.service.SecurityTokenService;
import com.eldanor.activitytimeline.server.utils.ATJsonUtils;
import com.eldanor.activitytimeline.server.utils.EncodeUtils;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Servlet for ActivityTimeline authentication.
 * It authorizes user on Jira side based on their username and a valid security token. The password is not required.
 */
@UnrestrictedAccess
public class ActivityTimelineAuthServlet extends HttpServlet {

   /**
    * Loopback addresses in IPv4 and both IPv6 spellings. They only decide whether a debug line is
    * logged; they do not gate access.
    */
   private static final List<String> ALLOWED_REMOTE_HOSTS = Arrays.asList(
           "127.0.0.1",
           "0:0:0:0:0:0:0:1",
           "::1");

   private static final Logger log = LoggerFactory.getLogger(ActivityTimelineAuthServlet.class);
   private final ATUserManager atUserManager;
   private final ATJiraSessionManager atJiraSessionManager;
   private final SecurityTokenService securityTokenService;

   @Autowired
   public ActivityTimelineAuthServlet(ATUserManager atUserManager,
                                      ATJiraSessionManager atJiraSessionManager,
                                      SecurityTokenService securityTokenService) {
      this.atUserManager = atUserManager;
      this.atJiraSessionManager = atJiraSessionManager;
      this.securityTokenService = securityTokenService;
   }

   @Override
   protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {

      final String addr = request.getRemoteAddr();
      // The token is validated up front but checked only after the username, so a request missing
      // both gets 400, not 401.
      final boolean isTokenValid = securityTokenService.validateSecurityToken(request);
      final String username = request.getParameter("username");

      if (StringUtils.isEmpty(username)) {
         log.error("Username parameter is required for oauth process");
         response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
         return;
      }

      if (!isTokenValid) {
         log.error("[AT] Did not authorized '" + username + "' user from '" + addr + "': " + isTokenValid);
         response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
         return;
      }

      // Non-loopback callers are still authorized. The only difference is the extra debug log
      // line.
      if (!ALLOWED_REMOTE_HOSTS.contains(addr)) {
         log.debug("[AT] Authorizing '" + username + "' user from '" + addr + "'.");
      }

      ApplicationUser user = atUserManager.getUserByName(username);
      if (user != null) {
         // The session id is read after loginUser, so the response carries whatever session the
         // login leaves on the request.
         atJiraSessionManager.loginUser(request, response, user);
         response.setContentType("application/json");
         response.setStatus(HttpServletResponse.SC_OK);
         // Respond with the encoded JSON session id
         response.getWriter().write(EncodeUtils.encode(ATJsonUtils.writeAsString(request.getSession().getId())));
      } else {
         // An unknown username gets 404 with a JSON content type but no body.
         response.setContentType("application/json");
         response.setStatus(HttpServletResponse.SC_NOT_FOUND);
      }
   }

}
