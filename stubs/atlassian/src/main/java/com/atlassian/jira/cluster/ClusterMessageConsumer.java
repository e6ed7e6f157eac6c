package com.atlassian.jira.cluster;

/** Stand-in for Jira's ClusterMessageConsumer (Atlassian's artifacts are not served). */
public interface ClusterMessageConsumer {
    void receive(String channel, String message, String senderId);
}
