/*
 * Persists and updates cluster events in Active Objects so that a node can pick up work addressed
 * to it. saveAll turns event DTOs into rows in one transaction. getEventsToProcess fetches a
 * node's rows by processed flag, skipping rows that have failed more than MAX_FAILURE_COUNT times.
 * Each row is then closed with markEventAsProcessed or, on failure, increaseFailureCount, and
 * getByProcessed together with delete clears rows in bulk.
 */
package com.eldanor.activitytimeline.server.dao.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.eldanor.activitytimeline.server.dao.InternalClusterAwareEventEntity;
import com.eldanor.activitytimeline.server.service.cluster.events.dto.InternalClusterAwareEvent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ClusterAwareEventDAO {
    private static final Logger log = LoggerFactory.getLogger(ClusterAwareEventDAO.class);

    /**
     * Inclusive ceiling: the query uses <=, so an event keeps being returned while its count is 0
     * through 3 and drops out once a fourth failure makes it 4.
     */
    private static final int MAX_FAILURE_COUNT = 3;

    @ComponentImport
    private final ActiveObjects ao;

    @Autowired
    public ClusterAwareEventDAO(ActiveObjects ao) {
        this.ao = ao;
        log.debug("ClusterAwareEventDAO initialized with AO " + ao);
    }

    /**
     * The processed argument lets callers fetch either pending or finished rows for the node; no
     * ordering is applied, so rows come back in database order.
     */
    public InternalClusterAwareEventEntity[] getEventsToProcess(String targetNodeId, boolean processed) {
        return ao.executeInTransaction(
                () -> ao.find(InternalClusterAwareEventEntity.class, Query.select().where(
                        "TARGET_NODE_ID = ? AND PROCESSED = ? AND FAILURE_COUNT <= ?", targetNodeId, processed, MAX_FAILURE_COUNT)));
    }

    public InternalClusterAwareEventEntity[] getByProcessed(boolean processed) {
        return ao.executeInTransaction(() -> ao.find(InternalClusterAwareEventEntity.class,
                Query.select().where("PROCESSED = ?", processed)));
    }

    /**
     * Removes exactly the entities passed, for example the array returned by getByProcessed(true);
     * an empty array removes nothing.
     */
    public void delete(InternalClusterAwareEventEntity[] events) {
        ao.delete(events);
    }

    public void markEventAsProcessed(int id) {
        ao.executeInTransaction(() -> {
            InternalClusterAwareEventEntity event = ao.get(InternalClusterAwareEventEntity.class, id);
            // A missing id is skipped without error, so marking an event that was already deleted
            // does nothing.
            if (event != null) {
                event.setProcessed(true);
                event.setUpdated(new Date());
                event.save();
            }
            return event;
        });
    }

    public void increaseFailureCount(int id, String failureReason) {
        ao.executeInTransaction(() -> {
            InternalClusterAwareEventEntity event = ao.get(InternalClusterAwareEventEntity.class, id);
            if (event != null) {
                // The read and the increment happen in the same transaction; the new reason
                // overwrites any earlier one, so only the latest failure text is kept.
                event.setFailureCount(event.getFailureCount() + 1);
                event.setUpdated(new Date());
                event.setFailureReason(failureReason);
                event.save();
            }

            return event;
        });
    }

    /**
     * All rows are created in one transaction, so a failure partway should leave none of them
     * saved; failure count, failure reason and event context are not copied from the DTO and are
     * left unset.
     */
    public void saveAll(List<InternalClusterAwareEvent> internalEvents) {
        ao.executeInTransaction(() -> {
            List<InternalClusterAwareEventEntity> savedEvents = new ArrayList<>();
            for (InternalClusterAwareEvent internalEvent : internalEvents) {
                InternalClusterAwareEventEntity event = ao.create(InternalClusterAwareEventEntity.class);
                event.setEventType(internalEvent.getEventType());
                event.setCreatedByNodeId(internalEvent.getCreatedByNodeId());
                event.setTargetNodeId(internalEvent.getTargetNodeId());
                event.setProcessed(internalEvent.isProcessed());
                event.setCreated(internalEvent.getCreated());
                event.setUpdated(internalEvent.getUpdated());
                event.save();
                savedEvents.add(event);
            }
            return savedEvents;
        });
    }
}
