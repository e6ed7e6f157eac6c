package standin.atlassian;

import com.atlassian.jira.cluster.ClusterManager;
import com.atlassian.jira.cluster.Node;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for Jira's cluster manager: clustered when node ids are given, every node live.
 */
public class StandInClusterManager implements ClusterManager {

    private final String nodeId;
    private final Set<Node> nodes = new LinkedHashSet<>();

    public StandInClusterManager(String nodeId, List<String> nodeIds) {
        this.nodeId = nodeId;
        for (String id : nodeIds) {
            nodes.add(new Node() {
                @Override
                public String getNodeId() {
                    return id;
                }

                @Override
                public NodeState getState() {
                    return NodeState.ACTIVE;
                }

                @Override
                public String getIp() {
                    return "127.0.0.1";
                }
            });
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
        return nodes;
    }

    @Override
    public void refreshLiveNodes() {
        // every node stays live
    }
}
