/*
 * Tests the events one cluster node leaves for another. The shared jira fixture acts as node1,
 * while setUp gives node2 its own event service and processing job over the same ao store, with a
 * restart action that always throws. The tests follow events from creation on node1, through
 * node2's job runs, retries and failure records, to the JSON list the details servlet writes.
 */
package com.eldanor.activitytimeline.server;

import com.eldanor.activitytimeline.server.configuration.ATProperties;
import com.eldanor.activitytimeline.server.dao.impl.ClusterAwareEventDAO;
import com.eldanor.activitytimeline.server.service.ATRequestService;
import com.eldanor.activitytimeline.server.service.cluster.JiraClusterManager;
import com.eldanor.activitytimeline.server.service.cluster.events.ATClusterAwareEventService;
import com.eldanor.activitytimeline.server.service.cluster.events.InternalClusterAwareEventsProcessingJob;
import com.eldanor.activitytimeline.server.service.cluster.events.action.ActionProvider;
import com.eldanor.activitytimeline.server.service.cluster.events.action.HardRestartAction;
import com.eldanor.activitytimeline.server.service.cluster.events.action.HardRestartOnPredefinedMasterNodeAction;
import com.eldanor.activitytimeline.server.service.cluster.events.action.ReinitATPropertiesAction;
import com.eldanor.activitytimeline.server.service.cluster.events.action.VerifyConnectionToMasterNodeAction;
import com.eldanor.activitytimeline.server.service.cluster.events.dto.InternalClusterAwareEvent;
import com.eldanor.activitytimeline.server.servlet.ClusterEventsDetailsServlet;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

class ClusterEventsTest {

    @TempDir
    Path home;

    private StandIns jira;
    private ATClusterAwareEventService node2Events;
    private HardRestartOnPredefinedMasterNodeAction failingAction;
    private InternalClusterAwareEventsProcessingJob node2Job;

    @BeforeEach
    void setUp() throws Exception {
        jira = new StandIns(home, "node1", "node2");
        JiraClusterManager node2 = jira.node("node2", "node1", "node2");
        node2Events = new ATClusterAwareEventService(node2, new ClusterAwareEventDAO(jira.ao));
        failingAction = mock(HardRestartOnPredefinedMasterNodeAction.class);
        // Every execute call throws with the message no master, so the restart event in the second
        // test fails each time it runs.
        doThrow(new IllegalStateException("no master")).when(failingAction).execute();
        ActionProvider actions = new ActionProvider(mock(HardRestartAction.class), failingAction,
                new ReinitATPropertiesAction(), new VerifyConnectionToMasterNodeAction(mock(ATRequestService.class)));
        node2Job = new InternalClusterAwareEventsProcessingJob(node2Events, node2, actions);
    }

    @Test
    void eventsGoToTheOtherNodesAndTheirJobRunsThem() throws Exception {
        // Creating the event on node1 leaves exactly one pending event, aimed at node2 and none at
        // node1 itself.
        jira.config.reinitATProperties();
        List<InternalClusterAwareEvent> pending = jira.events.getByProcessed(false);
        assertEquals(1, pending.size());
        assertEquals("node2", pending.get(0).getTargetNodeId());
        assertEquals("node1", pending.get(0).getCreatedByNodeId());
        assertTrue(jira.events.getEventsToProcess("node1", false).isEmpty());

        jira.atProperties("at.data_folder.name=fresh\n");
        // The file on disk is rewritten after the value fresh is set, so reading changed below
        // shows node2's job reloaded at.properties from disk.
        java.nio.file.Files.writeString(home.resolve("plugins/activitytimeline/config/at.properties"), "at.data_folder.name=changed\n");
        node2Job.runJob(null);
        assertEquals("changed", ATProperties.getProperty("at.data_folder.name"));
        assertTrue(node2Events.getByProcessed(false).isEmpty());
    }

    @Test
    void unknownTypesAreMarkedProcessedAndFailuresRetriedWithTheirCount() {
        jira.events.createEvent("no_such_event", false);
        jira.events.createEvent("activitytimeline_hard_restart_on_predefined_master_node", false);
        // The first run marks the unknown type processed; both runs try the restart event, which
        // throws, so afterwards only it stays pending for node2, with a failure count of 2 and no
        // master stored as its reason.
        node2Job.runJob(null);
        node2Job.runJob(null);
        List<InternalClusterAwareEvent> pending = node2Events.getEventsToProcess("node2", false);
        assertEquals(1, pending.size());
        assertEquals("activitytimeline_hard_restart_on_predefined_master_node", pending.get(0).getEventType());
        assertEquals(2, pending.get(0).getFailureCount());
        assertEquals("no master", new ClusterAwareEventDAO(jira.ao).getEventsToProcess("node2", false)[0].getFailureReason());
        // Two runs, two attempts: a failed event is not skipped on the next run.
        verify(failingAction, times(2)).execute();
    }

    @Test
    void pendingEventsAreListedAsAJsonArraySortedById() throws Exception {
        // These two calls leave four events, ids 1 to 4, as the assertions below require.
        jira.events.createEvent("b_event", true);
        jira.events.createEvent("a_event", true);
        HttpServletResponse response = mock(HttpServletResponse.class);
        StringWriter body = new StringWriter();
        when(response.getWriter()).thenReturn(new PrintWriter(body, true));
        new ClusterEventsDetailsServlet(jira.events).doGet(mock(HttpServletRequest.class), response);
        String json = body.toString();
        assertTrue(json.startsWith("[{\"id\":1,"), json);
        assertTrue(json.indexOf("\"id\":4") > json.indexOf("\"id\":3"), json);
        // Splitting on the field name gives one more part than there are matches, so four
        // eventType keys give five parts and the difference 4.
        assertEquals(4, json.split("\"eventType\"").length - 1, json);
    }
}
