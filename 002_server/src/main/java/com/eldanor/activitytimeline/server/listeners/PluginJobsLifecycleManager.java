/*
 * Spring bean that registers the plugin's scheduled jobs with EldanorJobService once its
 * dependencies are injected. It does so only when Jira runs as a cluster, so a single node gets
 * none of these jobs from here. Its destroy is empty, and stopping the jobs is left to
 * PluginScheduledJobsDestroyLifecycleEventListener.
 */
package com.eldanor.activitytimeline.server.listeners;

import com.eldanor.activitytimeline.server.service.EldanorJobService;
import com.eldanor.activitytimeline.server.service.cluster.JiraClusterManager;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PluginJobsLifecycleManager implements InitializingBean, DisposableBean {
    
    private final EldanorJobService eldanorJobService;
    private final JiraClusterManager clusterManager;
    
    @Autowired
    public PluginJobsLifecycleManager(EldanorJobService eldanorJobService, JiraClusterManager clusterManager) {
        this.eldanorJobService = eldanorJobService;
        this.clusterManager = clusterManager;
    }
    
    @Override
    public void afterPropertiesSet() throws Exception {
        // PluginScheduledJobsDestroyLifecycleEventListener stops each of these four jobs when the
        // plugin is disabled or uninstalled, or when it is destroyed on a clustered master.
        if (clusterManager.isClustered()) {
            eldanorJobService.registerClusterAwareEventProcessingJob();
            eldanorJobService.registerCleanupProcessedClusterEventsJob();
            eldanorJobService.registerMasterNodeLivelinessProbeJob();
            eldanorJobService.startClearExpiredTokensJob();
        }
    }
    
    @Override
    public void destroy() throws Exception {
    
    }
}
