package com.ixtalin.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixtalin.utils.SecurityTokenUtils;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the ActivityTimeline web application: answers the few calls the Jira plugin makes to
 * its service, and a plain page for every other path. It reads jira_config.json from the working
 * directory, where the plugin writes it. A page is served only to a Jira session (the jira-jsn-id
 * header the plugin's proxy adds) that went through /login/serverLogin; any other gets 403.
 */
@WebServlet("/")
public class ServiceStandInServlet extends HttpServlet {

  private static final ObjectMapper MAPPER = new ObjectMapper();

  private static final String JIRA_SESSION_HEADER = "jira-jsn-id";
  private static final CloseableHttpClient HTTP = HttpClients.createDefault();

  private static volatile String configuredBaseUrl;
  private static final Set<String> loggedInJiraSessions = ConcurrentHashMap.newKeySet();

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    String path = pathOf(req);
    if ("/health/check".equals(path)) {
      resp.setStatus(200);
      resp.getWriter().write("OK");
    } else if ("/nativeServer/jiraConnectionDetails".equals(path)) {
      resp.setContentType("application/json");
      MAPPER.writeValue(resp.getOutputStream(), jiraConnectionDetails());
    } else if ("/login/serverLogin".equals(path)) {
      serverLogin(req, resp);
    } else if (!path.startsWith("/rest/api/") && !loggedInJiraSessions.contains(String.valueOf(req.getHeader(JIRA_SESSION_HEADER)))) {
      // no body: the plugin's proxy passes this answer's headers on with its redirect to the login
      resp.setStatus(403);
    } else {
      resp.setContentType("text/html;charset=UTF-8");
      resp.getWriter().write("<html><body><h1>ActivityTimeline</h1><p id=\"path\">" + escape(path)
          + "</p><p id=\"jira-base-url\">" + escape(req.getHeader("jira-base-url")) + "</p></body></html>");
    }
  }

  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    String path = pathOf(req);
    if ("/nativeServer/refreshBaseUrl".equals(path)) {
      configuredBaseUrl = req.getParameter("baseUrl");
      resp.setStatus(200);
    } else if ("/nativeServer/installation".equals(path)) {
      // stands in for the licence manager, which refuses every installation notice here
      resp.sendError(403, "Licence manager refused the installation");
    } else {
      doGet(req, resp);
    }
  }

  /**
   * Logs the user into Jira through the plugin's auth servlet, signed with the token from
   * jira_config.json; the Jira session of the request counts as logged in afterwards.
   */
  private static void serverLogin(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    JsonNode config = MAPPER.readTree(new File("jira_config.json"));
    HttpPost login = new HttpPost(text(config, "jiraServerUrl") + "/plugins/servlet/activitytimelineauth");
    login.setEntity(new UrlEncodedFormEntity(List.of(new BasicNameValuePair("username", req.getParameter("username"))), StandardCharsets.UTF_8));
    SecurityTokenUtils.addSecureGuidHeaderToTheRequest(login, 5);
    try (CloseableHttpResponse answer = HTTP.execute(login)) {
      if (answer.getStatusLine().getStatusCode() == 200) {
        if (req.getHeader(JIRA_SESSION_HEADER) != null) {
          loggedInJiraSessions.add(req.getHeader(JIRA_SESSION_HEADER));
        }
        // 200 lets the plugin's proxy send the browser on to its target; a "reauthenticated" header
        // would make the proxy retry this very login URL.
        resp.setStatus(200);
      } else {
        resp.setStatus(403);
      }
    }
  }

  private static String pathOf(HttpServletRequest req) {
    return req.getRequestURI().substring(req.getContextPath().length());
  }

  private static Map<String, Object> jiraConnectionDetails() {
    Map<String, Object> details = new LinkedHashMap<>();
    File configFile = new File("jira_config.json");
    if (!configFile.isFile()) {
      details.put("connectionEstablished", false);
      details.put("errorMessage", "No jira_config.json in " + configFile.getAbsoluteFile().getParent());
      return details;
    }
    JsonNode config;
    try {
      config = MAPPER.readTree(configFile);
    } catch (IOException e) {
      details.put("connectionEstablished", false);
      details.put("errorMessage", "Cannot read jira_config.json: " + e.getMessage());
      return details;
    }
    String publicUrl = text(config, "jiraPublicUrl");
    String serverUrl = text(config, "jiraServerUrl");
    String wrapperUrl = text(config, "configuredJiraConnectionUrl");
    details.put("configuredServerUrl", serverUrl);
    details.put("configuredBaseUrl", configuredBaseUrl != null ? configuredBaseUrl : publicUrl);
    details.put("configuredUrlFromWrapperConfig", wrapperUrl);
    boolean established = tryUrl(details, "publicUrl", publicUrl);
    established |= tryUrl(details, "serverUrl", serverUrl);
    established |= tryUrl(details, "localUrl", localUrlOf(serverUrl));
    if (wrapperUrl != null) {
      established |= tryUrl(details, "urlFromWrapperConfig", wrapperUrl);
    }
    details.put("connectionEstablished", established);
    if (!established) {
      details.put("errorMessage", "No Jira URL could be reached");
    }
    return details;
  }

  private static String localUrlOf(String serverUrl) {
    if (serverUrl == null) {
      return null;
    }
    try {
      URL url = new URL(serverUrl);
      return new URL(url.getProtocol(), "localhost", url.getPort(), url.getPath()).toString();
    } catch (IOException e) {
      return null;
    }
  }

  /** Connects to the URL and stores the result under the key's three fields; true when Jira answered. */
  private static boolean tryUrl(Map<String, Object> details, String key, String url) {
    details.put(key, url);
    String error = null;
    if (url == null) {
      error = "Not configured";
    } else {
      try {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(3000);
        connection.setReadTimeout(5000);
        connection.setInstanceFollowRedirects(false);
        int status = connection.getResponseCode();
        connection.disconnect();
        if (status >= 500) {
          error = "HTTP " + status;
        }
      } catch (IOException e) {
        error = e.toString();
      }
    }
    details.put(key + "ConnectionEstablished", error == null);
    details.put(key + "ConnectionErrorMessage", error);
    return error == null;
  }

  private static String text(JsonNode config, String field) {
    JsonNode node = config.get(field);
    return node == null || node.isNull() || node.asText().isEmpty() ? null : node.asText();
  }

  private static String escape(String value) {
    return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }
}
