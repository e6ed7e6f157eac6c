/*
 * Mutable bean for one row of the cluster event table: which node created the event, which node it
 * is for, whether it has been handled and how often handling failed.
 */
package com.eldanor.activitytimeline.server.service.cluster.events.dto;

import java.util.Date;

/**
 * An event one cluster node leaves for another, as stored in the event table.
 */
public class InternalClusterAwareEvent {
    /**
     * Integer rather than int, so a new instance has a null id.
     */
    private Integer id;
    private String eventType;
    private String createdByNodeId;
    private String targetNodeId;
    /**
     * Defaults to false on a new instance.
     */
    private boolean processed;
    /**
     * Defaults to 0; ClusterEventsTest reads 2 after two failed job runs.
     */
    private int failureCount;
    private Date created;
    private Date updated;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public String getCreatedByNodeId() {
        return createdByNodeId;
    }

    public void setCreatedByNodeId(String createdByNodeId) {
        this.createdByNodeId = createdByNodeId;
    }

    public String getTargetNodeId() {
        return targetNodeId;
    }

    public void setTargetNodeId(String targetNodeId) {
        this.targetNodeId = targetNodeId;
    }

    public boolean isProcessed() {
        return processed;
    }

    public void setProcessed(boolean processed) {
        this.processed = processed;
    }

    public int getFailureCount() {
        return failureCount;
    }

    public void setFailureCount(int failureCount) {
        this.failureCount = failureCount;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        // The Date is stored by reference, not copied, so a later change to the caller's Date
        // shows here too; the same holds for updated.
        this.created = created;
    }

    public Date getUpdated() {
        return updated;
    }

    public void setUpdated(Date updated) {
        this.updated = updated;
    }
}
