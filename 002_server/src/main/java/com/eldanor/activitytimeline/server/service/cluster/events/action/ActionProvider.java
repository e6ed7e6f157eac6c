/*
 * Maps cluster event type strings to the action beans that handle them, so a caller can look up
 * and run the action for an incoming event; a type with no mapping yields an empty Optional.
 */
package com.eldanor.activitytimeline.server.service.cluster.events.action;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ActionProvider {

    /**
     * Filled once in the constructor and only read afterwards; keys are exact event type strings,
     * so lookups are case-sensitive.
     */
    private final Map<String, ClusterAwareAction> eventTypeToActionMap = new HashMap<>();

    @Autowired
    public ActionProvider(HardRestartAction hardRestartAction,
                          HardRestartOnPredefinedMasterNodeAction hardRestartOnPredefinedMasterNodeAction,
                          ReinitATPropertiesAction reinitATPropertiesAction,
                          VerifyConnectionToMasterNodeAction verifyConnectionToMasterNodeAction) {
        this.eventTypeToActionMap.put("activitytimeline_hard_reset", hardRestartAction);
        this.eventTypeToActionMap.put("reinit_at_properties", reinitATPropertiesAction);
        this.eventTypeToActionMap.put("activitytimeline_hard_restart_on_predefined_master_node", hardRestartOnPredefinedMasterNodeAction);
        this.eventTypeToActionMap.put("activitytimeline_verify_connection_to_master_node", verifyConnectionToMasterNodeAction);
    }

    /**
     * Returns empty for any unmapped type, including null, since a HashMap lookup with a null key
     * simply finds nothing.
     */
    public Optional<ClusterAwareAction> getAction(String clusterAwareEventType) {
        return Optional.ofNullable(this.eventTypeToActionMap.get(clusterAwareEventType));
    }

}
