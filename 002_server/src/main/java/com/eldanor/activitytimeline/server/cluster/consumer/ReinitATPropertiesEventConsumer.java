/*
 * Reloads the shared ATProperties on this node when a reinit message arrives on the Activity
 * Timeline cluster channel. The consumer registers itself in its constructor, logs every message
 * it receives, and acts only on the REINIT_AT_PROPERTIES payload.
 */
package com.eldanor.activitytimeline.server.cluster.consumer;

import com.atlassian.jira.cluster.ClusterMessageConsumer;
import com.atlassian.jira.cluster.ClusterMessagingService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.eldanor.activitytimeline.server.cluster.ClusterConstants;
import com.eldanor.activitytimeline.server.configuration.ATProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ReinitATPropertiesEventConsumer implements ClusterMessageConsumer
{

    private static final Logger log = LoggerFactory.getLogger(ReinitATPropertiesEventConsumer.class);

    public ReinitATPropertiesEventConsumer(@ComponentImport final ClusterMessagingService clusterMessagingService) {
        // Subscribes while the object is being constructed; every message on this channel is then
        // delivered to receive().
        clusterMessagingService.registerListener(ClusterConstants.AT_CLUSTER_CHANNEL, this);
    }

    @Override
    public void receive(String channel, String message, String senderId)
    {
        log.info("Cluster aware message received, channel: {}, message: {}, sender nodeId: {} ", channel, message, senderId);
        // Other payloads on the shared channel, such as the hard restart or verify messages, are
        // logged and ignored here.
        if(ClusterConstants.AT_CLUSTER_CHANNEL.equals(channel)
                && ClusterConstants.REINIT_AT_PROPERTIES.equals(message))
        {
            // Reloads the static ATProperties that other code reads, for example the master node
            // id.
            ATProperties.reinitATProperties();
        }
    }
}
