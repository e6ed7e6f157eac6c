/*
 * Sends the plugin's HTTP calls to the service process and turns each outcome into a return value
 * or a log line. Every call builds its URL with serviceUrl from access details that
 * ATConfigService supplies, and runs through execute, which sets the timeouts and uses the one
 * shared client. No public method passes an IOException to its caller: the connection report
 * carries the error, the base URL and installation calls log it, and the master-node check stores
 * its ping result in global plugin settings under a key for this node.
 */
package com.eldanor.activitytimeline.server.service;

import com.atlassian.jira.cluster.ClusterManager;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.eldanor.activitytimeline.server.dto.JiraConnectionDetails;
import com.eldanor.activitytimeline.server.dto.TimelineAccessDetails;
import com.eldanor.activitytimeline.server.http.DefaultHttpClientProvider;
import com.eldanor.activitytimeline.server.utils.ATJsonUtils;
import com.eldanor.activitytimeline.server.utils.ServerUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The plugin's calls to its service, under the service's proxy context.
 */
@Component
public class ATRequestService {
    private static final Logger log = LoggerFactory.getLogger(ATRequestService.class);
    private static final String SERVICE_CONTEXT = "/plugins/servlet/activitytimelineproxy";
    /**
     * Milliseconds; used for the connect, socket and pool-wait timeouts in execute and for the
     * master-node ping.
     */
    private static final int TIMEOUT = 10000;

    private final ATConfigService atConfigService;
    @ComponentImport
    private final PluginSettingsFactory pluginSettingsFactory;
    @ComponentImport
    private final ClusterManager clusterManager;

    @Autowired
    public ATRequestService(ATConfigService atConfigService, PluginSettingsFactory pluginSettingsFactory,
                            ClusterManager clusterManager) {
        this.atConfigService = atConfigService;
        this.pluginSettingsFactory = pluginSettingsFactory;
        this.clusterManager = clusterManager;
    }

    /** The service's report on reaching Jira; when the service cannot be asked, a report saying why. */
    public JiraConnectionDetails getATJiraConnectionDetails() {
        try (CloseableHttpResponse response = execute(new HttpGet(serviceUrl(atConfigService.getTimelineAccessDetails(), "/nativeServer/jiraConnectionDetails")))) {
            // The body is read before the status is checked, so the whole entity is consumed on
            // both paths before try-with-resources closes the response.
            String body = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            if (response.getStatusLine().getStatusCode() == 200) {
                return ATJsonUtils.readValue(body, JiraConnectionDetails.class);
            }
            // A non-200 answer is not parsed; e.g. a 503 gives a report whose error message is The
            // service answered 503.
            return failedDetails("The service answered " + response.getStatusLine().getStatusCode());
        } catch (IOException | IllegalStateException e) {
            log.warn("[AT] Cannot get the Jira connection details from the service", e);
            // The report then carries only the exception's message, which may be null.
            return failedDetails(e.getMessage());
        }
    }

    /** Tells the service Jira's current base URL. */
    public void refreshATBaseUrl() {
        String baseUrl = ComponentAccessor.getApplicationProperties().getString(APKeys.JIRA_BASEURL);
        HttpPost request = new HttpPost(serviceUrl(atConfigService.getTimelineAccessDetails(), "/nativeServer/refreshBaseUrl"));
        // Sent as a form body with a single baseUrl field, UTF-8 encoded.
        request.setEntity(new UrlEncodedFormEntity(List.<NameValuePair>of(new BasicNameValuePair("baseUrl", baseUrl)), StandardCharsets.UTF_8));
        try (CloseableHttpResponse response = execute(request)) {
            // The status is only logged; a refusal is not treated as an error here.
            log.info("[AT] Base URL {} sent to the service: {}", baseUrl, response.getStatusLine().getStatusCode());
        } catch (IOException e) {
            log.error("[AT] Cannot send the base URL to the service", e);
        }
    }

    /** Lets the licence manager know of this installation; a refusal is logged. */
    public void notifyLicenseManagerAboutATInstallation() {
        // A POST with no body; only the status of the answer is looked at.
        HttpPost request = new HttpPost(serviceUrl(atConfigService.getTimelineAccessDetails(), "/nativeServer/installation"));
        try (CloseableHttpResponse response = execute(request)) {
            int status = response.getStatusLine().getStatusCode();
            if (status != 200) {
                log.warn("[AT] The licence manager refused the installation notice: {}", status);
            }
        } catch (IOException e) {
            log.warn("[AT] Cannot notify the licence manager about the installation: " + e.getMessage());
        }
    }

    /** Pings the master node's service and stores the result for this node. */
    public void checkConnectionToMasterNode() {
        TimelineAccessDetails masterAccessDetails = atConfigService.getTimelineAccessDetails(true);
        // When getTimelineAccessDetails(true) gives null, a fixed message is stored in place of a
        // ping result, so serviceUrl never receives null here.
        String result = masterAccessDetails == null
                ? "No access details of the master node"
                : ServerUtils.pingURL(serviceUrl(masterAccessDetails, "/health/check"), TIMEOUT);
        // The key is a format pattern filled with this node's id, so each node in the cluster
        // writes its own entry.
        pluginSettingsFactory.createGlobalSettings().put(
                String.format(ATConfigService.CONNECTION_TO_MASTER_NODE_RESULT_KEY, clusterManager.getNodeId()), result);
    }

    private static String serviceUrl(TimelineAccessDetails accessDetails, String path) {
        return accessDetails.getActivityTimelineUrl() + ServerUtils.getJiraContextPath() + SERVICE_CONTEXT + path;
    }

    private static CloseableHttpResponse execute(HttpRequestBase request) throws IOException {
        // The config is set on each request, so the shared client's own defaults do not apply; the
        // caller owns and must close the returned response.
        request.setConfig(RequestConfig.custom().setConnectTimeout(TIMEOUT).setSocketTimeout(TIMEOUT)
                .setConnectionRequestTimeout(TIMEOUT).build());
        return DefaultHttpClientProvider.getClient().execute(request);
    }

    private static JiraConnectionDetails failedDetails(String message) {
        JiraConnectionDetails details = new JiraConnectionDetails();
        details.setErrorMessage(message);
        return details;
    }
}
