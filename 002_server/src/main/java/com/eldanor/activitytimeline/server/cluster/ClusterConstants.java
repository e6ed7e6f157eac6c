/*
 * Holds the shared string constants for Activity Timeline cluster messaging: one channel name and
 * the message payloads that nodes send on it. It has a private constructor and only static fields.
 */
package com.eldanor.activitytimeline.server.cluster;

/**
 * Cluster constants
 *
 */
public final class ClusterConstants 
{

    /**
     * Every consumer in this package registers on this one channel and then tells messages apart
     * by comparing the payload strings below.
     */
    public static final String AT_CLUSTER_CHANNEL = "activitytimeline";

    public static final String ACTIVITYTIMELINE_HARD_RESET = "activitytimeline_hard_reset";

    public static final String REINIT_AT_PROPERTIES = "reinit_at_properties";

    public static final String ACTIVITYTIMELINE_HARD_RESTART_ON_PREDEFINED_MASTER_NODE
            = "activitytimeline_hard_restart_on_predefined_master_node";

    public static final String ACTIVITYTIMELINE_VERIFY_CONNECTION_TO_MASTER_NODE_EVENT
            = "activitytimeline_verify_connection_to_master_node";

    /**
     * This class is not instantiable
     */
    private ClusterConstants() 
    {
    }
}
