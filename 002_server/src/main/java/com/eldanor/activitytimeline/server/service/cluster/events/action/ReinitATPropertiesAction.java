/*
 * Has this node reload its properties through the static properties holder when the matching
 * cluster event arrives.
 */
package com.eldanor.activitytimeline.server.service.cluster.events.action;

import com.eldanor.activitytimeline.server.configuration.ATProperties;

import org.springframework.stereotype.Component;

@Component
public class ReinitATPropertiesAction implements ClusterAwareAction {

    public ReinitATPropertiesAction() {
    }

    @Override
    public void execute() {
        ATProperties.reinitATProperties();
    }
}
