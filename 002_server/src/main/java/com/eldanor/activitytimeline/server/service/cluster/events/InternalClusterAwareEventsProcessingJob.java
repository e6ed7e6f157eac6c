package com.eldanor.activitytimeline.server.service.cluster.events;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.eldanor.activitytimeline.server.service.cluster.JiraClusterManager;
import com.eldanor.activitytimeline.server.service.cluster.events.action.ActionProvider;
import com.eldanor.activitytimeline.server.service.cluster.events.action.ClusterAwareAction;
import com.eldanor.activitytimeline.server.service.cluster.events.dto.InternalClusterAwareEvent;

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Job to perform cluster aware manipulations with nodes, ex. send messages to them etc.
 * Event is used to avoid node blocking in one specific case:
 * 1. node was inactive in cluster for some time, not be able to ping another nodes
 * 2. then node can be unavailable for other nodes
 * 3. if we try to send the message to the specified node it will cause exception
 * 4. so event will be marked as failed and will never be sent ever
 * <p/>
 * Using of this event ensures that event will be processed when node become alive
 * <p/>
 * Algorithm is as follows:
 * 1. handler creates event for any event we need to send
 * 2. event is stored in the database and will never be sent directly
 * 3. other nodes runs {@link InternalClusterAwareEventsProcessingJob} job in loop and check if there are
 * events for them, if yes then event is executed.
 * 4. if node was inactive during 3. then it will process event in one of the next loops
 * <p/>
 * eventType - determines type of action
 * targetNodeId - node on which action should be performed
 * createdByNodeId - is always current node
 * processed - indicates that event was send by job to specified nodes
 */

@Component
public class InternalClusterAwareEventsProcessingJob implements JobRunner {

    private static final Logger LOGGER = LoggerFactory.getLogger(InternalClusterAwareEventsProcessingJob.class);

    private final ATClusterAwareEventService atClusterAwareEventService;
    private final JiraClusterManager clusterManager;
    private final ActionProvider actionProvider;


    @Autowired
    public InternalClusterAwareEventsProcessingJob(ATClusterAwareEventService atClusterAwareEventService,
                                                   JiraClusterManager clusterManager,
                                                   ActionProvider actionProvider) {
        this.atClusterAwareEventService = atClusterAwareEventService;
        this.clusterManager = clusterManager;
        this.actionProvider = actionProvider;
    }

    /**
     * Runs on every node and processes only unprocessed events targeted at the current node ID.
     */
    @Override
    public JobRunnerResponse runJob(JobRunnerRequest jobRunnerRequest) {

        String currentNodeId = clusterManager.getNodeId();
        LOGGER.info("Starting InternalClusterAwareEventsProcessingJob on node with ID {}", currentNodeId);

        List<InternalClusterAwareEvent> eventsToProcess =
                atClusterAwareEventService.getEventsToProcess(currentNodeId, false);

        // Each event is handled on its own, so one event that throws does not stop the rest of the
        // batch.
        eventsToProcess.forEach(event -> {
            try {
                Optional<ClusterAwareAction> action = actionProvider.getAction(event.getEventType());
                if (action.isPresent()) {
                    LOGGER.info("Going to run action {} on node with ID {}", action.get().getClass().getSimpleName(), currentNodeId);
                    action.get().execute();
                } else {
                    // Unknown event types are still marked processed below, so they are not
                    // retried on every run.
                    LOGGER.warn("Action for eventType {} not found!!!!event {} will be marked as processed", event.getEventType(), event.getId());
                }
                // always mark event as processed otherwise it can be obstacle to send further events
                atClusterAwareEventService.markEventAsProcessed(event.getId());
            } catch (Exception e) {
                LOGGER.error("Failed during cluster aware event processing, event id {}, event type {} ", event.getId(), event.getEventType());
                // A failed event stays unprocessed, so it is picked up again on the next run.
                // Nothing shown stops retries based on the failure count.
                atClusterAwareEventService.increaseFailureCount(event.getId(), e.getMessage());
            }
        });
        LOGGER.info("Finished InternalClusterAwareEventsProcessingJob on node with ID {}", currentNodeId);
        // The job always reports success, even if some events failed. Failures are recorded only
        // on the events themselves.
        return JobRunnerResponse.success();
    }

}
