package com.eldanor.activitytimeline.server.utils;

import com.atlassian.jira.component.ComponentAccessor;
import com.eldanor.activitytimeline.server.configuration.ATProperties;
import com.eldanor.activitytimeline.server.dto.ConnectorDetails;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.URL;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility functions for Server.
 */
public class ServerUtils {
    private static final Logger log = LoggerFactory.getLogger(ServerUtils.class);

    /**
     * 5 * 1024^3 = 5368709120.
     */
    public static final Long FIVE_GIGABYTE_IN_BYTES = 5368709120L;

    public static final int THREE_SECONDS_TIMEOUT_MILLIS = 3000;
    private static final String SYSTEM_ENCODING_PROPERTY_NAME = "file.encoding";
    private static final String DEFAULT_SYSTEM_ENCODING = "UTF-8";
    private static final String DEFAULT_CONTEXT_PATH = "/jira";
    private static final String HTTP_PROTOCOL_START_SYMBOLS = "HTTP/";
    private static final String DEFAULT_PROTOCOL = "HTTP/1.1";
    private static final String HTTP_SCHEME = "http";
    private static final String HTTPS_SCHEME = "https";
    private static final String SSL_ENABLED_PROPERTY = "SSLEnabled";
    private static final String MASTER_NODE_IP_CONNECTION = "IP";
    private static final String MASTER_NODE_HOSTNAME_CONNECTION = "HOSTNAME";
    public static final String SUCCESSFUL_CONNECTION_MESSAGE = "Successful";
    public static final String ERROR_CONNECTION_MESSAGE = "failed with status code: %s";

    /**
     * @return Name of system encoding, based on System property file.encoding.
     * If encoding cannot be retrieved, default encoding will be used, which is UTF-8.
     */
    public static String getSystemEncoding() {
        return System.getProperty(SYSTEM_ENCODING_PROPERTY_NAME, DEFAULT_SYSTEM_ENCODING);
    }

    /**
     * Retrieve either configured port from properties or random free port.
     * @param propertyName property name to get configured port
     * @return configured port or random free one. Default is random port.
     */
    public static int getPortFromPropertiesOrFindFreePort(String propertyName) {
        String preConfigurePort = ATProperties.getProperty(propertyName);
        // Only a number from 0 to 65535 passes isValidPort.
        if (isValidPort(preConfigurePort)) {
            return Integer.parseInt(preConfigurePort);
        }
        return findFreePort();
    }

    /**
     * Find a random free port by briefly opening a server socket on it.
     * @return random free port
     */
    public static int findFreePort() {

        ServerSocket socket = null;

        try {
            // Port 0 asks the OS to pick a free ephemeral port.
            socket = new ServerSocket(0);
            // Closing the socket frees the port, but another process may take it before the caller
            // binds to it.
            socket.setReuseAddress(true);
            return socket.getLocalPort();
        } catch (IOException ignored) { }
        finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ignored) { }
            }
        }

        // Only reached when opening the socket failed.
        throw new IllegalStateException("Could not find a free TCP/IP port to start ActivityTimeline.");
    }

    /**
     * Get free disk space by path.
     * @param filePath filePath to check free disk space
     * @return free space on disk.
     */
    public static long getFreeDiskSpace(String filePath) {
        File file = new File(filePath);
        // Returns 0 if the path does not exist.
        return file.getFreeSpace();
    }

    /**
     * Check if corporate proxy is enabled via JAVA_OPTS environment variables.
     * @return true if corporate proxy is enabled, false if no.
     */
    public static boolean isProxyOrNonProxyHostsEnabled() {
        String javaOpts = System.getenv("JAVA_OPTS");
        // Only checks JAVA_OPTS; proxy settings given as system properties in any other way are
        // not seen.
        return (javaOpts != null && (javaOpts.contains(".proxyHost") || javaOpts.contains(".nonProxyHosts")));
    }


    /**
     * Formats file size to human readable string for ex 1024 b - 1.0 kb
     *
     * @param bytes Fie size in bytes
     * @return Human readable string of size.
     */
    public static String formatMemoryFromBytesToHumanReadableString(long bytes) {
        // Long.MIN_VALUE has no positive counterpart, so MAX_VALUE is used instead to avoid a
        // negative abs.
        long absB = bytes == Long.MIN_VALUE ? Long.MAX_VALUE : Math.abs(bytes);
        if (absB < 1024) {
            return bytes + " B";
        }
        long value = absB;
        CharacterIterator ci = new StringCharacterIterator("KMGTPE");
        // Each step moves up one unit while the value would round to 1024.0 or more. For example
        // 1048576 gives "1.0 MB", and 1023 * 1024 gives "1023.0 KB".
        for (int i = 40; i >= 0 && absB > 0xfffccccccccccccL >> i; i -= 10) {
            value >>= 10;
            ci.next();
        }
        // Puts the sign back after working on the absolute value.
        value *= Long.signum(bytes);
        // The final /1024.0 gives the single decimal, so the unit shown is the one reached by the
        // iterator.
        return String.format("%.1f %cB", value / 1024.0, ci.current());
    }

    /**
     * Method to fetch details of tomcat connectors.
     * It involves server provider fetch connectors detail and extract required attribute
     *
     * @return List of connector details. if present or else return empty list
     */
    public static List<ConnectorDetails> getConnectorsDetails() {
        try {
            List<ConnectorDetails> connectorsDetails = new ArrayList<>();
            MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            // Matches Connector MBeans in any domain. An empty set gives an empty list.
            Set<ObjectName> connectors = mbs.queryNames(new ObjectName("*:type=Connector,*"), null);

            for (ObjectName connector : connectors) {
                String scheme = getScheme(mbs, connector);
                String port = connector.getKeyProperty("port");
                String protocol = getProtocol(mbs, connector);
                ConnectorDetails connectorDetails = new ConnectorDetails();
                connectorDetails.setPort(port);
                connectorDetails.setScheme(scheme);
                connectorDetails.setProtocol(protocol);
                connectorsDetails.add(connectorDetails);

            }
            return connectorsDetails;
        } catch (Exception e) {
            log.error("Cannot retrieve tomcat connectors", e);
        }
        return Collections.emptyList();
    }

    public static boolean isValidPort(String portString) {
        if (StringUtils.isEmpty(portString)) {
            return false;
        }

        try {
            // Rejects signs, non-digits and values above 65535.
            return Integer.toUnsignedLong(Integer.parseUnsignedInt(portString)) <= 65535;
        } catch (NumberFormatException nfe) {
            return false;
        }
    }

    /**
     * Check if tomcat connector of current node only accepts HTTPS connections.
     * If it is, use HTTPS scheme instead of plain HTTP in inter-node communication
     * @return true if tomcat connector of current node is HTTPS (or SSLEnabled property is set to true), false otherwise
     */
    public static boolean isSSLEnabledForJiraTomcatNodes() {

        boolean onlySSLEnabledConnectorDetected = false;
        try {
            MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            Set<ObjectName> connectors = mbs.queryNames(new ObjectName("*:type=Connector,*"), null);

            ObjectName httpConnector = getConnectorByProtocolAndScheme(HTTP_PROTOCOL_START_SYMBOLS, connectors, mbs, HTTP_SCHEME);
            ObjectName httpsConnector = getConnectorByProtocolAndScheme(HTTP_PROTOCOL_START_SYMBOLS, connectors, mbs, HTTPS_SCHEME);

            // Only true when there is no plain http connector and the https one has SSLEnabled set
            // to true.
            if (httpConnector == null && httpsConnector != null
                    && Boolean.TRUE.equals(mbs.getAttribute(httpsConnector, SSL_ENABLED_PROPERTY))) {
                onlySSLEnabledConnectorDetected = true;
                log.trace("ATL: Only SSLEnabled connector detected.");
            }

        } catch (Exception e) {
            log.warn("Cannot detect SSLEnabled status: " + e.getMessage());
            // On failure, HTTPS is assumed.
            onlySSLEnabledConnectorDetected = true;
        }

        return onlySSLEnabledConnectorDetected;
    }

    /**
     * Retrieve valid URL for server.
     * First try to retrieve a connector for http scheme and if not found retrieve connector with https scheme
     * If url is not valid then build url from tomcat connector details.
     * @return URL as a String.
     */
    public static String getServerAddress() {
        try {
            MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            Set<ObjectName> connectors = mbs.queryNames(new ObjectName("*:type=Connector,*"), null);

            ObjectName httpConnector = getConnectorByProtocolAndScheme(HTTP_PROTOCOL_START_SYMBOLS, connectors, mbs, HTTP_SCHEME);
            ObjectName httpsConnector = getConnectorByProtocolAndScheme(HTTP_PROTOCOL_START_SYMBOLS, connectors, mbs, HTTPS_SCHEME);

            String url = null;

            // A plain http connector is preferred over https.
            if (httpConnector != null) {
                url = retrieveAddress(mbs, httpConnector);
            } else if (httpsConnector != null) {
                url = retrieveAddress(mbs, httpsConnector);
            }

            if (url == null) {
                return buildUrlFromConnectorDetails().orElse(null);
            }
            // Used only for validation; a MalformedURLException sends control to the fallback
            // below.
            new URL(url);
            log.trace("Detected Jira Node URL: " + url);
            return url;
        } catch (Exception e) {
            log.error("Cannot detect jira server URL", e);
        }
        // The fallback builds a localhost URL from the connector details, or returns null.
        return buildUrlFromConnectorDetails().orElse(null);
    }


    /**
     * Remove Context path from provided service URL.
     * @param url service URL which context path needs to remove.
     * @return url without service context path.
     */
    public static String removeContextPath(String url) {
       URL parsedUrl = null;
        try {
           parsedUrl = new URL(url);
        } catch (MalformedURLException e) {
            log.error("Cannot parse url {}", url, e);
            return url;
        }
        // The path, query and fragment are dropped; only protocol, host and port are kept.
        String protocol = parsedUrl.getProtocol();
        String host = parsedUrl.getHost();
        int port = parsedUrl.getPort();

        // getPort gives -1 when the URL has no explicit port, so the default port of the scheme
        // applies.
        if (port == -1) { //default port if none is specified
            return protocol + "://" + host;
        }

        return protocol + "://" + host + ":" + port;
    }

    private static Optional<String> buildUrlFromConnectorDetails() {
        try {
            List<ConnectorDetails> connectorsDetails = getConnectorsDetails();
            if (CollectionUtils.isNotEmpty(connectorsDetails)) {
                Optional<ConnectorDetails> connectorDetails = connectorsDetails.stream()
                        .filter(connector -> connector.getProtocol().contains(HTTP_PROTOCOL_START_SYMBOLS))
                        .findAny();
                if (connectorDetails.isPresent() && connectorDetails.get().getPort() != null && connectorDetails.get().getScheme() != null) {
                    String url = connectorDetails.get().getScheme() + "://" + "localhost" + ":" + connectorDetails.get().getPort();
                    return Optional.of(new URL(url).toString());
                }
            }
        } catch (Exception ignored) {
            // no-op
        }
        return Optional.empty();
    }

    private static String retrieveAddress(MBeanServer mbs, ObjectName connector) throws Exception {
        String hostname = InetAddress.getLocalHost().getHostName();
        InetAddress[] addresses = InetAddress.getAllByName(hostname);
        ArrayList<String> endPoints = new ArrayList<>();

        String scheme = getSchemeForNodeUrl(mbs, connector);
        String port = connector.getKeyProperty("port");
        // Defaults to HOSTNAME. Only the value "IP" switches to the address list.
        if (MASTER_NODE_IP_CONNECTION
                .equals(ATProperties.getProperty("at.master_node_connection.method", MASTER_NODE_HOSTNAME_CONNECTION))) {
            for (InetAddress addr : addresses) {

                // Wildcard, loopback and multicast addresses are skipped because they are not
                // usable from other nodes.
                if (addr.isAnyLocalAddress() || addr.isLoopbackAddress() || addr.isMulticastAddress())
                    continue;  // Do not want to use these addresses

                // building the addresses
                String host = addr.getHostAddress();
                if (StringUtils.isEmpty(host) || "null".equalsIgnoreCase(host))
                    continue; // for empty or null hosts
                String ep = scheme + "://" + host + ":" + port;
                endPoints.add(ep);
            }
        } else {
                String ep = scheme + "://" + hostname + ":" + port;
                endPoints.add(ep);
            }

        // Returns null when every address was skipped, and the caller then falls back to connector
        // details.
        return CollectionUtils.isEmpty(endPoints) ? null : endPoints.get(0);
    }

    private static String getSchemeForNodeUrl(MBeanServer mbs, ObjectName connector)
            throws AttributeNotFoundException,
            MBeanException, ReflectionException, InstanceNotFoundException {
        boolean sslEnabled = Boolean.TRUE.equals(mbs.getAttribute(connector, SSL_ENABLED_PROPERTY));
        // Forcing by property gives https even if the connector itself is not SSL-enabled.
        return Boolean.TRUE.toString().equals(ATProperties.getProperty("at.force_https_for_internal_communication_between_nodes")) || sslEnabled ? "https" : "http";
    }

    private static ObjectName getConnectorByProtocolAndScheme(String protocolName, Set<ObjectName> connectors, MBeanServer mbs, String expectedScheme) {
        ObjectName filteredConnector = null;
        for (ObjectName connector : connectors) {
            try {
                Object protocol = getProtocol(mbs, connector);
                Object connectorScheme = getScheme(mbs, connector);

                // When several connectors match, the last one in the iteration wins.
                if (protocol.toString().contains(protocolName) && expectedScheme.equals(connectorScheme)) {
                    filteredConnector = connector;
                }
            } catch (Exception e) {
                // A single failing connector makes the whole lookup return null.
                return null;
            }
        }
        return filteredConnector;
    }

    private static String getProtocol(MBeanServer mbs, ObjectName connector)
            throws MBeanException, AttributeNotFoundException, InstanceNotFoundException, ReflectionException {

        Object protocol = mbs.getAttribute(connector, "protocol");
        // A missing protocol attribute counts as HTTP/1.1.
        return protocol == null ? DEFAULT_PROTOCOL : protocol.toString();
    }

    private static String getScheme(MBeanServer mbs, ObjectName connector)
            throws MBeanException, AttributeNotFoundException, InstanceNotFoundException, ReflectionException {

        Object scheme = mbs.getAttribute(connector, "scheme");
        // A missing or empty scheme counts as http.
        return scheme == null || StringUtils.isEmpty(scheme.toString()) ? HTTP_SCHEME : scheme.toString();
    }

    public static String getJiraContextPath() {
        try {
            // A null base URL throws NullPointerException, which is not caught here.
            URL url = new URL(Objects.requireNonNull(ComponentAccessor
                    .getApplicationProperties().getString("jira.baseurl")));
            // Returns an empty string when the base URL has no path.
            return url.getPath();
        } catch (MalformedURLException e) {
            log.error("Jira context path cannot be retrieve, default path will be used ", e);
        }
        return DEFAULT_CONTEXT_PATH;
    }

    /**
     *  Make ping for given URL
     *
     * @param url URL to make ping
     * @param timeout Timeout in millisecond
     * @return Ping result message
     */
    public static String pingURL(String url, int timeout) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            // HEAD avoids downloading the response body.
            connection.setRequestMethod("HEAD");
            int responseCode = connection.getResponseCode();
            // Any 2xx or 3xx status counts as success. Redirects are not followed for the result.
            return (200 <= responseCode && responseCode <= 399) ? ServerUtils.SUCCESSFUL_CONNECTION_MESSAGE
                    : String.format(ERROR_CONNECTION_MESSAGE, responseCode);
        } catch (IOException exception) {
            log.warn("Cannot connect to the Service, it might be restarting: " + exception.getMessage());
            log.trace("Cannot connect to the Service: ", exception);
            // May return null if the exception has no message.
            return exception.getMessage();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * @return int  number within bounding values
     */
    public static int getRandomNumber() {
        int max = 999;
        int min = 100;
        // The range is 100 to 998 inclusive, because the cast truncates and max itself is never
        // reached.
        return (int) (Math.random() * (max - min) + min);
    }
}
