package standin.jirahost;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.eldanor.activitytimeline.server.dto.TimelineAccessDetails;
import com.eldanor.activitytimeline.server.service.ATConfigService;
import com.eldanor.activitytimeline.server.service.ATProcessService;

import io.atlassian.fugue.Option;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.*;

/** The plugin started by the host stand-in, used over HTTP as a browser and as the service would. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PluginOnHostTest {

    @TempDir
    static Path home;

    static JiraHost host;
    static String base;

    @BeforeAll
    static void startJira() throws Exception {
        startJira(null);
    }

    /** A single Jira, or with node ids the first node of that cluster. */
    static void startJira(String nodeId, String... clusterNodeIds) throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        host = new JiraHost(port, home, nodeId, List.of(clusterNodeIds));
        host.start();
        base = host.baseUrl();
        awaitService();
    }

    @AfterAll
    static void stopJira() {
        if (host != null) {
            host.stop();
        }
    }

    /** A browser: its own cookies, no redirects followed. */
    static HttpClient browser() {
        return HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).cookieHandler(new CookieManager()).followRedirects(HttpClient.Redirect.NEVER).build();
    }

    static HttpClient loggedIn(String user) throws Exception {
        HttpClient browser = browser();
        HttpResponse<String> login = browser.send(HttpRequest.newBuilder(URI.create(base + "/login.jsp"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("os_username=" + user + "&os_password=" + user)).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(302, login.statusCode(), login.body());
        return browser;
    }

    static HttpResponse<String> get(HttpClient browser, String path) throws Exception {
        return browser.send(HttpRequest.newBuilder(URI.create(base + path)).timeout(Duration.ofSeconds(60)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    static String serviceUrl() {
        return TimelineAccessDetails.getInstance().getActivityTimelineUrl() + "/plugins/servlet/activitytimelineproxy";
    }

    static boolean serviceAnswers() {
        try {
            return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(serviceUrl() + "/health/check"))
                    .timeout(Duration.ofSeconds(5)).build(), HttpResponse.BodyHandlers.discarding()).statusCode() == 200;
        } catch (Exception e) {
            return false;
        }
    }

    static void awaitService() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 120_000;
        while (!serviceAnswers()) {
            assertTrue(System.currentTimeMillis() < deadline, "the service did not come up");
            Thread.sleep(500);
        }
    }

    static void stopService() throws Exception {
        if (!serviceAnswers()) {
            return;
        }
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:"
                + TimelineAccessDetails.getInstance().getATServiceControlPort() + "/stop-activitytimeline")).build(),
                HttpResponse.BodyHandlers.discarding());
        long deadline = System.currentTimeMillis() + 30_000;
        while (serviceAnswers()) {
            assertTrue(System.currentTimeMillis() < deadline, "the service did not stop");
            Thread.sleep(200);
        }
    }

    static Path dataFolder() throws IOException {
        try (var folders = Files.list(home.resolve("plugins/activitytimeline"))) {
            Optional<Path> data = folders.filter(p -> p.getFileName().toString().startsWith("at-data-")).findFirst();
            return data.orElseThrow();
        }
    }

    @Test
    @Order(1)
    void startingThePluginStartsTheServiceWithItsJiraConfig() throws Exception {
        assertTrue(serviceAnswers());
        String config = Files.readString(dataFolder().resolve("jira_config.json"));
        assertTrue(config.contains("\"jiraPublicUrl\":\"" + base + "\""), config);
        assertTrue(config.contains("\"token\":\""), config);
        assertFalse(host.springContext().getBean(ATProcessService.class).isStarting());
    }

    @Test
    @Order(2)
    void timelinePageFramesTheServiceWithALicenceForAdminsAndTurnsOthersAway() throws Exception {
        HttpResponse<String> page = get(loggedIn("admin"), "/plugins/servlet/activitytimeline?view=/x");
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("id=\"at-license-notice\"") && page.body().contains("/plugins/servlet/upm\">"), page.body());
        assertFalse(page.body().contains("<iframe"), page.body());
        host.licenses.setLicense((PluginLicense) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{PluginLicense.class},
                (proxy, method, args) -> method.getReturnType() == boolean.class ? method.getName().equals("isValid")
                        : method.getReturnType() == Optional.class ? Optional.empty()
                        : method.getReturnType() == Option.class ? Option.none() : null), null);
        try {
            page = get(loggedIn("admin"), "/plugins/servlet/activitytimeline?view=/x");
            assertFalse(page.body().contains("id=\"at-license-notice\""), page.body());
            assertTrue(page.body().contains("src=\"" + base + "/plugins/servlet/activitytimelineproxy/x\""), page.body());
        } finally {
            host.licenses.setLicense(null, null);
        }

        HttpResponse<String> anonymous = get(browser(), "/plugins/servlet/activitytimeline?view=/x");
        assertEquals(302, anonymous.statusCode());
        assertEquals("/login.jsp?os_destination=/plugins/servlet/activitytimeline?view=x",
                anonymous.headers().firstValue("Location").orElse(""));

        host.springContext().getBean(ATConfigService.class).updatePermittedGroups(List.of("jira-software-users"));
        try {
            assertEquals(403, get(loggedIn("outsider"), "/plugins/servlet/activitytimeline").statusCode());
            assertEquals(200, get(loggedIn("user"), "/plugins/servlet/activitytimeline").statusCode());
        } finally {
            host.springContext().getBean(ATConfigService.class).updatePermittedGroups(List.of());
        }

        HttpResponse<String> otherHost = browser().send(HttpRequest.newBuilder(URI.create(base.replace("localhost", "127.0.0.1")
                + "/plugins/servlet/activitytimeline")).header("Authorization", "Basic YWRtaW46YWRtaW4=").build(),
                HttpResponse.BodyHandlers.ofString());
        assertTrue(otherHost.body().contains("id=\"at-invalid-url\""), otherHost.body());
    }

    @Test
    @Order(3)
    void proxyLogsTheUserIntoTheServiceAndReturnsToTheTarget() throws Exception {
        HttpClient admin = loggedIn("admin");
        HttpResponse<String> refused = get(admin, "/plugins/servlet/activitytimelineproxy/index");
        assertEquals(302, refused.statusCode());
        String login = refused.headers().firstValue("Location").orElseThrow();
        assertTrue(login.startsWith("/plugins/servlet/activitytimelineproxy/login/serverLogin?targetUrl="), login);

        HttpResponse<String> loggedIn = get(admin, login);
        assertEquals(302, loggedIn.statusCode(), loggedIn.body());
        String target = loggedIn.headers().firstValue("Location").orElseThrow();
        assertEquals("/plugins/servlet/activitytimelineproxy/index?login=true", target);
        String serverLogin = "/plugins/servlet/activitytimelineproxy/login/serverLogin?targetUrl=";
        assertEquals(base + "/plugins/servlet/activitytimelineproxy/index", get(admin, serverLogin
                + URLEncoder.encode(base + "/plugins/servlet/activitytimelineproxy/index", StandardCharsets.UTF_8)).headers().firstValue("Location").orElseThrow());
        assertEquals(target, get(admin, serverLogin + URLEncoder.encode(base + ".example.com/", StandardCharsets.UTF_8))
                .headers().firstValue("Location").orElseThrow(), "a host that only begins with Jira's");

        HttpResponse<String> page = get(admin, target);
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("<p id=\"path\">/index</p>"), page.body());
        assertTrue(page.body().contains("<p id=\"jira-base-url\">" + base + "</p>"), page.body());

        assertEquals(302, get(browser(), "/plugins/servlet/activitytimelineproxy/index").statusCode());
        assertEquals(200, get(browser(), "/plugins/servlet/activitytimelineproxy/health/check").statusCode());
        assertEquals(200, get(browser(), "/plugins/servlet/activitytimelineproxy/rest/api/anything").statusCode());
    }

    @Test
    @Order(4)
    void configurationPageShowsAdminsTheStateAndRefreshesTheBaseUrl() throws Exception {
        HttpClient admin = loggedIn("admin");
        String page = get(admin, "/plugins/servlet/activitytimelineconfig/configuration").body();
        assertTrue(page.contains("<td id=\"at-alive\">true</td>"), page);
        assertTrue(page.contains("id=\"at-java\">" + Path.of(System.getProperty("java.home"), "bin", "java")), page);
        assertTrue(page.contains("id=\"at-license\""), page);
        assertTrue(page.contains("id=\"at-db\""), page);
        assertTrue(page.contains("<td>http</td><td>HTTP/1.1</td><td>" + host.port + "</td>"), page);
        assertTrue(page.contains("Public URL</th><td>" + base + ": true"), page);
        host.plugins.install("com.atlassian.plugins.authentication.atlassian-authentication-plugin", "4.0");
        assertTrue(get(admin, "/plugins/servlet/activitytimelineconfig/configuration").body().contains("SSO app detected</th><td>false"));
        host.plugins.install("com.miniorange.sso.saml.jira-sso", "1.0");
        assertTrue(get(admin, "/plugins/servlet/activitytimelineconfig/configuration").body().contains("SSO app detected</th><td>true"));

        String user = get(loggedIn("user"), "/plugins/servlet/activitytimelineconfig/configuration").body();
        assertFalse(user.contains("id=\"at-license\""), user);
        assertFalse(user.contains("activitytimelinestarter"), user);
        assertEquals(302, get(browser(), "/plugins/servlet/activitytimelineconfig/configuration").statusCode());

        String serviceBefore = serviceUrl();
        HttpResponse<String> refresh = get(admin, "/plugins/servlet/activitytimelineconfig/configuration?action=REFRESH_BASE_URL");
        assertEquals(302, refresh.statusCode());
        assertEquals("/plugins/servlet/activitytimelineconfig", refresh.headers().firstValue("Location").orElse(""));
        awaitService();
        assertNotEquals(serviceBefore, serviceUrl(), "the service was restarted on new ports");
    }

    @Test
    @Order(5)
    void aStoppedServiceFailsTheProxyUntilTheTimelinePageStartsItAgain() throws Exception {
        stopService();
        HttpClient admin = loggedIn("admin");
        assertEquals(500, get(admin, "/plugins/servlet/activitytimelineproxy/rest/api/x").statusCode());
        assertEquals(200, get(admin, "/plugins/servlet/activitytimeline").statusCode());
        awaitService();
    }

    @Test
    @Order(6)
    void stoppingThePluginStopsTheService() throws Exception {
        long pid = ProcessHandle.allProcesses()
                .filter(p -> p.info().commandLine().orElse("").contains(home.toString()))
                .filter(p -> p.info().commandLine().orElse("").contains("ActivityTimelineService.jar"))
                .findFirst().orElseThrow().pid();
        host.stop();
        host = null;
        long deadline = System.currentTimeMillis() + 30_000;
        while (ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false)) {
            assertTrue(System.currentTimeMillis() < deadline, "the service JVM is still running");
            Thread.sleep(200);
        }
    }
}
