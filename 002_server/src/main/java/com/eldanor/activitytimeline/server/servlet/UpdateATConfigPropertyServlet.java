/*
 * Updates one timeline configuration property per POST. The XSRF token is checked first. Then the
 * first non-empty parameter among three fixed names, in a fixed order, chooses which
 * ATConfigService setter gets its value, and the setter is applied only for an admin remote user.
 * Every path ends with a short plain-text message, with status 403, 400 or 401 set on the failure
 * paths.
 */
package com.eldanor.activitytimeline.server.servlet;

import static jakarta.servlet.http.HttpServletResponse.SC_BAD_REQUEST;
import static jakarta.servlet.http.HttpServletResponse.SC_FORBIDDEN;
import static jakarta.servlet.http.HttpServletResponse.SC_UNAUTHORIZED;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.eldanor.activitytimeline.server.service.ATConfigService;
import com.eldanor.activitytimeline.server.utils.XsrfTokenUtils;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@UnrestrictedAccess
public class UpdateATConfigPropertyServlet extends HttpServlet {

  private static final Logger LOG = LoggerFactory.getLogger(UpdateATConfigPropertyServlet.class);

  /**
   * Each constant is both the request parameter name and the selector for which property gets
   * updated.
   */
  private static final String JIRA_URL_PROPERTY_SOURCE = "jira_url_property_source";
  private static final String JIRA_SESSION_COOKIE_NAME = "jira_session_cookie_name";
  private static final String AT_LOG_WORK_ACTION = "at_log_work_action";

  @ComponentImport
  private final UserManager userManager;
  private final ATConfigService atConfigService;

  @Autowired
  public UpdateATConfigPropertyServlet(UserManager userManager, ATConfigService atConfigService) {
    this.userManager = userManager;
    this.atConfigService = atConfigService;
  }

  @Override
  public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
    boolean success;
    String message;
    // The token is checked before any parameter is read, so an invalid token gets 403 even when a
    // valid property is supplied.
    if (!XsrfTokenUtils.xsrfTokenValid(request)) {
      success = false;
      response.setStatus(SC_FORBIDDEN);
    } else if(StringUtils.isNotEmpty(request.getParameter(JIRA_URL_PROPERTY_SOURCE))){
      success = doUpdate(request, response, atConfigService::updateJiraUrlPropertySource, JIRA_URL_PROPERTY_SOURCE);
    } else if(StringUtils.isNotEmpty(request.getParameter(JIRA_SESSION_COOKIE_NAME))){
      success = doUpdate(request, response, atConfigService::updateJiraSessionCookieName, JIRA_SESSION_COOKIE_NAME);
    } else if(StringUtils.isNotEmpty(request.getParameter(AT_LOG_WORK_ACTION))) {
      success = doUpdate(request,response, atConfigService::updateAtLogWorkAction, AT_LOG_WORK_ACTION);
    } else {
      success = false;
      LOG.error("Bad request: Invalid AT config property name.");
      response.setStatus(SC_BAD_REQUEST);
    }

    // The message is written on every path; on success the status is left at its default.
    if(success){
      message = "Successfully saved parameter value.";
    } else {
      message = "Cannot save parameter value.";
    }

    response.getWriter().print(message);
    response.flushBuffer();
  }

  /**
   * Passes the parameter's value to the given setter only when the current remote user is an
   * admin, and returns true in that case. Otherwise it sets 401 and returns false. The caller has
   * already ensured the value is non-empty. The user key is taken from the request context rather
   * than from the request argument.
   */
  private boolean doUpdate(HttpServletRequest request, HttpServletResponse response, Consumer<String> processor, String parameterName) {
    String value = request.getParameter(parameterName);
    UserKey remoteUserKey = userManager.getRemoteUserKey();
    boolean success;
    if (remoteUserKey != null && userManager.isAdmin(remoteUserKey)) {
      success = true;
      processor.accept(value);
    } else {
      success = false;
      response.setStatus(SC_UNAUTHORIZED);
    }
    return success;
  }
}
