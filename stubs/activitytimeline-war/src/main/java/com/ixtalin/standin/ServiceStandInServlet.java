package com.ixtalin.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the ActivityTimeline web application: answers the few calls the Jira plugin makes to
 * its service, and a plain page for every other path. It reads jira_config.json from the working
 * directory, where the plugin writes it.
 */
@WebServlet("/")
public class ServiceStandInServlet extends HttpServlet {

  private static final ObjectMapper MAPPER = new ObjectMapper();

  private static volatile String configuredBaseUrl;

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    String path = pathOf(req);
    if ("/health/check".equals(path)) {
      resp.setStatus(200);
      resp.getWriter().write("OK");
    } else if ("/nativeServer/jiraConnectionDetails".equals(path)) {
      resp.setContentType("application/json");
      MAPPER.writeValue(resp.getOutputStream(), jiraConnectionDetails());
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
