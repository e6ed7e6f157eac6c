/*
 * Proxies browser requests under the plugin servlet path to a separate backend service, whose base
 * URL comes from the config service's access details, and relays its status, headers and body
 * back. Each HTTP verb handler calls forwardRequest. That method builds the target URL and opens
 * an HttpURLConnection carrying the browser's headers plus session, cluster and token headers,
 * then writes any body. It then branches on the backend's answer: a reauthenticated header, a 403,
 * or a 301/302 becomes a browser redirect, and anything else is copied through. In a Jira cluster,
 * header rewriting lets a master node answer for a child node.
 */
package com.eldanor.activitytimeline.server.servlet;

import static java.net.HttpURLConnection.HTTP_FORBIDDEN;
import static java.net.HttpURLConnection.HTTP_INTERNAL_ERROR;
import static java.net.HttpURLConnection.HTTP_MOVED_PERM;
import static java.net.HttpURLConnection.HTTP_MOVED_TEMP;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.eldanor.activitytimeline.server.configuration.HttpHeaders;
import com.eldanor.activitytimeline.server.configuration.TimeoutConfig;
import com.eldanor.activitytimeline.server.dto.TimelineAccessDetails;
import com.eldanor.activitytimeline.server.service.ATConfigService;
import com.eldanor.activitytimeline.server.service.cluster.JiraClusterManager;
import com.eldanor.activitytimeline.server.service.exceptions.ATSecureTokenNotFoundException;
import com.eldanor.activitytimeline.server.utils.HeaderUtils;
import com.eldanor.activitytimeline.server.utils.RedirectUtils;
import com.eldanor.activitytimeline.server.utils.ServerUtils;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The servlet is reachable without a Jira login, so doGet decides for itself, through
 * shouldRedirectToLogin, which anonymous requests are sent to the login page.
 */
@UnrestrictedAccess
public class ProxyServlet extends HttpServlet {

    protected static final Logger log = LoggerFactory.getLogger(ProxyServlet.class);

    /**
     * Path fragments matched with contains against the full request URL; the health, calendar
     * export and calendar callback paths are let through without a Jira login.
     */
    public static final String NATIVE_SERVER_AT_ENDPOINT = "/plugins/servlet/activitytimelineproxy/nativeServer";
    public static final String HEALTH_CHECK_ENDPOINT = "/plugins/servlet/activitytimelineproxy/health/check";
    public static final String EXPORT_ICAL_ENDPOINT = "/plugins/servlet/activitytimelineproxy/exportCalendar/activity_timeline";
    public static final String EXPORT_ICAL_TEAM_ENDPOINT = "/plugins/servlet/activitytimelineproxy/exportTeamCalendar/activity_timeline";
    public static final String GOOGLE_CALENDAR_CALLBACK_ENDPOINT = "/plugins/servlet/activitytimelineproxy/calendar/";
    /**
     * Request header names set on forwarded calls when Jira is clustered: the sending node's
     * address, and a true flag when the sender is not the master node.
     */
    public static final String REQUEST_FROM_NODE_URL = "request-from-node-url";
    public static final String CHILD_NODE_PARAMETER = "child-node";

    /**
     * The login handshake path: a GET to it is forwarded with the logged-in username as its only
     * query, then followed by redirectAfterLogin.
     */
    protected static final String TIMELINE_AUTHENTICATION_ENDPOINT = "/plugins/servlet/activitytimelineproxy/login/serverLogin";
    protected static final String INDEX_LOGIN_ENDPOINT = "/plugins/servlet/activitytimelineproxy/index?login=true";
    protected static final String ACCESS_DENIED_ENDPOINT = "/plugins/servlet/activitytimelineproxy/login/serverAccessDenied";

    /**
     * Has no leading slash so contains matches it anywhere in the full URL; REST calls skip both
     * the login redirect and the secure-token check.
     */
    protected static final String TIMELINE_REST_API = "plugins/servlet/activitytimelineproxy/rest/api/";

    /**
     * 10 seconds as milliseconds, so 10000; the read timeout is instead taken per request from
     * TimeoutConfig.
     */
    protected static final int CONNECT_TIMEOUT = (int) TimeUnit.SECONDS.toMillis(10);
    /**
     * Names of headers exchanged with the backend: the Jira session id sent on each call, the
     * reauthenticated flag read from responses, and the Jira base URL.
     */
    protected static final String JIRA_JSESSION_ID = "jira-jsn-id";
    protected static final String REAUTHENTICATED = "reauthenticated";
    protected static final String JIRA_BASE_URL = "jira-base-url";
    protected static final String GZIP_CONTENT_ENCODING = "gzip";
    protected static final String TEXT_HTML = "text/html";
    /**
     * Prefix the master node puts on headers it returns for a child node's request.
     */
    public static final String AT_RESPONSE_HEADER_PREFIX = "X-AT-";
    /**
     * Lowercase header names that, in a clustered setup, are copied to the browser unchanged
     * instead of going through processHeadersInClusteredEnvironment; filled by the constructor.
     */
    public static final List<String> COMMON_HEADERS = new ArrayList<>();

    protected final JiraAuthenticationContext jiraAuthenticationContext;
    protected final ApplicationProperties applicationProperties;
    protected final ATConfigService atConfigService;
    protected final JiraClusterManager clusterManager;

    /**
     * Only the config service and cluster manager are injected; application properties and the
     * authentication context are fetched from ComponentAccessor.
     */
    @Autowired
    public ProxyServlet(final ATConfigService atConfigService, final JiraClusterManager clusterManager) {
        this.clusterManager = clusterManager;
        COMMON_HEADERS.add(REAUTHENTICATED);
        COMMON_HEADERS.add("location");
        COMMON_HEADERS.add("content-type");
        COMMON_HEADERS.add("content-encoding");
        this.atConfigService = atConfigService;
        this.applicationProperties = ComponentAccessor.getApplicationProperties();
        this.jiraAuthenticationContext = ComponentAccessor.getJiraAuthenticationContext();
    }

    /**
     * Anonymous requests outside the exempt paths go to the login page before anything is
     * forwarded. After a login-handshake GET is forwarded, redirectAfterLogin runs on the same
     * response, and it only redirects on the master node.
     */
    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        if (shouldRedirectToLogin(req)) {
            RedirectUtils.redirectToLogin(req, resp);
            return;
        }
        forwardRequest("GET", req, resp);
        if (req.getRequestURI().contains(TIMELINE_AUTHENTICATION_ENDPOINT)) {
            this.redirectAfterLogin(req, resp);
        }

    }

    /**
     * PUT, DELETE and POST are forwarded without the login redirect check that GET performs.
     */
    @Override
    protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        forwardRequest("PUT", req, resp);
    }

    @Override
    protected void doDelete(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        forwardRequest("DELETE", req, resp);
    }

    @Override
    public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        forwardRequest("POST", req, resp);
    }

    /**
     * True only when no Jira user is logged in, the request has no child-node flag, and the URL
     * matches none of the exempt fragments or static-resource folders. Example: an anonymous GET
     * of .../activitytimelineproxy/static/app.js yields false and is proxied.
     */
    protected boolean shouldRedirectToLogin(HttpServletRequest req) {
        String requestUrl = req.getRequestURL().toString();
        return this.jiraAuthenticationContext.getLoggedInUser() == null &&
            !isRequestFromChildNode(req) &&
            !requestUrl.contains(TIMELINE_REST_API) &&
            !requestUrl.contains(HEALTH_CHECK_ENDPOINT) &&
            !requestUrl.contains(EXPORT_ICAL_ENDPOINT) &&
            !requestUrl.contains(EXPORT_ICAL_TEAM_ENDPOINT) &&
            !requestUrl.contains(GOOGLE_CALENDAR_CALLBACK_ENDPOINT) &&
            !isStaticResourceLoadRequest(requestUrl);
    }

    /**
     * On the master node, the browser goes to targetUrl, URL-decoded, if the raw parameter starts
     * with the Jira base URL stripped of a trailing slash plus one slash; otherwise it goes to the
     * index with login=true. Non-master nodes leave the response as forwarded.
     */
    protected void redirectAfterLogin(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        final TimelineAccessDetails timelineAccessDetails = this.atConfigService.getTimelineAccessDetails();
        if(timelineAccessDetails.isMasterNode()) {
            String jiraBaseUrl = applicationProperties.getString(APKeys.JIRA_BASEURL);
            if (req.getParameter("targetUrl") != null && jiraBaseUrl != null && req.getParameter("targetUrl").startsWith(StringUtils.removeEnd(jiraBaseUrl, "/") + "/")) {
                resp.sendRedirect(URLDecoder.decode(req.getParameter("targetUrl"), StandardCharsets.UTF_8.name()));
            } else {
                resp.sendRedirect(req.getContextPath() + INDEX_LOGIN_ENDPOINT);
            }
        }
    }

    private void forwardRequest(String method, HttpServletRequest req, HttpServletResponse resp) {
        forwardRequest(method, req, resp, null);
    }

    private void forwardRequest(String method, HttpServletRequest req, HttpServletResponse resp, String redirectUrl) {

        // Only POST and PUT send a body; GET and DELETE open the connection without output.
        final boolean hasOutBody = method.equals("POST") || method.equals("PUT");
        final TimelineAccessDetails timelineAccessDetails = this.atConfigService.getTimelineAccessDetails();
        // Runs before the try block, so a missing secure token throws out of the handler rather
        // than ending as a 500.
        validateATSecureTokenPresence(req, timelineAccessDetails);
        try {
            final URL url = getRequestUrl(req, getQueryParams(req), redirectUrl, timelineAccessDetails);
            // getConnection sets every header and connects; for POST and PUT it may already write
            // form parameters before addRequestBody copies the servlet body.
            final HttpURLConnection conn = getConnection(method, req, hasOutBody, url, timelineAccessDetails, getRequestParameters(req));
            try {
                addRequestBody(req, hasOutBody, conn);

                // Reading a response header makes the connection send the request and read the
                // reply, so the body must already be written here.
                final String reauthenticated = conn.getHeaderField(REAUTHENTICATED);
                // A reauthenticated=true header takes precedence over the status code;
                // onAuthenticated sends the browser back to the same path and query.
                if (reauthenticated != null && reauthenticated.equals(Boolean.TRUE.toString())) {
                    onAuthenticated(conn, resp, url, req);
                    return;
                } else if (conn.getResponseCode() == HTTP_FORBIDDEN) {
                    handleUnauthorizedError(req, resp, url, conn);
                    return;
                } else if (conn.getResponseCode() == HTTP_MOVED_TEMP || conn.getResponseCode() == HTTP_MOVED_PERM) {
                    // Uses the first Location value. Only redirects that do not point into
                    // static-resource folders go to the browser; the others fall through and are
                    // relayed like a normal response.
                    String location = conn.getHeaderFields().get("Location").get(0);

                    if (!isStaticResourceLoadRequest(location)) {
                        log.trace("AT App redirect: " + location + ", AT Service Url: " + timelineAccessDetails.getActivityTimelineUrl());
                        // An absolute location on another host keeps only its path and query via
                        // URL.getFile. Any other location has the backend base removed, so base B
                        // followed by /plugins/x becomes /plugins/x, and relative locations stay
                        // as they are.
                        if (location.startsWith("http") && !location.startsWith(timelineAccessDetails.getActivityTimelineUrl())) {
                            resp.sendRedirect(new URL(location).getFile());
                        } else {
                            resp.sendRedirect(location.replace(timelineAccessDetails.getActivityTimelineUrl(), ""));
                        }
                        return;
                    }
                }
                // Headers and status are set before the body is copied, since writing the body may
                // commit the response.
                addResponseHeaders(resp, conn, req);
                resp.setStatus(conn.getResponseCode());
                resp.setCharacterEncoding(StandardCharsets.UTF_8.name());
                setContentType(resp, url, conn);
                addResponseBody(resp, conn);
            } finally {
                // Runs on every path out of the inner try, including the early redirect returns.
                conn.disconnect();
            }
        } catch (Exception e) {
            log.warn("Cannot connect to ActivityTimeline Service, it might be restarting: " + e.getMessage());
            log.debug("Cannot connect to ActivityTimeline Service: ", e);
            resp.setStatus(HTTP_INTERNAL_ERROR);
        }
    }

    /**
     * Backend headers such as cookies are copied in both branches. A first 403 sends the browser
     * to the login handshake with this URL as target; a 403 on a login=true retry ends at the
     * access-denied page instead of looping.
     */
    private void handleUnauthorizedError(HttpServletRequest req, HttpServletResponse resp, URL url, HttpURLConnection conn) throws IOException {
        if (!Boolean.TRUE.toString().equals(req.getParameter("login"))) {
            addResponseHeaders(resp, conn, req);
            reauthenticate(req, resp, url);
        } else {
            addResponseHeaders(resp, conn, req);
            resp.sendRedirect(req.getContextPath() + ACCESS_DENIED_ENDPOINT);
        }
    }

    /**
     * Skipped for REST calls. On the master node of a cluster, a request that has some cookies but
     * no x-at-sec-token cookie raises ATSecureTokenNotFoundException; a request with no cookies at
     * all passes.
     */
    protected void validateATSecureTokenPresence(HttpServletRequest request, TimelineAccessDetails timelineAccessDetails) {
        if(isRestApiCall(request)) {
            return;
        }
        Cookie[] cookies = request.getCookies();
        boolean isMasterNode = clusterManager.isClustered() && timelineAccessDetails.isMasterNode();
        if (isMasterNode &&
                (cookies != null && cookies.length > 0) &&
                !getATSecureToken(request).isPresent()) {
            throw new ATSecureTokenNotFoundException("User is trying to access AT without a secure token cookie. Please try refreshing the page.");
        }
    }

    protected boolean isRestApiCall(HttpServletRequest request) {
        return request.getRequestURL().toString().contains(TIMELINE_REST_API);
    }


    /**
     * Redirects within the context path to the handshake endpoint, which is forwarded by doGet and
     * then handled by redirectAfterLogin.
     */
    protected void reauthenticate(HttpServletRequest req, HttpServletResponse resp, URL targetUrl) throws IOException {
        resp.sendRedirect(req.getContextPath() + TIMELINE_AUTHENTICATION_ENDPOINT + "?targetUrl=" + getEncodedTargetAfterLoginUrl(targetUrl));
    }

    /**
     * Appends login=true to the target's path and query, then URL-encodes the whole. Example: path
     * /p with query a=1 gives /p?a=1&login=true, and a path /p with no query gives /p?login=true.
     */
    private String getEncodedTargetAfterLoginUrl(URL targetUrl) throws UnsupportedEncodingException {
        if (StringUtils.isNotEmpty(targetUrl.getQuery())) {
            return URLEncoder.encode(targetUrl.getPath() + "?" + targetUrl.getQuery() + "&login=true", StandardCharsets.UTF_8.name());
        }
        return URLEncoder.encode(targetUrl.getPath() + "?login=true", StandardCharsets.UTF_8.name());
    }

    /**
     * Plain substring tests on folder segments, applied to full URLs, paths and Location values
     * alike; /js/ anywhere in the string counts.
     */
    protected boolean isStaticResourceLoadRequest(String location) {
        return location.contains("/assets/")
            || location.contains("/images/")
            || location.contains("/static/")
            || location.contains("/js/")
            || location.contains("/css/")
            || location.contains("/fonts/")
            || location.contains("/files/");
    }

    /**
     * Font files get their type from the URL's ending; other responses keep the backend's
     * Content-Type when it has one. A URL with a query after .ttf does not match the font
     * branches.
     */
    private void setContentType(HttpServletResponse resp, URL url, HttpURLConnection conn) {
        if (url.toString().endsWith(".ttf")) {
            resp.setContentType("font/ttf");
        } else if (url.toString().endsWith(".woff2")) {
            resp.setContentType("font/woff2");
        } else if (url.toString().endsWith(".woff")) {
            resp.setContentType("font/woff");
        } else if (conn.getContentType() != null) {
            resp.setContentType(conn.getContentType());
        }
    }

    /**
     * A non-null redirectUrl replaces the backend base and request path. For the exact login
     * handshake path, the browser's query is replaced by username=<logged-in user name,
     * URL-encoded>, which needs a logged-in user. Otherwise the URL is base + request URI + query;
     * the URI includes the context path.
     */
    private URL getRequestUrl(HttpServletRequest req, String queryParams, String redirectUrl, TimelineAccessDetails timelineAccessDetails) throws MalformedURLException, UnsupportedEncodingException {
        if (redirectUrl != null) {
            return new URL(redirectUrl + queryParams);
        }
        String activityTimelineUrl = timelineAccessDetails.getActivityTimelineUrl();
        if (req.getRequestURI().equals(req.getContextPath() + TIMELINE_AUTHENTICATION_ENDPOINT)) {
            return new URL(activityTimelineUrl + req.getRequestURI() + "?username=" + URLEncoder.encode(this.jiraAuthenticationContext.getLoggedInUser().getName(), StandardCharsets.UTF_8.toString()));
        } else {
            return new URL(activityTimelineUrl + req.getRequestURI() + queryParams);
        }
    }

    /**
     * Copies the servlet input stream unchanged to the backend for POST and PUT.
     */
    private void addRequestBody(HttpServletRequest req, boolean hasOutBody, HttpURLConnection conn) throws IOException {
        if (hasOutBody) {
            IOUtils.copy(req.getInputStream(), conn.getOutputStream());
        }
    }

    /**
     * The browser's own headers are added first, then cluster, session, token and base-URL headers
     * with addRequestProperty, so a browser header of the same name is kept beside them. Redirects
     * are not followed so forwardRequest can rewrite them.
     */
    private HttpURLConnection getConnection(String method, HttpServletRequest req, boolean hasOutBody, URL url, TimelineAccessDetails timelineAccessDetails, String parameters) throws IOException {

        final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod(method);

        addRequestHeaders(req, conn);
        conn.setUseCaches(false);
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(TimeoutConfig.getTimeout(req));
        conn.setDoInput(true);
        conn.setDoOutput(hasOutBody);
        conn.setInstanceFollowRedirects(false);

        // Clustered only: non-master nodes mark the call as coming from a child node, and every
        // node sends its own address.
        if (clusterManager.isClustered()) {
            if (!timelineAccessDetails.isMasterNode()) {
                conn.addRequestProperty(CHILD_NODE_PARAMETER, Boolean.TRUE.toString());
            }
            conn.addRequestProperty(REQUEST_FROM_NODE_URL, ServerUtils.getServerAddress());
        }
        String sessionCookieIdName = getSessionCookieName(req);
        // Looks up the session cookie by name through HeaderUtils on the connection, whose request
        // headers were just copied from the browser.
        String jsessionId = HeaderUtils.getCookieValueFromHttpConnection(sessionCookieIdName, conn);
        if (jsessionId != null) {
            conn.addRequestProperty(JIRA_JSESSION_ID, jsessionId);
        } else {
            log.debug("Session id cookie value not found: " + sessionCookieIdName);
        }

        // The null check is needed because getATSecureToken streams the cookie array directly.
        if (clusterManager.isClustered() && req.getCookies() != null) {
            Optional<String> tokenCookie = getATSecureToken(req);
            if(tokenCookie.isPresent()) {
                conn.addRequestProperty("x-at-sec-token", tokenCookie.get());
            }
        }

        // Static-resource requests do not carry the Jira base URL header.
        if (!isStaticResourceLoadRequest(url.getPath())) {
            conn.addRequestProperty(JIRA_BASE_URL, applicationProperties.getString(APKeys.JIRA_BASEURL));
        }

        // For POST and PUT, parameters not also present in the query string are written as a form
        // body before connect.
        if (hasOutBody && StringUtils.isNotEmpty(parameters)) {
            writeParams(parameters, conn);
        }

        conn.connect();

        return conn;
    }

    /**
     * Returns any cookie named x-at-sec-token. Callers must first check that getCookies is
     * non-null, since Arrays.stream throws on null.
     */
    private static Optional<String> getATSecureToken(HttpServletRequest req) {
        return Arrays.stream(req.getCookies())
                .filter(c -> c.getName().equals("x-at-sec-token"))
                .map(Cookie::getValue)
                .findAny();
    }

    /**
     * A session cookie name set in the plugin configuration wins; a null or empty one falls back
     * to the name HeaderUtils derives from the request.
     */
    protected String getSessionCookieName(HttpServletRequest req) {
        String configuredSessionCookieName = atConfigService.getConfiguredSessionCookieName();
        if (StringUtils.isEmpty(configuredSessionCookieName)) {
            String sessionCookieName = HeaderUtils.getSessionCookieName(req);
            log.trace("Session cookie name from session config {}", sessionCookieName);
            return sessionCookieName;
        } else {
            log.trace("Session cookie name from plugin configuration {}", configuredSessionCookieName);
            return configuredSessionCookieName;
        }
    }


    /**
     * Writes the encoded parameter string as UTF-8 and closes the connection's output stream.
     */
    private void writeParams(String parameters, HttpURLConnection conn) throws IOException {
        OutputStream os = conn.getOutputStream();
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
        writer.write(parameters);
        writer.flush();
        writer.close();
        os.close();
    }

    /**
     * Copies every browser header with each of its values, so repeated headers stay repeated.
     */
    private void addRequestHeaders(HttpServletRequest req, HttpURLConnection conn) {
        final Enumeration<String> headers = req.getHeaderNames();
        while (headers.hasMoreElements()) {
            final String header = headers.nextElement();
            final Enumeration<String> values = req.getHeaders(header);
            while (values.hasMoreElements()) {
                final String value = values.nextElement();
                conn.addRequestProperty(header, value);
            }
        }
    }

    /**
     * Gzip bodies are unzipped before copying, so the browser receives plain content. Only the
     * GZIPInputStream wrapper is closed here.
     */
    private void addResponseBody(HttpServletResponse resp, HttpURLConnection conn) throws IOException {
        InputStream inputStream;

        if (GZIP_CONTENT_ENCODING.equals(conn.getContentEncoding())) {
            inputStream = new GZIPInputStream(getInputStream(conn));
        } else {
            inputStream = getInputStream(conn);
        }
        try {
            if (conn.getContentType() != null && conn.getContentType().contains(TEXT_HTML)) {
                // HTML is written through the writer as UTF-8
                IOUtils.copy(inputStream, resp.getWriter(), StandardCharsets.UTF_8);
            } else {
                // everything else is copied as raw bytes
                IOUtils.copy(inputStream, resp.getOutputStream());
            }
        } finally {

            // we resolved the gzipped input stream so we need to close it
            // but we don't need to close the normal input stream as conn.disconnect() will close it
            if (GZIP_CONTENT_ENCODING.equals(conn.getContentEncoding())) {
                inputStream.close();
            }
        }
    }

    /**
     * Prefers the error stream, which HttpURLConnection provides for error statuses, so 4xx and
     * 5xx bodies are relayed instead of getInputStream throwing.
     */
    private InputStream getInputStream(HttpURLConnection conn) throws IOException {
        InputStream inputStream;
        if (conn.getErrorStream() != null) {
            inputStream = conn.getErrorStream();
        } else {
            inputStream = conn.getInputStream();
        }
        return inputStream;
    }

    /**
     * Walks headers by index from 0 up to the count of distinct header names. Indexes with a null
     * name, such as the status line, a null value, or a name in HEADERS_NAMES_TO_IGNORE are
     * skipped.
     */
    private void addResponseHeaders(HttpServletResponse resp, HttpURLConnection conn, HttpServletRequest request) {
        final TimelineAccessDetails timelineAccessDetails = this.atConfigService.getTimelineAccessDetails();

        int headersCount = conn.getHeaderFields().keySet().size();
        for (int i = 0; i <= headersCount; i++) {
            final String header = conn.getHeaderFieldKey(i);
            final String value = conn.getHeaderField(i);

            if (header == null || value == null || HttpHeaders.HEADERS_NAMES_TO_IGNORE.contains(header)) {
                continue;
            }
            processHeader(header, value, resp, request, timelineAccessDetails);
        }
    }

    /**
     * Hop-by-hop headers are dropped. A Set-Cookie answering a child node is renamed
     * AT-Set-Cookie, and a non-master node turns AT-Set-Cookie back into Set-Cookie while dropping
     * plain Set-Cookie and X- headers. The remaining headers get cluster rewriting unless their
     * name is in COMMON_HEADERS.
     */
    private void processHeader(String header, String value, HttpServletResponse resp, HttpServletRequest request, TimelineAccessDetails timelineAccessDetails) {
        if (HttpClientBasedProxyServlet.HOP_BY_HOP_HEADERS.containsHeader(header.toLowerCase())) {
            return;
        }

        // Clustered here means the access details carry cluster details, a different test from
        // clusterManager.isClustered used when building requests.
        boolean isClustered = timelineAccessDetails.getClusterDetails() != null;
        if ("Set-Cookie".equals(header) && isRequestFromChildNode(request)) {
            resp.addHeader("AT-Set-Cookie", value);
            return;
        }

        if (isClustered && !timelineAccessDetails.isMasterNode()) {
            if ("AT-Set-Cookie".equals(header)) {
                resp.addHeader("Set-Cookie", value);
                return;
            } else if ("Set-Cookie".equals(header) || header.startsWith("X-")) {
                return;
            }
        }

        if (isClustered && !COMMON_HEADERS.contains(header.toLowerCase())) {
            processHeadersInClusteredEnvironment(header, value, resp, request, timelineAccessDetails);
        } else {
            resp.addHeader(header, value);
        }
    }

    private void processHeadersInClusteredEnvironment(String header, String value, HttpServletResponse resp, HttpServletRequest request, TimelineAccessDetails timelineAccessDetails) {
        // On the master, a child node's request gets each header prefixed, so ETag becomes
        // X-AT-ETag; other requests get the name unchanged.
        if (timelineAccessDetails.isMasterNode()) {
            String headerToAdd = isRequestFromChildNode(request) ? AT_RESPONSE_HEADER_PREFIX + header : header;
            resp.addHeader(headerToAdd, value);
        } else if (header.startsWith(AT_RESPONSE_HEADER_PREFIX)) {
            resp.addHeader(header.replaceFirst(AT_RESPONSE_HEADER_PREFIX, ""), value);
        }
    }

    /**
     * Copies the reauthenticated response's headers, such as cookies, and then sends the browser
     * back to the requested path and query.
     */
    private void onAuthenticated(HttpURLConnection conn, HttpServletResponse resp, URL targetUrl, HttpServletRequest req) throws IOException {
        addResponseHeaders(resp, conn, req);
        if (StringUtils.isNotEmpty(targetUrl.getQuery())) {
            resp.sendRedirect(targetUrl.getPath() + "?" + targetUrl.getQuery());
        } else {
            resp.sendRedirect(targetUrl.getPath());
        }
    }

    /**
     * Returns the browser query with a leading ?, or an empty string when it is null or blank, so
     * it can be appended directly.
     */
    private String getQueryParams(HttpServletRequest req) {
        if (StringUtils.isNotBlank(req.getQueryString())) {
            return "?" + req.getQueryString();
        }
        return "";
    }

    protected boolean isRequestFromChildNode(HttpServletRequest req) {
        return Boolean.TRUE.toString().equals(req.getHeader(CHILD_NODE_PARAMETER));
    }

    /**
     * Builds the form body from parameters whose name is not in the query string, joined with &.
     * The test looks for &name= in & plus the query, so the first query key also matches. Example:
     * query a=1, form b=2 and 3 give b=2&b=3; with no parameters it returns an empty string.
     */
    private String getRequestParameters(HttpServletRequest request) {
        Map<String, String[]> parameters = request.getParameterMap();
        String queryString = StringUtils.isNotEmpty(request.getQueryString()) ? "&" + request.getQueryString() : StringUtils.EMPTY;
        return parameters.entrySet()
                .stream()
                .filter(entry -> !queryString.contains("&" + entry.getKey() + "="))
                .flatMap(entry -> encodeMultiParameter(entry.getKey(), entry.getValue()))
                .reduce((param1, param2) -> param1 + "&" + param2)
                .orElse(StringUtils.EMPTY);
    }

    private Stream<String> encodeMultiParameter(String key, String[] values) {
        return Stream.of(values).map(value -> encodeSingleParameter(key, value));
    }

    private String encodeSingleParameter(String key, String value) {
        return urlEncode(key) + "=" + urlEncode(value);
    }

    /**
     * Form encoding: a space becomes + and reserved characters become %XX escapes.
     */
    private String urlEncode(String value) {
        try {
            return URLEncoder.encode(value, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            log.error("[AT] Fallback to the system default encoding");
            return URLEncoder.encode(value);
        }
    }
}
