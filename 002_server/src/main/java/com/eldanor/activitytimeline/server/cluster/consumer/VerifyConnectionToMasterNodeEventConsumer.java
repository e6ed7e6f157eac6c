/*
 * Handles the verify-connection message on the Activity Timeline cluster channel by having a
 * non-master node check that it can reach the master node through ATRequestService. The consumer
 * registers itself during construction, logs every incoming message, and acts only when the
 * payload matches and ATClusterUtils reports the current node as a regular node.
 */
package com.eldanor.activitytimeline.server.cluster.consumer;

import com.atlassian.jira.cluster.ClusterMessageConsumer;
import com.atlassian.jira.cluster.ClusterMessagingService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.eldanor.activitytimeline.server.cluster.ClusterConstants;
import com.eldanor.activitytimeline.server.service.ATRequestService;
import com.eldanor.activitytimeline.server.utils.ATClusterUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class VerifyConnectionToMasterNodeEventConsumer implements ClusterMessageConsumer
{
    private static final Logger log = LoggerFactory.getLogger(VerifyConnectionToMasterNodeEventConsumer.class);

    private final ATRequestService atRequestService;

    @Autowired
    public VerifyConnectionToMasterNodeEventConsumer(final ATRequestService atRequestService,
                                                     @ComponentImport final ClusterMessagingService clusterMessagingService)
    {
        this.atRequestService = atRequestService;
        // Registration in the constructor means the listener is active as soon as the container
        // builds this bean.
        clusterMessagingService.registerListener(ClusterConstants.AT_CLUSTER_CHANNEL, this);
    }

    @Override
    public void receive(String channel, String message, String senderId)
    {
        log.info("Cluster aware message received, channel: {}, message: {}, sender nodeId: {} ", channel, message, senderId);

        // The payload must be the verify event and ATClusterUtils.isRegularNode() must return
        // true. If either check fails, the message is only logged.
        if (ClusterConstants.AT_CLUSTER_CHANNEL.equals(channel)
                && ClusterConstants.ACTIVITYTIMELINE_VERIFY_CONNECTION_TO_MASTER_NODE_EVENT.equals(message)
                && ATClusterUtils.isRegularNode())
        {
            // The result of the check is not used here; ATRequestService carries out the whole
            // check.
            atRequestService.checkConnectionToMasterNode();
        }
    }
}
