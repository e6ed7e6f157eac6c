/*
 * Has a regular cluster node check its connection to the master node; on any other node the action
 * does nothing.
 */
package com.eldanor.activitytimeline.server.service.cluster.events.action;

import com.eldanor.activitytimeline.server.service.ATRequestService;
import com.eldanor.activitytimeline.server.utils.ATClusterUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class VerifyConnectionToMasterNodeAction implements ClusterAwareAction {

    private final ATRequestService atRequestService;

    @Autowired
    public VerifyConnectionToMasterNodeAction(ATRequestService atRequestService) {
        this.atRequestService = atRequestService;
    }

    @Override
    public void execute() {
        // The check is delegated entirely to the request service, and because execute is void, its
        // outcome is not returned to the caller.
        if (ATClusterUtils.isRegularNode()) {
            this.atRequestService.checkConnectionToMasterNode();
        }
    }
}
