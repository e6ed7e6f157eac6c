/*
 * Renders the main timeline page from a Velocity template. Anonymous users are sent to login with
 * the requested view preserved, users without view permission get 403, and admins get an isAdmin
 * flag. License state is then added to the template context. If the request's base URL matches
 * Jira's configured base URL, the timeline process is started when it is neither alive nor
 * starting, or restarted when its stored public URL differs. A failed start redirects to
 * configuration; a base URL mismatch renders the page with a mismatch flag instead. On a cluster,
 * a security token cookie is also set when it is missing or invalid for the user.
 */
package com.eldanor.activitytimeline.server.servlet;

import static jakarta.servlet.http.HttpServletResponse.SC_FORBIDDEN;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.eldanor.activitytimeline.server.dto.License;
import com.eldanor.activitytimeline.server.dto.TimelineProperties;
import com.eldanor.activitytimeline.server.manager.LicenseManager;
import com.eldanor.activitytimeline.server.service.APITokenService;
import com.eldanor.activitytimeline.server.service.ATConfigService;
import com.eldanor.activitytimeline.server.service.ATPermissionService;
import com.eldanor.activitytimeline.server.service.ATProcessService;
import com.eldanor.activitytimeline.server.service.cluster.JiraClusterManager;
import com.eldanor.activitytimeline.server.utils.HeaderUtils;
import com.eldanor.activitytimeline.server.utils.RedirectUtils;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@UnrestrictedAccess
public class TimelineServlet extends HttpServlet {

    private static final String TIMELINE_ENDPOINT = "/plugins/servlet/activitytimeline";
    private static final Logger log = LoggerFactory.getLogger(TimelineServlet.class);
    /**
     * 20 hours expressed in seconds, which is 72000.
     */
    public static final int TWENTY_HOURS = 20 * 60 * 60;

    @ComponentImport private final TemplateRenderer templateRenderer;
    @ComponentImport private final UserManager userManager;
    private final APITokenService apiTokenService;
    private final LicenseManager licenseManager;
    private final ATProcessService atProcessService;
    private final ATConfigService atConfigService;
    private final ATPermissionService atPermissionService;
    private final JiraClusterManager clusterManager;

    @Inject
    public TimelineServlet(
            TemplateRenderer templateRenderer,
            LicenseManager licenseManager,
            ATProcessService atProcessService,
            UserManager userManager,
            APITokenService apiTokenService,
            ATConfigService atConfigService,
            ATPermissionService atPermissionService,
            JiraClusterManager clusterManager
    ) {
        super();
        this.templateRenderer = templateRenderer;
        this.licenseManager = licenseManager;
        this.atProcessService = atProcessService;
        this.userManager = userManager;
        this.apiTokenService = apiTokenService;
        this.atConfigService = atConfigService;
        this.atPermissionService = atPermissionService;
        this.clusterManager = clusterManager;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Map<String, Object> context = new HashMap<>();
        // Derived from the request URL with the endpoint path removed. For example,
        // "<base>/plugins/servlet/activitytimeline" becomes "<base>", which is later compared with
        // Jira's base URL.
        String requestedBaseUrl = getRequestedBaseUrl(request);

        response.setContentType("text/html;charset=utf-8");
        response.setCharacterEncoding("UTF-8");

        UserProfile remoteUser = userManager.getRemoteUser(request);

        String jiraBaseUrl = ComponentAccessor.getApplicationProperties().getString(APKeys.JIRA_BASEURL);
        context.put("baseUrl", jiraBaseUrl);

        if (remoteUser == null) {
            // The login redirect carries the current view, so the user comes back to the same page
            // after signing in.
            RedirectUtils.redirectToLogin(request, response, TIMELINE_ENDPOINT + "?view=" + getView(request));
            return;
        } else if (!atPermissionService.canViewActivityTimeline(ComponentAccessor.getUserManager().getUserByName(remoteUser.getUsername()))) {
            response.sendError(SC_FORBIDDEN);
            return;
        } else if (userManager.isAdmin(remoteUser.getUserKey())) {
            context.put("isAdmin", true);
        }

        License license = licenseManager.getLicense();
        String paymentLink = LicenseManager.getPaymentLink(license);
        context.put("validLicenseKey", license.isValidLicenseKey());
        context.put("expireSoonLicenseKey", license.isExpireSoonLicenseKey());
        context.put("maintenanceExpiredLicenseKey", license.isMaintenanceExpiredLicenseKey());
        context.put("savedMaintenanceExpired", license.isSavedMaintenanceExpired());
        context.put("pluginPaymentLink", paymentLink);
        context.put("upmLink", request.getContextPath() + "/plugins/servlet/upm");

        // This is an exact string comparison, so any difference in scheme, host, port, path or a
        // trailing slash counts as a mismatch.
        if (requestedBaseUrl.equals(jiraBaseUrl)) {
            boolean isAlive = atProcessService.isAlive();
            boolean isStarting = atProcessService.isStarting();
            boolean errorsOccurred = false;
            // When the process is neither alive nor starting, it is started now, and a false
            // return from the start marks an error.
            if (!(isAlive || isStarting)) {
                errorsOccurred = !atProcessService.startActivityTimeline();
            } else if (isAlive) {
                    // A running process whose config is missing, or whose public URL differs from
                    // Jira's base URL, is restarted. isAlive is then reported as false so the page
                    // treats it as not ready.
                    TimelineProperties timelineProperties = atConfigService.getTimelineConfig();
                    if (timelineProperties == null || !timelineProperties.getJiraPublicUrl().equals(jiraBaseUrl)) {
                        errorsOccurred = !atProcessService.startActivityTimeline();
                        isAlive = false;
                    }
            }
            // While the process is only starting, this stays false.
            context.put("isAlive", isAlive);

            if(errorsOccurred) {
                // The redirect is relative, so it resolves against the current servlet path.
                response.sendRedirect("activitytimelineconfig/configuration");
                return;
            }

            String view = getView(request);
            context.put("view", view);
            log.debug("[AT] Rendering view: " + view);
        } else {
            // On a mismatch, no process start is attempted and no view is chosen. The template
            // gets the URL that was actually requested.
            context.put("requestUrlInvalid", true);
            context.put("requestedBaseUrl", requestedBaseUrl);
        }

        Optional<String> tokenCookie = HeaderUtils.getCookieValueFromRequest("x-at-sec-token", request);
        // remoteUser is non-null here because the anonymous case returned earlier. A new token is
        // issued only on a cluster, and only when the cookie is absent or not valid for this
        // username.
        if(clusterManager.isClustered() && (!tokenCookie.isPresent() || !apiTokenService.isValid(remoteUser.getUsername(), tokenCookie.get()))) {
            apiTokenService.setATSecureTokenInCookie(response, remoteUser.getUsername());
        }

        templateRenderer.render("view/activitytimeline.vm", context, response.getWriter());
    }

    private String getRequestedBaseUrl(HttpServletRequest request) {
        // The request URL excludes the query string. String.replace removes every occurrence of
        // the endpoint path.
        return request.getRequestURL().toString().replace(TIMELINE_ENDPOINT, "");
    }

    /**
     * Takes the whole query string rather than a single parameter. "view=/board" yields "board",
     * "view=board" yields "board", and a null, empty or view-less query yields "/". Any other
     * parameters stay in the returned text.
     */
    private String getView(HttpServletRequest request) {
        String view = request.getQueryString();

        if (!StringUtils.isEmpty(view) && view.contains("view=")) {
            if (view.startsWith("view=/")) {
                return view.replace("view=/", "");
            }
            return view.replace("view=", "");
        }

        return "/";
    }
}
