package com.atlassian.jira.cluster;

/** Stand-in for Atlassian's Node (Atlassian's artifacts are not served). */
public interface Node {
    enum NodeState {
        ACTIVE, OFFLINE
    }

    String getNodeId();

    NodeState getState();
}
