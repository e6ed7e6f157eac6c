package standin.jirahost;

import com.atlassian.plugin.event.events.PluginDisabledEvent;
import com.atlassian.scheduler.config.JobId;
import com.eldanor.activitytimeline.server.configuration.ATProperties;
import com.eldanor.activitytimeline.server.configuration.ConfigConstants;
import com.eldanor.activitytimeline.server.dao.impl.APITokenDAO;
import com.eldanor.activitytimeline.server.dto.ClusterDetails;
import com.eldanor.activitytimeline.server.dto.TimelineAccessDetails;
import com.eldanor.activitytimeline.server.service.ATConfigService;
import com.eldanor.activitytimeline.server.service.ATProcessService;
import com.eldanor.activitytimeline.server.service.cluster.events.ATClusterAwareEventService;
import com.eldanor.activitytimeline.server.service.cluster.events.dto.InternalClusterAwareEvent;
import com.eldanor.activitytimeline.server.utils.ATJsonUtils;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;
import static standin.jirahost.EndpointsOnHostTest.post;
import static standin.jirahost.EndpointsOnHostTest.xsrf;
import static standin.jirahost.PluginOnHostTest.awaitService;
import static standin.jirahost.PluginOnHostTest.get;
import static standin.jirahost.PluginOnHostTest.loggedIn;
import static standin.jirahost.PluginOnHostTest.serviceAnswers;
import static standin.jirahost.PluginOnHostTest.serviceUrl;

/** The host as node1 of the cluster node1, node2 (node2 is not running here). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ClusterOnHostTest {

    static final JobId PROBE = JobId.of("eldanor-at-master-node-liveliness-probe-job");
    static final JobId EVENTS = JobId.of("eldanor-at-cluster-aware-event-processing-job");
    static final JobId CLEANUP = JobId.of("eldanor-at-cleanup-processed-cluster-events-job");
    static final JobId TOKENS = JobId.of("eldanor-clear-expired-tokens-job");

    @TempDir
    static Path home;

    @BeforeAll
    static void startNode1() throws Exception {
        PluginOnHostTest.home = home;
        PluginOnHostTest.startJira("node1", "node1", "node2");
    }

    @AfterAll
    static void stopNode1() {
        PluginOnHostTest.stopJira();
    }

    static JiraHost host() {
        return PluginOnHostTest.host;
    }

    static <T> T bean(Class<T> type) {
        return host().springContext().getBean(type);
    }

    static Path lockFile() {
        return home.resolve("plugins/activitytimeline-clustered.lock");
    }

    static void atProperties(String content) throws Exception {
        Path file = home.resolve("plugins/activitytimeline/config/at.properties");
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
    }

    static void processEvents() {
        assertNotNull(host().scheduler.runJobNow(EVENTS));
    }

    static List<InternalClusterAwareEvent> pendingFor(String nodeId) {
        return bean(ATClusterAwareEventService.class).getEventsToProcess(nodeId, false);
    }

    static String storedSetting(String key) {
        return (String) host().settings.createGlobalSettings().get(key);
    }

    @Test
    @Order(1)
    void theMasterSchedulesTheJobsAndStartsTheServiceUnderTheLock() throws Exception {
        for (JobId job : List.of(PROBE, EVENTS, CLEANUP, TOKENS)) {
            assertTrue(host().scheduler.getJobDetails(job).isRunnable(), job.toString());
        }
        assertTrue(serviceAnswers());
        TimelineAccessDetails forOtherNodes = ATJsonUtils.readValue(storedSetting(ConfigConstants.getGlobalConfig("timeline_access_details")),
                TimelineAccessDetails.class);
        assertEquals("node1", forOtherNodes.getClusterDetails().getMasterNodeId());
        assertFalse(forOtherNodes.isMasterNode());
        assertTrue(forOtherNodes.getActivityTimelineUrl().endsWith(":" + host().port), forOtherNodes.getActivityTimelineUrl());
        assertFalse(Files.exists(lockFile()));

        String running = serviceUrl();
        Files.createDirectories(lockFile().getParent());
        Files.createFile(lockFile());
        assertTrue(bean(ATProcessService.class).startActivityTimeline());
        assertEquals(running, serviceUrl(), "another node holds the lock: this one does not start the service");
        assertTrue(Files.exists(lockFile()), "the lock stays with the node that holds it");
        Files.delete(lockFile());
        bean(ATProcessService.class).startActivityTimeline();
        assertNotEquals(running, serviceUrl(), "with the lock free this node starts it again");
        assertFalse(Files.exists(lockFile()));
        awaitService();
    }

    @Test
    @Order(2)
    void nodesThatMayNotBeMasterDoNotStartTheService() throws Exception {
        String running = serviceUrl();
        for (String properties : List.of("at.jira_dc_nodes_not_master_eligible.ids=node1\n", "at.jira_dc_master_node.id=node2\n")) {
            atProperties(properties);
            ATProperties.reinitATProperties();
            bean(ATProcessService.class).startActivityTimeline();
            assertEquals(running, serviceUrl(), properties);
        }
        atProperties("");
        ATProperties.reinitATProperties();
    }

    @Test
    @Order(3)
    void theJobsDoTheirWorkWhenTheSchedulerRunsThem() throws Exception {
        APITokenDAO tokens = bean(APITokenDAO.class);
        tokens.createToken("user", "old-token", new Date(System.currentTimeMillis() - 1000));
        assertNotNull(host().scheduler.runJobNow(TOKENS));
        assertNull(tokens.checkToken("user", "old-token"));

        ATClusterAwareEventService events = bean(ATClusterAwareEventService.class);
        events.createEvent("activitytimeline_verify_connection_to_master_node", true);
        String resultKey = String.format(ATConfigService.CONNECTION_TO_MASTER_NODE_RESULT_KEY, "node1");
        String running = serviceUrl();
        events.createEvent("activitytimeline_hard_restart_on_predefined_master_node", true);
        processEvents();
        assertNull(storedSetting(resultKey), "the master does not check its connection to itself");
        assertNotEquals(running, serviceUrl(), "the predefined-master restart started the service again");
        assertTrue(pendingFor("node1").isEmpty());
        assertEquals(2, pendingFor("node2").size());
        awaitService();

        assertFalse(events.getByProcessed(true).isEmpty());
        assertNotNull(host().scheduler.runJobNow(CLEANUP));
        assertTrue(events.getByProcessed(true).isEmpty());
        assertEquals(2, pendingFor("node2").size());

        PluginOnHostTest.stopService();
        TimelineAccessDetails.getInstance().setMasterNode(false);
        TimelineAccessDetails recorded = new TimelineAccessDetails();
        ClusterDetails node2IsMaster = new ClusterDetails();
        node2IsMaster.setMasterNodeId("node2");
        recorded.setClusterDetails(node2IsMaster);
        host().settings.createGlobalSettings().put(ConfigConstants.getGlobalConfig("timeline_access_details"), ATJsonUtils.writeAsString(recorded));
        assertNotNull(host().scheduler.runJobNow(PROBE));
        awaitService();
        assertTrue(TimelineAccessDetails.getInstance().isMasterNode(), "node1 took over from the recorded master that is not live");
    }

    @Test
    @Order(4)
    void clusterEndpointsOnTheMaster() throws Exception {
        HttpClient admin = loggedIn("admin");
        assertEquals("[{\"nodeId\":\"node2\",\"connectionResult\":\"Not available\"}]", get(admin, "/plugins/servlet/activitytimelineclusterdetails").body());
        host().settings.createGlobalSettings().put(String.format(ATConfigService.CONNECTION_TO_MASTER_NODE_RESULT_KEY, "node2"), "Successful");
        assertEquals("[{\"nodeId\":\"node2\",\"connectionResult\":\"Successful\"}]", get(admin, "/plugins/servlet/activitytimelineclusterdetails").body());

        HttpResponse<String> firstAuth = get(admin, "/plugins/servlet/activitytimelinedcauth");
        assertTrue(firstAuth.headers().allValues("Set-Cookie").stream().anyMatch(c -> c.startsWith("x-at-sec-token=admin:")), firstAuth.headers().map().toString());
        assertTrue(get(admin, "/plugins/servlet/activitytimelinedcauth").headers().allValues("Set-Cookie").stream().noneMatch(c -> c.startsWith("x-at-sec-token")));
        HttpResponse<String> invalid = loggedIn("admin").send(HttpRequest.newBuilder(URI.create(PluginOnHostTest.base + "/plugins/servlet/activitytimelinedcauth"))
                .header("Cookie", "x-at-sec-token=admin:forged").build(), HttpResponse.BodyHandlers.ofString());
        assertTrue(invalid.headers().allValues("Set-Cookie").stream().anyMatch(c -> c.startsWith("x-at-sec-token=admin:")));

        HttpClient user = loggedIn("user");
        HttpResponse<String> page = get(user, "/plugins/servlet/activitytimeline");
        assertTrue(page.headers().allValues("Set-Cookie").stream().anyMatch(c -> c.startsWith("x-at-sec-token=user:")));
        assertEquals(200, get(user, "/plugins/servlet/activitytimelineproxy/rest/api/x").statusCode());
        assertEquals(500, get(loggedIn("user"), "/plugins/servlet/activitytimelineproxy/index").statusCode(), "cookies but no secure token");

        String config = get(admin, "/plugins/servlet/activitytimelineconfig/configuration").body();
        assertTrue(config.contains("<tr><td>node1</td><td>ACTIVE</td><td>true</td></tr>"), config);
        assertTrue(config.contains("<tr><td>node2</td><td>OFFLINE</td><td>false</td></tr>"), config);
    }

    @Test
    @Order(5)
    void hardRestartGoesThroughAnEventToTheEligibleNode() throws Exception {
        HttpClient admin = loggedIn("admin");
        String running = serviceUrl();
        assertEquals(200, post(admin, "/plugins/servlet/activitytimelinehardrestart", "atl_token=" + xsrf(admin)).statusCode());
        assertEquals("node1", bean(ATConfigService.class).getTargetNodeToStartAppAfterForceRestart());
        assertEquals(running, serviceUrl(), "nothing happens until the event is processed");
        assertTrue(pendingFor("node1").stream().anyMatch(e -> e.getEventType().equals("activitytimeline_hard_reset")));
        processEvents();
        awaitService();
        assertNotEquals(running, serviceUrl());
    }

    @Test
    @Order(6)
    void messagesOnTheChannelReachTheirConsumers() throws Exception {
        atProperties("at.token_expiration_in_hours=7\n");
        // In this host a message sent with sendRemote reaches this node's own consumers, while
        // Jira's cluster messaging delivers it only to the other nodes.
        host().clusterMessaging.sendRemote("activitytimeline", "reinit_at_properties");
        assertEquals("7", ATProperties.getProperty("at.token_expiration_in_hours"));

        String resultKey = String.format(ATConfigService.CONNECTION_TO_MASTER_NODE_RESULT_KEY, "node1");
        host().settings.createGlobalSettings().remove(resultKey);
        host().clusterMessaging.sendRemote("activitytimeline", "activitytimeline_verify_connection_to_master_node");
        assertNull(storedSetting(resultKey), "the master does not check its connection to itself");
        TimelineAccessDetails.getInstance().setMasterNode(false);
        try {
            // this JVM is the master too, so a regular node's ping of it cannot come back here: only the check is seen
            host().clusterMessaging.sendRemote("activitytimeline", "activitytimeline_verify_connection_to_master_node");
            assertNotNull(storedSetting(resultKey));
        } finally {
            TimelineAccessDetails.getInstance().setMasterNode(true);
        }

        String running = serviceUrl();
        host().clusterMessaging.sendRemote("activitytimeline", "activitytimeline_hard_restart_on_predefined_master_node");
        assertEquals(running, serviceUrl(), "no master is predefined");
        atProperties("at.jira_dc_master_node.id=node1\n");
        ATProperties.reinitATProperties();
        host().clusterMessaging.sendRemote("activitytimeline", "activitytimeline_hard_restart_on_predefined_master_node");
        assertNotEquals(running, serviceUrl());
        awaitService();
    }

    @Test
    @Order(7)
    void stoppingThePluginStopsTheJobsAfterAnotherPluginWasDisabled() {
        var scheduler = host().scheduler;
        host().events.publish(new PluginDisabledEvent(host().plugins.install("com.example.other", "1.0")));
        // not the master: only the disable listener stops the jobs, not the context's shutdown
        TimelineAccessDetails.getInstance().setMasterNode(false);
        PluginOnHostTest.stopJira();
        PluginOnHostTest.host = null;
        for (JobId job : List.of(PROBE, EVENTS, CLEANUP, TOKENS)) {
            assertNull(scheduler.getJobDetails(job), job.toString());
        }
    }
}
