package com.eldanor.activitytimeline.server.service.cluster.events;

import com.atlassian.jira.cluster.Node;
import com.eldanor.activitytimeline.server.dao.InternalClusterAwareEventEntity;
import com.eldanor.activitytimeline.server.dao.impl.ClusterAwareEventDAO;
import com.eldanor.activitytimeline.server.service.cluster.JiraClusterManager;
import com.eldanor.activitytimeline.server.service.cluster.events.dto.InternalClusterAwareEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Service which works with {@link InternalClusterAwareEvent} instances
 */
@Component
public class ATClusterAwareEventService {

    private final JiraClusterManager clusterManager;
    private final ClusterAwareEventDAO clusterAwareEventDAO;

    @Autowired
    public ATClusterAwareEventService(JiraClusterManager clusterManager,
                                      ClusterAwareEventDAO clusterAwareEventDAO) {
        this.clusterManager = clusterManager;
        this.clusterAwareEventDAO = clusterAwareEventDAO;
    }

    /**
     * Marks specified event as processed
     *
     * @param eventId id of event
     */
    public void markEventAsProcessed(int eventId) {
        clusterAwareEventDAO.markEventAsProcessed(eventId);
    }

    /**
     * Increases failure count for specified event
     *
     * @param eventId id of event
     */
    public void increaseFailureCount(int eventId, String failureReason) {
        clusterAwareEventDAO.increaseFailureCount(eventId, failureReason);
    }


    /**
     * Create internal event with specified eventType. Events will be created for each node
     *
     * @param eventType                   type of event
     * @param includeCurrentNodeToTargets indicates if event should be created for current node
     */
    public void createEvent(String eventType, boolean includeCurrentNodeToTargets) {
        // One event row is created per target node. Each node later reads only the rows whose
        // target node ID equals its own.
        String currentNodeId = clusterManager.getNodeId();
        List<Node> targetNodes;
        if (includeCurrentNodeToTargets) {
            // getAllNodes includes nodes that are down, so those nodes still receive events and
            // process them once they are live again.
            targetNodes = new ArrayList<>(clusterManager.getAllNodes());
        } else {
            targetNodes = clusterManager
                    .getAllNodes()
                    .stream()
                    .filter(node -> !node.getNodeId().equals(currentNodeId))
                    .collect(Collectors.toList());
        }
        List<InternalClusterAwareEvent> events = new ArrayList<>();

        targetNodes.forEach(node -> {
            InternalClusterAwareEvent clusterAwareEvent = new InternalClusterAwareEvent();
            clusterAwareEvent.setEventType(eventType);
            clusterAwareEvent.setCreatedByNodeId(currentNodeId);
            clusterAwareEvent.setTargetNodeId(node.getNodeId());
            clusterAwareEvent.setProcessed(false);
            clusterAwareEvent.setFailureCount(0);
            clusterAwareEvent.setCreated(new Date());
            events.add(clusterAwareEvent);
        });
        // If there are no target nodes, for example a single node with the current node excluded,
        // an empty list is saved.
        clusterAwareEventDAO.saveAll(events);
    }

    /**
     * Create internal event with specified eventType. Events will be created for each targetNode except current
     *
     * @param eventType type of event
     */
    public void createEvent(String eventType) {
        // By default the creating node does not get an event for itself.
        createEvent(eventType, false);
    }

    /**
     * Returns events for the specified targetNode
     *
     * @param targetNodeId id of node for which events should be sought
     * @param processed    indicates which events to return based on processed flag
     * @return list of events
     */
    public List<InternalClusterAwareEvent> getEventsToProcess(String targetNodeId, boolean processed) {
        InternalClusterAwareEventEntity[] daoEvents =
                clusterAwareEventDAO.getEventsToProcess(targetNodeId, processed);
        return mapToInternalClusterAwareEvents(daoEvents);
    }

    /**
     * Returns all events with specified processed flag
     *
     * @param processed indicates which events to return based on processed flag
     * @return list of events
     */
    public List<InternalClusterAwareEvent> getByProcessed(boolean processed) {
        InternalClusterAwareEventEntity[] daoEvents = clusterAwareEventDAO.getByProcessed(processed);
        return mapToInternalClusterAwareEvents(daoEvents);
    }

    /**
     * Delete all processed events
     */
    public void deleteProcessedEvents() {
        // This deletes the processed rows of every node, not only the current one.
        InternalClusterAwareEventEntity[] processedEvents = clusterAwareEventDAO.getByProcessed(true);
        clusterAwareEventDAO.delete(processedEvents);
    }

    private List<InternalClusterAwareEvent> mapToInternalClusterAwareEvents(InternalClusterAwareEventEntity[] daoEvents) {
        return Arrays.stream(daoEvents)
                .map(daoEvent -> {
                    InternalClusterAwareEvent internalEvent = new InternalClusterAwareEvent();
                    internalEvent.setEventType(daoEvent.getEventType());
                    internalEvent.setCreatedByNodeId(daoEvent.getCreatedByNodeId());
                    internalEvent.setTargetNodeId(daoEvent.getTargetNodeId());
                    internalEvent.setProcessed(daoEvent.getProcessed());
                    internalEvent.setFailureCount(daoEvent.getFailureCount());
                    internalEvent.setId(daoEvent.getID());
                    internalEvent.setCreated(daoEvent.getCreated());
                    internalEvent.setUpdated(daoEvent.getUpdated());
                    return internalEvent;
                })
                .collect(Collectors.toList());
    }
}
