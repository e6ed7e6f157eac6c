package com.eldanor.activitytimeline.server.service.cluster.events;

/**
 * Class contain defined event types which can be sent to the custom logic
 */
public class ClusterAwareEventType {

    public static final String ACTIVITYTIMELINE_HARD_RESET = "activitytimeline_hard_reset";
    public static final String REINIT_AT_PROPERTIES = "reinit_at_properties";
    public static final String ACTIVITYTIMELINE_HARD_RESTART_ON_PREDEFINED_MASTER_NODE = "activitytimeline_hard_restart_on_predefined_master_node";
    public static final String ACTIVITYTIMELINE_VERIFY_CONNECTION_TO_MASTER_NODE_EVENT = "activitytimeline_verify_connection_to_master_node";
}
