package standin.jirahost;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.user.util.UserManager;
import com.eldanor.activitytimeline.server.configuration.TimelineConfigurationHolder;
import com.eldanor.activitytimeline.server.dao.impl.APITokenDAO;
import com.eldanor.activitytimeline.server.dto.TimelineProperties;
import com.eldanor.activitytimeline.server.service.ATConfigService;
import com.ixtalin.utils.EncodeUtils;
import com.ixtalin.utils.JsonUtils;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;
import static standin.jirahost.PluginOnHostTest.browser;
import static standin.jirahost.PluginOnHostTest.get;
import static standin.jirahost.PluginOnHostTest.loggedIn;

/** The plugin's other endpoints on a running single-node host, used over HTTP. */
class EndpointsOnHostTest {

    @TempDir
    static Path home;

    @BeforeAll
    static void startJira() throws Exception {
        PluginOnHostTest.home = home;
        PluginOnHostTest.startJira();
    }

    @AfterAll
    static void stopJira() {
        PluginOnHostTest.stopJira();
    }

    static JiraHost host() {
        return PluginOnHostTest.host;
    }

    static ATConfigService config() {
        return host().springContext().getBean(ATConfigService.class);
    }

    static String xsrf(HttpClient browser) throws Exception {
        get(browser, "/webitems");
        return ((java.net.CookieManager) browser.cookieHandler().orElseThrow()).getCookieStore().getCookies().stream()
                .filter(cookie -> cookie.getName().equals(JiraHost.XSRF_COOKIE)).findFirst().orElseThrow().getValue();
    }

    static HttpResponse<String> post(HttpClient browser, String path, String form, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(PluginOnHostTest.base + path))
                .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form));
        for (int i = 0; i < headers.length; i += 2) {
            request.header(headers[i], headers[i + 1]);
        }
        return browser.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    static HttpResponse<String> send(HttpClient browser, String method, String path, String json, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(PluginOnHostTest.base + path)).header("Content-Type", "application/json")
                .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
        for (int i = 0; i < headers.length; i += 2) {
            request.header(headers[i], headers[i + 1]);
        }
        return browser.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void starterRunsOperationsForAdminsWithTheirToken() throws Exception {
        HttpClient admin = loggedIn("admin");
        String token = xsrf(admin);
        HttpResponse<String> start = post(admin, "/plugins/servlet/activitytimelinestarter", "operation=START&atl_token=" + token);
        assertEquals(200, start.statusCode());
        assertEquals("true", start.body());
        assertEquals(403, post(admin, "/plugins/servlet/activitytimelinestarter", "operation=STOP&atl_token=wrong").statusCode());
        HttpClient user = loggedIn("user");
        assertEquals(401, post(user, "/plugins/servlet/activitytimelinestarter", "operation=RESTART&atl_token=" + xsrf(user)).statusCode());

        String serviceBefore = PluginOnHostTest.serviceUrl();
        assertEquals("true", post(admin, "/plugins/servlet/activitytimelinestarter", "operation=RESTART&atl_token=" + token).body());
        PluginOnHostTest.awaitService();
        assertNotEquals(serviceBefore, PluginOnHostTest.serviceUrl());

        assertEquals(403, post(admin, "/plugins/servlet/activitytimelinehardrestart", "atl_token=wrong").statusCode());
        assertEquals(403, post(user, "/plugins/servlet/activitytimelinehardrestart", "atl_token=" + xsrf(user)).statusCode());
        assertEquals(200, post(admin, "/plugins/servlet/activitytimelinehardrestart", "atl_token=" + token).statusCode());
        PluginOnHostTest.awaitService();
    }

    @Test
    void evaluationIsExtendedOnceByAnAdmin() throws Exception {
        assertEquals(403, get(loggedIn("user"), "/plugins/servlet/activitytimelineevaluation").statusCode());
        HttpClient admin = loggedIn("admin");
        assertEquals("An extended evaluation period has been successfully enabled.", get(admin, "/plugins/servlet/activitytimelineevaluation").body());
        assertEquals("Extended evaluation period is already enabled.", get(admin, "/plugins/servlet/activitytimelineevaluation").body());
        assertTrue(config().isExtendedEvaluationEnabled());
    }

    @Test
    void configPropertiesAreUpdatedByAdminsOnlyWithTheirToken() throws Exception {
        HttpClient admin = loggedIn("admin");
        String update = "/plugins/servlet/activitytimelineupdateconfig";
        String token = "&atl_token=" + xsrf(admin);
        assertEquals("Successfully saved parameter value.", post(admin, update, "jira_url_property_source=INTERNAL" + token).body());
        TimelineProperties properties = new TimelineProperties();
        properties.setJiraServerUrl("http://node:8080");
        assertEquals("http://node:8080", config().getJiraUrlValueFromPropertySource(properties).orElseThrow());
        post(admin, update, "jira_url_property_source=LOCAL" + token);
        properties.setJiraServerUrl("https://node/jira");
        properties.setJiraContextPath("/jira");
        assertEquals("https://localhost:443/jira", config().getJiraUrlValueFromPropertySource(properties).orElseThrow());
        post(admin, update, "jira_session_cookie_name=MYSESSION" + token);
        assertEquals("MYSESSION", config().getConfiguredSessionCookieName());
        post(admin, update, "jira_session_cookie_name=DEFAULT" + token);
        post(admin, update, "at_log_work_action=JIRA_LOG_WORK" + token);
        assertEquals("JIRA_LOG_WORK", send(admin, "GET", "/rest/activitytimeline/1.0/configuration/logWorkMode", null).body()
                .replaceAll(".*\"mode\":\"([A-Z_]+)\".*", "$1"));
        post(admin, update, "at_log_work_action=AT_AND_JIRA_LOG_WORK" + token);

        HttpResponse<String> unknown = post(admin, update, "nothing=1" + token);
        assertEquals(400, unknown.statusCode());
        assertEquals("Cannot save parameter value.", unknown.body());
        HttpClient user = loggedIn("user");
        assertEquals(401, post(user, update, "at_log_work_action=AT_LOG_WORK&atl_token=" + xsrf(user)).statusCode());
        assertEquals(403, post(admin, update, "at_log_work_action=AT_LOG_WORK&atl_token=wrong").statusCode());
        assertEquals(405, get(admin, update + "?at_log_work_action=AT_LOG_WORK").statusCode());
        assertEquals("AT_AND_JIRA_LOG_WORK", config().getAtLogWorkActionMode());
    }

    @Test
    void accessDetailsPortAndHealth() throws Exception {
        HttpClient anyone = browser();
        String details = get(anyone, "/plugins/servlet/activitytimelineaccessdetails").body();
        assertTrue(details.contains("\"activityTimelineUrl\":\"" + PluginOnHostTest.serviceUrl().replace("/plugins/servlet/activitytimelineproxy", "") + "\""), details);
        String port = get(anyone, "/plugins/servlet/activitytimelineport").body();
        assertTrue(PluginOnHostTest.serviceUrl().contains(":" + port + "/"), port);
        TimelineProperties started = TimelineConfigurationHolder.getInstance().getTimelineProperties();
        TimelineConfigurationHolder.getInstance().setProperties(null);
        try {
            assertEquals(404, get(anyone, "/plugins/servlet/activitytimelineport").statusCode());
        } finally {
            TimelineConfigurationHolder.getInstance().setProperties(started);
        }
        assertTrue(get(anyone, "/plugins/servlet/activitytimelinehealth").body().contains("\"status\": \"OK\""));
        assertEquals(200, anyone.send(HttpRequest.newBuilder(URI.create(PluginOnHostTest.base + "/plugins/servlet/activitytimelinehealth"))
                .method("HEAD", HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.discarding()).statusCode());
    }

    static String secureGuid(long expiry) throws Exception {
        String config = Files.readString(PluginOnHostTest.dataFolder().resolve("jira_config.json"));
        String secret = JsonUtils.readValue(config, Map.class).get("token").toString();
        return EncodeUtils.encode(JsonUtils.writeAsString(Map.of("secret", secret, "expiryTimestamp", expiry)));
    }

    @Test
    void syncUserIsRecreatedInTheAdminsGroupsWithAValidGuid() throws Exception {
        assertEquals("true", get(browser(), "/plugins/servlet/activitytimelinesyncuser").body());
        HttpClient admin = loggedIn("admin");
        long later = System.currentTimeMillis() + 60_000;
        assertEquals(401, post(admin, "/plugins/servlet/activitytimelinesyncuser", "", "x-at-secure-guid", secureGuid(System.currentTimeMillis() - 1)).statusCode());
        assertEquals(401, post(loggedIn("user"), "/plugins/servlet/activitytimelinesyncuser", "", "x-at-secure-guid", secureGuid(later)).statusCode());

        HttpResponse<String> created = post(admin, "/plugins/servlet/activitytimelinesyncuser", "", "x-at-secure-guid", secureGuid(later));
        assertEquals(200, created.statusCode(), created.body());
        Map<?, ?> details = JsonUtils.readValue(created.body(), Map.class);
        assertEquals("addon_activitytimeline_sync_user", details.get("username"));
        String firstPassword = details.get("password").toString();
        assertTrue(host().users.checkPassword("addon_activitytimeline_sync_user", firstPassword));
        assertTrue(host().users.isUserInGroup(host().users.getUserByName("addon_activitytimeline_sync_user"), "jira-administrators"));

        post(admin, "/plugins/servlet/activitytimelinesyncuser", "", "x-at-secure-guid", secureGuid(later));
        assertFalse(host().users.checkPassword("addon_activitytimeline_sync_user", firstPassword), "the old sync user was replaced");

        // The stub's ComponentAccessor lets a test swap the UserManager the plugin gets through
        // register, a call that Jira's ComponentAccessor does not offer.
        ComponentAccessor.register(UserManager.class, (UserManager) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{UserManager.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("createUser")) {
                        throw new CreateException("not permitted");
                    }
                    return method.invoke(host().users, args);
                }));
        try {
            HttpResponse<String> refused = post(admin, "/plugins/servlet/activitytimelinesyncuser", "", "x-at-secure-guid", secureGuid(later));
            assertEquals(401, refused.statusCode());
            assertEquals("", refused.body());
        } finally {
            ComponentAccessor.register(UserManager.class, host().users);
        }
    }

    static String basic(String credentials) {
        return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void apiTokensLogTheServiceInAsTheirUser() throws Exception {
        APITokenDAO tokens = host().springContext().getBean(APITokenDAO.class);
        tokens.createToken("user", "user-token", new Date(System.currentTimeMillis() + 60_000));
        tokens.createToken("user", "old-token", new Date(System.currentTimeMillis() - 60_000));
        tokens.createToken("inactive", "idle-token", new Date(System.currentTimeMillis() + 60_000));

        HttpResponse<String> session = post(browser(), "/rest/auth/1/session", "",
                "request-origin", "activitytimeline", "Authorization", basic("user:user-token"));
        assertEquals(200, session.statusCode());
        assertTrue(session.body().matches("\\{\"session\":\\{\"name\":\"JSESSIONID\",\"value\":\"[0-9A-F]+\"},\"loginInfo\":\\{.*\"loginCount\":1.*}}"), session.body());

        HttpResponse<String> served = send(browser(), "GET", "/webitems", null, "request-origin", "activitytimeline", "Authorization", basic("user:user-token"));
        assertTrue(served.body().contains("Logged in as user"), served.body());
        for (String header : new String[]{basic("user:old-token"), basic("user:wrong"), basic("user-without-token"), basic("inactive:idle-token")}) {
            HttpResponse<String> anonymous = send(browser(), "GET", "/webitems", null, "request-origin", "activitytimeline", "Authorization", header);
            assertTrue(anonymous.body().contains("Not logged in"), header + " " + anonymous.body());
        }
    }

    @Test
    void groupPermissionIsSavedWithoutBlankNames() throws Exception {
        HttpClient admin = loggedIn("admin");
        HttpResponse<String> saved = post(admin, "/rest/activitytimeline/1.0/configuration/groupPermission",
                "groups=contractors&groups=+&groups=jira-software-users");
        assertEquals(200, saved.statusCode(), saved.body());
        assertEquals(List.of("contractors", "jira-software-users"), config().getActivityTimelinePermissionGroups());
        assertEquals(200, post(admin, "/rest/activitytimeline/1.0/configuration/groupPermission", "groups=").statusCode());
        assertEquals(List.of(), config().getActivityTimelinePermissionGroups());
    }

    @Test
    void customFieldOptionsAreCreatedUpdatedAndDeleted() throws Exception {
        HttpClient admin = loggedIn("admin");
        HttpResponse<String> created = send(admin, "POST", "/rest/activitytimeline/1.0/field/10100/context/1/option",
                "{\"options\":[{\"value\":\"Medium\"}]}");
        assertEquals(200, created.statusCode(), created.body());
        long id = Long.parseLong(created.body().replaceAll(".*\"id\":(\\d+).*", "$1"));
        assertTrue(created.body().contains("\"value\":\"Medium\""), created.body());
        HttpResponse<String> updated = send(admin, "PUT", "/rest/activitytimeline/1.0/field/10100/context/1/option",
                "{\"options\":[{\"id\":" + id + ",\"value\":\"Middle\",\"disabled\":true}]}");
        assertTrue(updated.body().contains("\"value\":\"Middle\""), updated.body());
        assertEquals(200, send(admin, "DELETE", "/rest/activitytimeline/1.0/field/10100/context/1/option/" + id, null).statusCode());
        assertNull(host().customFields.findByOptionId(id));
        assertEquals(404, send(admin, "DELETE", "/rest/activitytimeline/1.0/field/10100/context/1/option/" + id, null).statusCode());
        assertEquals(404, send(admin, "POST", "/rest/activitytimeline/1.0/field/999/context/1/option", "{\"options\":[{\"value\":\"X\"}]}").statusCode());
        assertEquals(404, send(admin, "PUT", "/rest/activitytimeline/1.0/field/10100/context/1/option", "{\"options\":[{\"id\":1,\"value\":\"X\"}]}").statusCode());
    }

    @Test
    void screenSchemesByProjectAndById() throws Exception {
        HttpClient admin = loggedIn("admin");
        String byProject = send(admin, "GET", "/rest/activitytimeline/1.0/issuetypescreenscheme/project?projectId=10000", null).body();
        assertEquals("[{\"id\":\"10000\",\"name\":\"Default Issue Type Screen Scheme\",\"description\":\"The default screens for every issue type\"}]", byProject);
        assertEquals(404, send(admin, "GET", "/rest/activitytimeline/1.0/issuetypescreenscheme/project?projectId=42", null).statusCode());
        String byId = send(admin, "GET", "/rest/activitytimeline/1.0/issuetypescreenscheme/mapping?issueTypeScreenSchemeId=10000", null).body();
        assertEquals("[{\"issueTypeScreenSchemeId\":\"10000\",\"screenSchemeId\":\"1\"}]", byId);
    }

    @Test
    void webActionsRenderTheirGetters() throws Exception {
        HttpClient admin = loggedIn("admin");
        String timeline = get(admin, "/secure/ActivityTimeline.jspa").body();
        assertTrue(timeline.contains("data-admin=\"true\""), timeline);
        assertTrue(get(loggedIn("user"), "/secure/ActivityTimeline.jspa").body().contains("data-admin=\"false\""));

        String settings = get(admin, "/secure/ActivityTimelineSettings.jspa").body();
        assertTrue(settings.contains("id=\"at-license-notice\""), settings);
        assertTrue(settings.contains("<option value=\"contractors\" >contractors</option>"), settings);
        assertTrue(settings.contains("now AT_AND_JIRA_LOG_WORK, shown"), settings);
        assertFalse(get(loggedIn("user"), "/secure/ActivityTimelineSettings.jspa").body().contains("at-permitted-groups"));
        for (int i = 0; i < 1000; i++) {
            host().users.addGroup("group-" + i);
        }
        assertTrue(get(admin, "/secure/ActivityTimelineSettings.jspa").body().contains("too many groups to list"));
    }

    @Test
    void webItemsFollowTheirConditions() throws Exception {
        assertFalse(get(browser(), "/webitems").body().contains("<li"));
        String outsider = get(loggedIn("outsider"), "/webitems").body();
        assertTrue(outsider.contains("id=\"at-top-menu-link\"") && outsider.contains("id=\"at-log-work-action\"") && outsider.contains("id=\"at-settings-link\""), outsider);
        config().updateAtLogWorkAction("JIRA_LOG_WORK");
        config().updatePermittedGroups(List.of("jira-software-users"));
        try {
            String restricted = get(loggedIn("outsider"), "/webitems").body();
            assertFalse(restricted.contains("at-top-menu-link") || restricted.contains("at-log-work-action"), restricted);
            assertTrue(restricted.contains("at-settings-link"), restricted);
        } finally {
            config().updateAtLogWorkAction("");
            config().updatePermittedGroups(List.of());
        }
    }
}
