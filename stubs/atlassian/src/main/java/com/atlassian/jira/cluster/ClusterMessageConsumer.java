package com.atlassian.jira.cluster;

/** Stand-in for Atlassian's ClusterMessageConsumer (Atlassian's artifacts are not served). */
public interface ClusterMessageConsumer {
    void receive(String channel, String message, String senderId);
}
