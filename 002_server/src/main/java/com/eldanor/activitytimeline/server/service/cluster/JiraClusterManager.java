package com.eldanor.activitytimeline.server.service.cluster;

import com.atlassian.jira.cluster.ClusterManager;
import com.atlassian.jira.cluster.Node;
import com.atlassian.jira.component.ComponentAccessor;
import com.eldanor.activitytimeline.server.configuration.ATProperties;
import com.eldanor.activitytimeline.server.environment.Environment;

import java.util.Collection;
import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * Simple wrapper for ClusterManager
 * use this class cluster related operations
 */
@Component
public class JiraClusterManager {

    private ClusterManager clusterManager;


    /**
     * The Jira ClusterManager is looked up once at construction, and every other method delegates
     * to it.
     */
    public JiraClusterManager() {
        clusterManager = ComponentAccessor.getComponent(ClusterManager.class);
    }

    /**
     * @return Returns true if it is a Data Center, and false for Server. In the dev mode, always returns true;
     */
    public boolean isClustered() {
        // Dev DC mode forces clustered behaviour. Otherwise the at.force_server_mode.enabled
        // property can make a real cluster act as Server.
        if (Environment.isDevDcMode()) {
            return true;
        }
        Boolean forceServerMode = ATProperties.getBooleanProperty("at.force_server_mode.enabled", false);
        return !forceServerMode && clusterManager.isClustered();
    }

    /**
     * @return Returns the ID of the node this Jira instance is running on.
     */
    public String getNodeId() {
        return clusterManager.getNodeId();
    }

    /**
     * @return Returns a set containing all nodes in the cluster including those that are down.
     */
    public Set<Node> getAllNodes() {
        return clusterManager.getAllNodes();
    }

    /**
     * Returns all nodes that are currently considered live.
     * Note that there may be some delay in detecting a crashed node. Live nodes are refreshed every Hearbeat interval.
     * @return a Set of Node, containing only the live nodes.
     */
    public Collection<Node> findLiveNodes() {
        return clusterManager.findLiveNodes();
    }

    /**
     * Performs a heartbeat and refreshes the live node list.
     */
    public void refreshLiveNodes() {
        clusterManager.refreshLiveNodes();
    }
}
