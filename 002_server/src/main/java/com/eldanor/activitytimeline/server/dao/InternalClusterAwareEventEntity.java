/*
 * Active Objects entity stored in table at_wrp_cluster_event, one row per event addressed to a
 * target cluster node. ClusterAwareEventDAO creates these rows and finds them by target node,
 * processed flag and failure count. It then marks each row processed or raises its failure count.
 */
package com.eldanor.activitytimeline.server.dao;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.schema.Index;
import net.java.ao.schema.Indexes;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("at_wrp_cluster_event")
@Indexes(value = { @Index(name = "targetNodeId", methodNames = { "setTargetNodeId" }) })
public interface InternalClusterAwareEventEntity extends Entity {
    void setEventType(String eventType);

    String getEventType();

    String getCreatedByNodeId();

    void setCreatedByNodeId(String createdByNodeId);

    String getTargetNodeId();

    void setTargetNodeId(String targetNodeId);

    void setCreated(Date created);

    Date getCreated();

    void setUpdated(Date updated);

    Date getUpdated();

    boolean getProcessed();

    void setProcessed(boolean processed);

    int getFailureCount();

    void setFailureCount(int failureCount);

    // A length of -1 makes the column unbounded, so failure text of any size fits.
    @StringLength(value = -1)
    String getFailureReason();

    void setFailureReason(String failureReason);

    // Also unbounded; ClusterAwareEventDAO.saveAll never sets it, so rows created there leave it
    // unset.
    @StringLength(value = -1)
    String getEventContext();

    void setEventContext(String eventContext);
}
