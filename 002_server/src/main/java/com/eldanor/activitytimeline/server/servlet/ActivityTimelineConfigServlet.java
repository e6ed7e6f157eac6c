/*
 * Renders the admin configuration page for a separately managed process. doGet first checks who is
 * calling and may handle a base URL refresh action. Otherwise it fills a template context with
 * environment, process, connection, license and cluster facts and renders
 * view/activitytimeline-config.vm. doPost delegates to doGet, so both verbs share the login
 * redirect and the refresh handling. Cluster-only values come from addClusterDetailsToContext.
 * When clustered, that method also refreshes live nodes and creates a cluster event on every page
 * render.
 */
package com.eldanor.activitytimeline.server.servlet;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.ofbiz.DefaultOfBizConnectionFactory;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.eldanor.activitytimeline.server.configuration.ATProperties;
import com.eldanor.activitytimeline.server.configuration.ConfigConstants;
import com.eldanor.activitytimeline.server.dto.ClusterDetails;
import com.eldanor.activitytimeline.server.dto.JiraConnectionDetails;
import com.eldanor.activitytimeline.server.dto.JiraDBConfig;
import com.eldanor.activitytimeline.server.dto.License;
import com.eldanor.activitytimeline.server.dto.TimelineProperties;
import com.eldanor.activitytimeline.server.dto.enums.ProcessOperation;
import com.eldanor.activitytimeline.server.manager.LicenseManager;
import com.eldanor.activitytimeline.server.service.ATConfigService;
import com.eldanor.activitytimeline.server.service.ATPluginService;
import com.eldanor.activitytimeline.server.service.ATProcessService;
import com.eldanor.activitytimeline.server.service.ATRequestService;
import com.eldanor.activitytimeline.server.service.cluster.JiraClusterManager;
import com.eldanor.activitytimeline.server.service.cluster.events.ATClusterAwareEventService;
import com.eldanor.activitytimeline.server.utils.EncodeUtils;
import com.eldanor.activitytimeline.server.utils.FilePathUtils;
import com.eldanor.activitytimeline.server.utils.RedirectUtils;
import com.eldanor.activitytimeline.server.utils.ServerUtils;
import com.eldanor.activitytimeline.server.utils.UrlUtils;
import com.eldanor.activitytimeline.server.utils.XsrfTokenUtils;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ActivityTimelineConfigServlet extends HttpServlet {

    /**
     * Value of the action parameter that makes doGet refresh the base URL and restart the process
     * instead of rendering the page. Only admins can trigger it.
     */
    private static final String REFRESH_BASE_URL_ACTION = "REFRESH_BASE_URL";
    private static final String ACTION_PARAMETER = "action";

    @ComponentImport
    private final TemplateRenderer templateRenderer;
    @ComponentImport
    private final PluginSettingsFactory pluginSettingsFactory;
    @ComponentImport
    private final UserManager userManager;
    private final ATClusterAwareEventService atClusterAwareEventService;
    private final ATPluginService atPluginService;
    private final ATConfigService atConfigService;
    private final LicenseManager licenseManager;
    private final ATProcessService atProcessService;
    private final ATRequestService atRequestService;
    private final JiraClusterManager clusterManager;

    public ActivityTimelineConfigServlet(TemplateRenderer templateRenderer, PluginSettingsFactory pluginSettingsFactory,
                                         UserManager userManager, ATPluginService atPluginService, ATConfigService atConfigService,
                                         LicenseManager licenseManager, ATProcessService atProcessService, ATRequestService atRequestService,
                                         ATClusterAwareEventService atClusterAwareEventService, JiraClusterManager clusterManager) {
        this.templateRenderer = templateRenderer;
        this.pluginSettingsFactory = pluginSettingsFactory;
        this.userManager = userManager;
        this.atPluginService = atPluginService;
        this.atConfigService = atConfigService;
        this.licenseManager = licenseManager;
        this.atProcessService = atProcessService;
        this.atClusterAwareEventService = atClusterAwareEventService;
        this.atRequestService = atRequestService;
        this.clusterManager = clusterManager;
    }

    @Override
    @RequiresXsrfCheck
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Runs before every other step, including the login redirect, so even an anonymous request
        // triggers the reinitialisation.
        atConfigService.reinitATProperties();

        Map<String, Object> context = new HashMap<>();
        // Datasource info, base URL and global settings are fetched before the login check, so
        // they are read even when the request ends in a redirect. The base URL is later compared
        // with the stored config and with the running process's report.
        JiraDBConfig jiraDBConfig = new JiraDBConfig(DefaultOfBizConnectionFactory.getInstance().getDatasourceInfo());
        String jiraBaseUrl = ComponentAccessor.getApplicationProperties().getString("jira.baseurl");
        PluginSettings globalSettings = pluginSettingsFactory.createGlobalSettings();
        UserKey remoteUserKey = userManager.getRemoteUserKey(request);

        // Anonymous callers are redirected to login and nothing is rendered. Logged-in non-admins
        // still get the page, but without isAdmin and without access to the refresh action.
        if (remoteUserKey == null) {
            RedirectUtils.redirectToLogin(request, response);
            return;
        }

        if (userManager.isAdmin(remoteUserKey)) {
            context.put("isAdmin", true);
            // The refresh runs refreshATBaseUrl and then RESTART, in that order. It then redirects
            // to the servlet path rather than rendering, so the page shown afterwards comes from a
            // fresh request.
            if (REFRESH_BASE_URL_ACTION.equals(request.getParameter(ACTION_PARAMETER))) {
                atRequestService.refreshATBaseUrl();
                atProcessService.executeOperation(ProcessOperation.RESTART);
                RedirectUtils.redirectToPage(request.getServletPath(), request, response);
                return;
            }
        }

        TimelineProperties timelineProperties = atConfigService.getTimelineConfig();
        // Each connector is flattened into a map of protocol, port and scheme, so the template
        // iterates plain maps rather than connector objects.
        List<Map<String, Object>> connectorDataConverted = ServerUtils.getConnectorsDetails().stream().map(connector -> {
            Map<String, Object> map = new HashMap<>();

            map.put("protocol", connector.getProtocol());
            map.put("port", connector.getPort());
            map.put("scheme", connector.getScheme());
            return map;
        }).collect(Collectors.toList());

        context.put("connectors", connectorDataConverted);
        if (timelineProperties != null && !timelineProperties.getJiraPublicUrl().equals(jiraBaseUrl)) {
            context.put("timelineStartedOnIncorrectContextPath", true);
        }
        context.put("timelinePropertiesPresent", timelineProperties != null);
        if (timelineProperties != null) {
            context.put("timelinePropertiesJiraHome", timelineProperties.getJiraHome());
            context.put("timelinePropertiesPortForTomcat", timelineProperties.getPortForTomcat());
        }
        context.put("isSsoPluginDetected", atPluginService.isThirdPartySsoPluginInstalled());

        // The master node id comes straight from the properties and feeds both the hard restart
        // decision and the template.
        String configuredMasterNodeId = ATProperties.getProperty("at.jira_dc_master_node.id");
        context.put("allowHardRestart", allowHardRestart(configuredMasterNodeId));
        context.put("configuredMasterNodeId", configuredMasterNodeId);

        // A null executable path becomes javaPathOk=false plus an empty string, so the template
        // never receives a null javaPath.
        String javaExecutionPath = atConfigService.getJavaExecutablePath();
        if (javaExecutionPath != null) {
            context.put("javaPathOk", true);
            context.put("javaPath", javaExecutionPath);
        } else {
            context.put("javaPathOk", false);
            context.put("javaPath", "");
        }

        // isAlive is read once and reused below to decide whether the process is asked for its
        // connection details.
        boolean isAlive = atProcessService.isAlive();
        context.put("isAlive", isAlive);
        context.put("isStarting", atProcessService.isStarting());

        context.put("jiraVersion", ComponentAccessor.getComponent(BuildUtilsInfo.class).getVersion());
        // Looks up the wrapper plugin by its fixed key and shows that plugin's version, not this
        // servlet's own plugin.
        context.put("atWrapperVersion", ComponentAccessor.getPluginAccessor().getPlugin("com.eldanor.activitytimeline.cloud.atlassian.connect").getPluginInformation().getVersion());

        // disk space
        String jiraHome = FilePathUtils.getJiraSharedHomePath();
        // Free space on the shared home is compared with ServerUtils.FIVE_GIGABYTE_IN_BYTES. For
        // example, 3 GB free sets isEnoughDiskSpace to false, while the formatted amount is still
        // shown.
        Long freeDiskSpace = ServerUtils.getFreeDiskSpace(jiraHome);
        context.put("isEnoughDiskSpace", freeDiskSpace >= ServerUtils.FIVE_GIGABYTE_IN_BYTES);
        context.put("freeDiskSpace", ServerUtils.formatMemoryFromBytesToHumanReadableString(freeDiskSpace));

        // The proxy host warning appears only on clustered instances where proxy or non-proxy host
        // settings are enabled.
        boolean isClustered = clusterManager.isClustered();
        // check proxy/non-proxy hosts
        context.put("showHostNamesWarning", isClustered && ServerUtils.isProxyOrNonProxyHostsEnabled());

        // connection details reported by the running process
        if (isAlive) {
            // Queried only while the process is alive. Otherwise none of the connectionDetails
            // keys, atLeastOneConnectionCheckSuccess or isBaseUrlMatch are put, and the template
            // sees them as absent.
            JiraConnectionDetails atJiraConnectionDetails = atRequestService.getATJiraConnectionDetails();

            // True if any of the four probes (local, server, public, wrapper config URL)
            // succeeded; for example, only the local URL being reachable still yields true. This
            // is kept separate from isConnectionEstablished, which is copied as the process
            // reports it.
            boolean atLeastOneConnectionCheckSuccess = Stream.of(atJiraConnectionDetails.isLocalUrlConnectionEstablished(),
                            atJiraConnectionDetails.isServerUrlConnectionEstablished(), atJiraConnectionDetails.isPublicUrlConnectionEstablished(),
                            atJiraConnectionDetails.isUrlFromWrapperConfigConnectionEstablished())
                    .anyMatch(value -> value);

            // Compares the Jira base URL with the base URL the running process reports as
            // configured. The result drives isBaseUrlMatch.
            boolean isBaseUrlMatch = UrlUtils.compareUrlsIgnoringTrailingSlash(jiraBaseUrl, atJiraConnectionDetails.getConfiguredBaseUrl());

            context.put("connectionDetails", atJiraConnectionDetails);
            context.put("connectionDetailsConnectionEstablished", atJiraConnectionDetails.isConnectionEstablished());
            context.put("connectionDetailsErrorMessage", atJiraConnectionDetails.getErrorMessage());
            context.put("connectionDetailsConfiguredBaseUrl", atJiraConnectionDetails.getConfiguredBaseUrl());
            context.put("connectionDetailsConfiguredServerUrl", atJiraConnectionDetails.getConfiguredServerUrl());
            context.put("connectionDetailsPublicUrl", atJiraConnectionDetails.getPublicUrl());
            context.put("connectionDetailsPublicUrlConnectionEstablished", atJiraConnectionDetails.isPublicUrlConnectionEstablished());
            context.put("connectionDetailsPublicUrlConnectionErrorMessage", atJiraConnectionDetails.getPublicUrlConnectionErrorMessage());
            context.put("connectionDetailsServerUrl", atJiraConnectionDetails.getServerUrl());
            context.put("connectionDetailsServerUrlConnectionEstablished", atJiraConnectionDetails.isServerUrlConnectionEstablished());
            context.put("connectionDetailsServerUrlConnectionErrorMessage", atJiraConnectionDetails.getServerUrlConnectionErrorMessage());
            context.put("connectionDetailsLocalUrl", atJiraConnectionDetails.getLocalUrl());
            context.put("connectionDetailsLocalUrlConnectionEstablished", atJiraConnectionDetails.isLocalUrlConnectionEstablished());
            context.put("connectionDetailsLocalUrlConnectionErrorMessage", atJiraConnectionDetails.getLocalUrlConnectionErrorMessage());
            context.put("connectionDetailsUrlFromWrapperConfig", atJiraConnectionDetails.getUrlFromWrapperConfig());
            context.put("connectionDetailsUrlFromWrapperConfigConnectionEstablished", atJiraConnectionDetails.isUrlFromWrapperConfigConnectionEstablished());
            context.put("connectionDetailsUrlFromWrapperConfigConnectionErrorMessage", atJiraConnectionDetails.getUrlFromWrapperConfigConnectionErrorMessage());
            context.put("atLeastOneConnectionCheckSuccess", atLeastOneConnectionCheckSuccess);
            context.put("isBaseUrlMatch", isBaseUrlMatch);
        }

        // Passes through whatever memory limit error value is stored in global plugin settings,
        // which is null when nothing was stored.
        context.put("memoryLimitError", globalSettings.get(ConfigConstants.getGlobalConfig("memory_limit_error")));

        // memory usage
        context.put("availableMemory", Runtime.getRuntime().freeMemory() / 1048576L + " MB");

        // The raw jira.baseurl value, the same string used in both comparisons above.
        context.put("baseUrl", jiraBaseUrl);

        // When the datasource info could not be read, only jiraDBDetailsError is set and the three
        // db keys are left out. When it succeeds, the URI is decoded before display.
        if (jiraDBConfig.isSuccess()) {
            context.put("dbUrl", EncodeUtils.decode(jiraDBConfig.getUri()));
            context.put("dbDriver", jiraDBConfig.getDriverClassName());
            context.put("dbName", jiraDBConfig.getDbName());
        } else {
            context.put("jiraDBDetailsError", true);
        }

        // All license flags and the payment link come from one License object, so they describe a
        // single read.
        License license = licenseManager.getLicense();
        String paymentLink = LicenseManager.getPaymentLink(license);

        context.put("validLicenseKey", license.isValidLicenseKey());
        context.put("expireSoonLicenseKey", license.isExpireSoonLicenseKey());
        context.put("maintenanceExpiredLicenseKey", license.isMaintenanceExpiredLicenseKey());
        context.put("savedMaintenanceExpired", license.isSavedMaintenanceExpired());
        context.put("pluginPaymentLink", paymentLink);
        // Built from the request context path, so the link works under a non-root deployment; for
        // example, /jira gives /jira/plugins/servlet/upm.
        context.put("upmLink", request.getContextPath() + "/plugins/servlet/upm");
        // The token is taken from the request cookie rather than generated here. The hard restart
        // servlet later checks tokens with XsrfTokenUtils.xsrfTokenValid.
        context.put("atl_token", XsrfTokenUtils.getTokenFromCookie(request));
        context.put("defaultCharset", ServerUtils.getSystemEncoding());

        // Cluster details are added last, after all the single-node keys.
        addClusterDetailsToContext(context);

        templateRenderer.render("view/activitytimeline-config.vm", context, response.getWriter());
    }

    /**
     * Allowed in three cases: not clustered, no master configured (null), or this node's id equals
     * the configured one. For example, clustered with configured node-2 while running on node-1
     * gives false.
     */
    private boolean allowHardRestart(String configuredMasterNodeId) {
        return !clusterManager.isClustered() || configuredMasterNodeId == null ||
                configuredMasterNodeId.equals(clusterManager.getNodeId());
    }

    /**
     * POST takes the same path as GET, including the refresh action when action is sent as a form
     * parameter.
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        doGet(request, response);
    }

    /**
     * isClustered is always set. The other cluster keys are added only when clustered and a
     * timeline config exists.
     */
    private void addClusterDetailsToContext(Map<String, Object> context) {
        boolean clustered = clusterManager.isClustered();
        context.put("isClustered", clustered);
        if (clustered) {
            // Live nodes are refreshed before findLiveNodes is read further down. Every render of
            // a clustered page also creates the master-connection verification event.
            clusterManager.refreshLiveNodes();
            atClusterAwareEventService.createEvent("activitytimeline_verify_connection_to_master_node", true);

            TimelineProperties timelineConfig = atConfigService.getTimelineConfig();
            if (timelineConfig != null) {
                String masterNodeUrl = timelineConfig != null ? timelineConfig.getJiraServerUrl() : "-";
                // Stays the literal Jira when the URL cannot be parsed, because the parse error is
                // swallowed; the unparsed URL is still shown as masterNodeUrl.
                String masterNodePort = "Jira";
                try {
                    URL parsedUrl = new URL(masterNodeUrl);
                    String protocol = parsedUrl.getProtocol();
                    int port = parsedUrl.getPort();
                    if (port == -1) {
                        masterNodePort = "https".equals(protocol) ? "443" : "80";
                    } else {
                        masterNodePort = String.valueOf(port);
                    }
                } catch (MalformedURLException ignored) {
                }
                context.put("masterNodeUrl", masterNodeUrl);
                context.put("masterNodePort", masterNodePort);
                context.put("liveNodes", clusterManager.findLiveNodes());
                context.put("allNodes", clusterManager.getAllNodes());
                context.put("currentNodeId", clusterManager.getNodeId());

                // masterNodeId is set only when the access details carry cluster details;
                // otherwise the key is absent.
                ClusterDetails clusterDetails = atConfigService.getTimelineAccessDetails().getClusterDetails();
                if (clusterDetails != null) {
                    context.put("masterNodeId", clusterDetails.getMasterNodeId());
                }
            }
        }
    }
}
