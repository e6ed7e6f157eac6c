package standin.atlassian;

import com.atlassian.jira.cluster.ClusterManager;
import com.atlassian.jira.cluster.Node;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for Jira's cluster manager: clustered when node ids are given. Only this node runs in
 * this JVM, so it alone is active and live; the other nodes are listed as offline.
 */
public class StandInClusterManager implements ClusterManager {

    private final String nodeId;
    private final Set<Node> nodes = new LinkedHashSet<>();
    private final Set<Node> liveNodes = new LinkedHashSet<>();

    public StandInClusterManager(String nodeId, List<String> nodeIds) {
        this.nodeId = nodeId;
        for (String id : nodeIds) {
            Node node = new Node() {
                @Override
                public String getNodeId() {
                    return id;
                }

                @Override
                public NodeState getState() {
                    return id.equals(nodeId) ? NodeState.ACTIVE : NodeState.OFFLINE;
                }
            };
            nodes.add(node);
            if (id.equals(nodeId)) {
                liveNodes.add(node);
            }
        }
    }

    @Override
    public boolean isClustered() {
        return !nodes.isEmpty();
    }

    @Override
    public String getNodeId() {
        return nodeId;
    }

    @Override
    public Set<Node> getAllNodes() {
        return nodes;
    }

    @Override
    public Set<Node> findLiveNodes() {
        return liveNodes;
    }

    @Override
    public void refreshLiveNodes() {
        // the nodes do not change while this JVM runs
    }
}
