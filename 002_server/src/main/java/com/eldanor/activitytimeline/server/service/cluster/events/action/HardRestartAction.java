/*
 * Handles a hard restart request on the current node: the selected node cleans up files and
 * restarts the timeline process, while other nodes clear their stored access details and may stop
 * a previously started instance.
 */
package com.eldanor.activitytimeline.server.service.cluster.events.action;

import com.eldanor.activitytimeline.server.configuration.ATProperties;
import com.eldanor.activitytimeline.server.dto.TimelineAccessDetails;
import com.eldanor.activitytimeline.server.service.ATConfigService;
import com.eldanor.activitytimeline.server.service.ATProcessService;
import com.eldanor.activitytimeline.server.service.cluster.JiraClusterManager;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class HardRestartAction implements ClusterAwareAction {

    private static final Logger log = LoggerFactory.getLogger(HardRestartAction.class);

    private final ATProcessService atProcessService;
    private final JiraClusterManager clusterManager;
    private final ATConfigService atConfigService;

    @Autowired
    public HardRestartAction(ATProcessService atProcessService, JiraClusterManager clusterManager, ATConfigService atConfigService) {
        this.atProcessService = atProcessService;
        this.clusterManager = clusterManager;
        this.atConfigService = atConfigService;
    }

    @Override
    public void execute() {
        // When the instance is clustered and a master node id is configured, that id decides which
        // node restarts; otherwise the target node stored by the config service decides.
        String configuredMasterNodeId = ATProperties.getProperty("at.jira_dc_master_node.id");
        if (clusterManager.isClustered() && configuredMasterNodeId != null) {
            // Exact, case-sensitive match against this node's id; for example, a configured id
            // node-1 triggers the restart only on node-1.
            if (configuredMasterNodeId.equals(clusterManager.getNodeId())) {
                this.atProcessService.cleanupFilesAndRestart();
            } else {
                // Non-target nodes act only if access details exist, and the old instance is
                // stopped before the details are cleared.
                if (TimelineAccessDetails.getInstance() != null) {
                    this.atProcessService.stopPreviousActivityTimelineTomcatInstance();
                    TimelineAccessDetails.getInstance().clear();
                }
            }
        } else {
            String targetNodeId = atConfigService.getTargetNodeToStartAppAfterForceRestart();
            // An empty target only logs a warning; execution still continues to the node
            // comparison below.
            if (StringUtils.isEmpty(targetNodeId)) {
                log.warn("No target node to start AT defined");
            }
            log.info("Target node to start AT");
            if (clusterManager.getNodeId() != null && clusterManager.getNodeId().equals(targetNodeId)) {
                this.atProcessService.cleanupFilesAndRestart();
                log.info("Hard restart of AT executed on node {}", clusterManager.getNodeId());
            } else {
                log.info("Cleared AT access details on node {}", clusterManager.getNodeId());
                // On this path the old instance is stopped only when the stored details mark this
                // node as master, but the details are cleared in either case.
                if (TimelineAccessDetails.getInstance().isMasterNode()) {
                    this.atProcessService.stopPreviousActivityTimelineTomcatInstance();
                }
                TimelineAccessDetails.getInstance().clear();
            }
        }
    }
}
