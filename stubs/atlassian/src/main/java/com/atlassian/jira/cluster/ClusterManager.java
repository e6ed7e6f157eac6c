package com.atlassian.jira.cluster;

import java.util.Set;

/** Stand-in for Atlassian's ClusterManager (Atlassian's artifacts are not served). */
public interface ClusterManager {
    boolean isClustered();

    String getNodeId();

    Set<Node> getAllNodes();

    Set<Node> findLiveNodes();

    void refreshLiveNodes();
}
