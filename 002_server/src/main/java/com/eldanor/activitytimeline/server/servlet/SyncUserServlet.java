/*
 * Handles a dedicated sync user in Jira. GET prints "true" or "false" to say whether the plugin
 * license's user cap leaves room for one more user. POST requires a logged-in admin with a valid
 * security token. It deletes any existing sync user, recreates it under a fixed username with a
 * fresh random password, and gives it every group the requesting admin belongs to. It then returns
 * the new user's details, including the plain password, as JSON. Failures set status 401, and
 * failures while adding groups do not stop the JSON from being written.
 */
package com.eldanor.activitytimeline.server.servlet;

import static jakarta.servlet.http.HttpServletResponse.SC_UNAUTHORIZED;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.OperationNotPermittedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.exception.PermissionException;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserDetails;
import com.atlassian.jira.user.util.UserUtil;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.eldanor.activitytimeline.server.dto.JiraUserDetailsDTO;
import com.eldanor.activitytimeline.server.service.SecurityTokenService;
import com.eldanor.activitytimeline.server.utils.ATJsonUtils;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Collection;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@UnrestrictedAccess
public class SyncUserServlet extends HttpServlet {

  private static final Logger LOG = LoggerFactory.getLogger(SyncUserServlet.class);
  private static final String AT_SYNC_USER_USERNAME = "addon_activitytimeline_sync_user";
  private static final String AT_SYNC_USER_NAME = "ActivityTimeline Addon Sync User";

  private final PluginLicenseManager pluginLicenseManager;
  private final UserManager userManager;
  private final UserUtil userUtil;
  private final GroupManager groupManager;
  private final SecurityTokenService securityTokenService;

  @Inject
  public SyncUserServlet(@ComponentImport UserManager userManager,
                         @ComponentImport PluginLicenseManager pluginLicenseManager, SecurityTokenService securityTokenService) {
    super();
    this.pluginLicenseManager = pluginLicenseManager;
    this.userManager = userManager;
    this.securityTokenService = securityTokenService;
    userUtil = ComponentAccessor.getUserUtil();
    groupManager = ComponentAccessor.getGroupManager();

  }

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    // Writes the boolean as plain text, so the body is exactly "true" or "false".
    resp.getWriter().print(isSyncUserCanBeCreated());
    resp.flushBuffer();
  }

  private boolean isSyncUserCanBeCreated() {
    if(pluginLicenseManager.getLicense().isDefined()) {
      // The license edition is read as the maximum user count, and a license without one falls
      // back to Integer.MAX_VALUE. With a cap of 25, 25 existing users gives false and 24 gives
      // true.
      int maxUserCount = pluginLicenseManager.getLicense().get().getEdition().getOrElse(Integer.MAX_VALUE);
      int userCount = ComponentAccessor.getUserManager().getTotalUserCount();
      return maxUserCount > userCount;

    }
    // With no plugin license installed, creation is always reported as possible.
    return true;
  }

  @Override
  public void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    UserProfile remoteUser = userManager.getRemoteUser(req);

    // Only an authenticated admin gets past this check; anonymous and non-admin callers fall to
    // the else branch and get 401 with a text message.
    if (remoteUser != null && userManager.isAdmin(remoteUser.getUserKey())) {
      // The security token is checked only after the admin check, and a bad token stops the
      // request before any user is touched.
      boolean isTokenValid = securityTokenService.validateSecurityToken(req);

      if(!isTokenValid) {
        LOG.error("[AT] Invalid auth token received for sync user initialization.");
        resp.setStatus(SC_UNAUTHORIZED);
        return;
      }
      // An existing sync user is removed so it can be recreated with a fresh password
      ApplicationUser existingSyncUser = ComponentAccessor.getUserManager().getUserByName(AT_SYNC_USER_USERNAME);
      if (existingSyncUser != null) {
        // The removal is performed as the calling admin, looked up by username. It must run before
        // creation so the fixed sync username is free again.
        userUtil.removeUser(ComponentAccessor.getUserManager().getUserByName(remoteUser.getUsername()), existingSyncUser);
      }

      // A random UUID string serves as the password. It is never stored here and is returned to
      // the caller only in the response body.
      String generatedPassword = UUID.randomUUID().toString();

      JiraUserDetailsDTO userDetails = createAtSyncUser(generatedPassword, resp);
      // A null result means creation failed and createAtSyncUser has already set 401, so nothing
      // is written to the body.
      if (userDetails == null) {
        return;
      }

      // The user is fetched again by name because the group manager needs an ApplicationUser
      // rather than the DTO.
      ApplicationUser atSyncUser = ComponentAccessor.getUserManager().getUserByName(userDetails.getUsername());

      addSyncUserToGroups(atSyncUser, resp);

      // This runs even if adding a group set 401, so the caller can receive the details with an
      // error status.
      resp.getWriter().print(ATJsonUtils.writeAsString(userDetails));
      resp.flushBuffer();
    } else {
      resp.setStatus(SC_UNAUTHORIZED);
      resp.getWriter().print("Sync user can be created only via admin account");
      LOG.debug("User is not authorized to create new sync user");
    }
  }

  /**
   * Creates the user with the fixed username and display name. On CreateException or
   * PermissionException it sets 401 and returns null. The DTO copies its fields from the
   * UserDetails, so the email is whatever UserDetails holds; no email is set here.
   */
  private JiraUserDetailsDTO createAtSyncUser(String password, HttpServletResponse resp) {
    UserDetails userDetails = new UserDetails(AT_SYNC_USER_USERNAME, AT_SYNC_USER_NAME).withPassword(password);
    try {
      ComponentAccessor.getUserManager().createUser(userDetails);
    } catch (CreateException | PermissionException e) {
      LOG.debug("User is not authorized to create new sync user, probably due to lack of permissions", e);
      resp.setStatus(SC_UNAUTHORIZED);
      return null;
    }
    JiraUserDetailsDTO jiraUserDetailsDTO = new JiraUserDetailsDTO();
    jiraUserDetailsDTO.setDisplayName(userDetails.getDisplayName());
    jiraUserDetailsDTO.setPassword(userDetails.getPassword());
    jiraUserDetailsDTO.setUsername(userDetails.getUsername());
    jiraUserDetailsDTO.setEmailAddress(userDetails.getEmailAddress());
    return jiraUserDetailsDTO;
  }

  private void addSyncUserToGroups(ApplicationUser atSyncUser, HttpServletResponse resp) {
    // The groups come from the auth context's logged-in user, which in doPost is the admin making
    // the request. The sync user therefore mirrors that admin's memberships.
    Collection<Group> currentUserGroups = groupManager.getGroupsForUser(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser().getName());
    currentUserGroups.forEach(group ->
      doAddUserToGroup(atSyncUser, resp, group));
  }

  /**
   * Each group is added on its own. A failure for one group only logs at debug and sets 401, and
   * the remaining groups are still attempted.
   */
  private void doAddUserToGroup(ApplicationUser atSyncUser, HttpServletResponse resp, Group group) {
    try {
      groupManager.addUserToGroup(atSyncUser, group);
    } catch (GroupNotFoundException | UserNotFoundException | OperationNotPermittedException | OperationFailedException e) {
      resp.setStatus(SC_UNAUTHORIZED);
      LOG.debug("User is not authorized to add user to groups", e);
    }
  }
}
