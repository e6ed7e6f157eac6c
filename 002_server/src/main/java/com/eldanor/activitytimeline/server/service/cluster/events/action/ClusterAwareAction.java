/*
 * Common contract for every action run in response to a cluster event.
 */
package com.eldanor.activitytimeline.server.service.cluster.events.action;

public interface ClusterAwareAction {
    void execute();
}
