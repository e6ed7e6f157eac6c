/*
 * Starts the timeline on this node after asking Jira's service manager to refresh two services by
 * name.
 */
package com.eldanor.activitytimeline.server.service.cluster.events.action;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.service.ServiceManager;
import com.eldanor.activitytimeline.server.service.ATProcessService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class HardRestartOnPredefinedMasterNodeAction implements ClusterAwareAction {

    private static final Logger log = LoggerFactory.getLogger(HardRestartOnPredefinedMasterNodeAction.class);

    private final ATProcessService atProcessService;

    public HardRestartOnPredefinedMasterNodeAction(ATProcessService atProcessService) {
        this.atProcessService = atProcessService;
    }

    @Override
    public void execute() {
        // A failed refresh is only logged with its message, and the start below still runs.
        try {
            ServiceManager serviceManager = ComponentAccessor.getServiceManager();
            serviceManager.refreshServiceByName("atProcessService");
            serviceManager.refreshServiceByName("atConfigService");
        } catch (Exception e) {
            log.error("Cannot refresh atProcessService and atConfigService, error: {}", e.getMessage());
        }
        log.info("Current node is configured as master node, going to start timeline");
        // Runs unconditionally, because this action does not itself check whether the current node
        // is the configured master.
        atProcessService.startActivityTimeline();
    }
}
