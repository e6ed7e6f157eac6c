/*
 * Listens on the Activity Timeline cluster channel and starts the timeline only on the node whose
 * id matches the configured master-node property. It registers itself with the cluster messaging
 * service while it is being constructed. On a matching message it first asks the service manager
 * to refresh the atProcessService and atConfigService services and then calls
 * startActivityTimeline().
 */
package com.eldanor.activitytimeline.server.cluster.consumer;

import com.atlassian.jira.cluster.ClusterMessageConsumer;
import com.atlassian.jira.cluster.ClusterMessagingService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.eldanor.activitytimeline.server.cluster.ClusterConstants;
import com.eldanor.activitytimeline.server.configuration.ATProperties;
import com.eldanor.activitytimeline.server.service.ATProcessService;
import com.eldanor.activitytimeline.server.service.cluster.JiraClusterManager;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class HardRestartOnPredefinedMasterNodeMessageConsumer implements ClusterMessageConsumer
{
    private static final Logger log = LoggerFactory.getLogger(HardRestartOnPredefinedMasterNodeMessageConsumer.class);

    private final ATProcessService atProcessService;
    private final JiraClusterManager clusterManager;

    @Autowired
    public HardRestartOnPredefinedMasterNodeMessageConsumer(final ATProcessService atProcessService,
                                                            final JiraClusterManager clusterManager,
                                                            @ComponentImport final ClusterMessagingService clusterMessagingService)
    {
        this.atProcessService = atProcessService;
        this.clusterManager = clusterManager;
        // Registration happens while the object is being built, so each instance the container
        // creates adds itself as a listener.
        clusterMessagingService.registerListener(ClusterConstants.AT_CLUSTER_CHANNEL, this);
    }

    @Override
    public void receive(String channel, String message, String senderId)
    {
        log.info("Cluster aware message received, channel: {}, message: {}, sender nodeId: {} ", channel, message, senderId);
        // All three checks must pass. Objects.equals tolerates nulls, and two nulls count as a
        // match.
        if(ClusterConstants.AT_CLUSTER_CHANNEL.equals(channel)
                && ClusterConstants.ACTIVITYTIMELINE_HARD_RESTART_ON_PREDEFINED_MASTER_NODE.equals(message)
                && Objects.equals(clusterManager.getNodeId(), ATProperties.getProperty("at.jira_dc_master_node.id")))
        {
            // A failed refresh only logs the exception message and does not stop the start call
            // that follows.
            try
            {
                ComponentAccessor.getServiceManager().refreshServiceByName("atProcessService");
                ComponentAccessor.getServiceManager().refreshServiceByName("atConfigService");
            }
            catch(Exception exp)
            {
                log.error("Cannot refresh atProcessService and atConfigService, error: {}", exp.getMessage());
            }

            log.info("Current node is configured as master node, going to start timeline");

            // Runs on the thread that delivered the cluster message, after the refresh attempt.
            atProcessService.startActivityTimeline();
        }
    }
}
