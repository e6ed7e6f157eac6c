package standin.atlassian;

import com.atlassian.jira.cluster.ClusterMessageConsumer;
import com.atlassian.jira.cluster.ClusterMessagingService;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Jira's cluster messaging: a message on a channel reaches the consumers registered on
 * it, the nodes of this JVM being the whole cluster.
 */
public class StandInClusterMessagingService implements ClusterMessagingService {

    private final String nodeId;
    private final Map<String, List<ClusterMessageConsumer>> consumers = new ConcurrentHashMap<>();

    public StandInClusterMessagingService(String nodeId) {
        this.nodeId = nodeId;
    }

    @Override
    public void registerListener(String channel, ClusterMessageConsumer consumer) {
        consumers.computeIfAbsent(channel, key -> new CopyOnWriteArrayList<>()).add(consumer);
    }

    @Override
    public void sendRemote(String channel, String message) {
        // This reaches this node's own consumers, whereas Jira sends only to the other nodes.
        consumers.getOrDefault(channel, List.of()).forEach(consumer -> consumer.receive(channel, message, nodeId));
    }
}
