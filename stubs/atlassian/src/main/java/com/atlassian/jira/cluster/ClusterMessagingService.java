package com.atlassian.jira.cluster;

/** Stand-in for Atlassian's ClusterMessagingService (Atlassian's artifacts are not served). */
public interface ClusterMessagingService {
    void registerListener(String channel, ClusterMessageConsumer consumer);

    void sendRemote(String channel, String message);
}
