/*
 * Scheduled job runner that deletes every cluster-aware event already marked processed by
 * delegating to ATClusterAwareEventService. Any exception from the delete is caught and reported
 * as a failed run carrying the exception message, otherwise the run reports success.
 */
package com.eldanor.activitytimeline.server.service.cluster.events;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Job which deletes cluster aware events that were already processed
 */

@Component
public class CleanupProcessedEventsJob implements JobRunner {

    private static final Logger LOGGER = LoggerFactory.getLogger(CleanupProcessedEventsJob.class);

    private final ATClusterAwareEventService atClusterAwareEventService;


    @Autowired
    public CleanupProcessedEventsJob(ATClusterAwareEventService atClusterAwareEventService) {
        this.atClusterAwareEventService = atClusterAwareEventService;
    }

    /**
     * The request argument is not read, because each run deletes all processed events regardless
     * of context.
     */
    @Override
    public JobRunnerResponse runJob(JobRunnerRequest jobRunnerRequest) {
        LOGGER.info("Going to delete processed events");
        try {
            atClusterAwareEventService.deleteProcessedEvents();
            LOGGER.info("Successfully deleted processed events");

        } catch (Exception e) {
            LOGGER.info("Error occurred during processed events deletion");
            // getMessage may be null, in which case the failed response carries no reason.
            return JobRunnerResponse.failed(e.getMessage());
        }
        return JobRunnerResponse.success();
    }
}
