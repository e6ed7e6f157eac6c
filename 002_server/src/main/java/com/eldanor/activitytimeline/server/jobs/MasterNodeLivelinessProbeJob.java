/*
 * Scheduled probe for a non-master cluster node that starts the Activity Timeline process on this
 * node when the configured master is no longer live. It reads the timeline access details from
 * ATConfigService and the live node list from JiraClusterManager. It calls ATProcessService only
 * when the master's id is missing from that list. It returns success in every case.
 */
package com.eldanor.activitytimeline.server.jobs;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.eldanor.activitytimeline.server.dto.TimelineAccessDetails;
import com.eldanor.activitytimeline.server.service.ATConfigService;
import com.eldanor.activitytimeline.server.service.ATProcessService;
import com.eldanor.activitytimeline.server.service.cluster.JiraClusterManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MasterNodeLivelinessProbeJob implements JobRunner {
    private static final Logger log = LoggerFactory.getLogger(MasterNodeLivelinessProbeJob.class);
    
    private JiraClusterManager clusterManager;
    private ATConfigService atConfigService;
    private ATProcessService atProcessService;
    
    public MasterNodeLivelinessProbeJob(JiraClusterManager clusterManager, ATConfigService atConfigService, ATProcessService atProcessService) {
        this.clusterManager = clusterManager;
        this.atConfigService = atConfigService;
        this.atProcessService = atProcessService;
    }
    
    @Override
    public JobRunnerResponse runJob(JobRunnerRequest jobRunnerRequest) {
        TimelineAccessDetails timelineAccessDetails = atConfigService.getTimelineAccessDetails();
        
        // Skips the probe when the access details or cluster details are null, or when this node
        // is itself the master.
        if (timelineAccessDetails != null && timelineAccessDetails.getClusterDetails() != null && !timelineAccessDetails.isMasterNode()) {
            // The live node list is refreshed before it is read, so the check runs against a
            // current list rather than a stale one.
            clusterManager.refreshLiveNodes();
            boolean isMasterNodeLive = clusterManager.findLiveNodes()
                    .stream()
                    .anyMatch(node -> timelineAccessDetails.getClusterDetails().getMasterNodeId().equals(node.getNodeId()));
            
            if (!isMasterNodeLive) {
                log.info("Master node is not live, going to start timeline service on node {}", clusterManager.getNodeId());
                atProcessService.startActivityTimeline();
            }
        }
        
        return JobRunnerResponse.success();
    }
}
