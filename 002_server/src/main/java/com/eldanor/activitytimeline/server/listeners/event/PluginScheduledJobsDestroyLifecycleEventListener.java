/*
 * Stops the plugin's four scheduled cluster jobs when this plugin is disabled or uninstalled, or
 * when the bean is destroyed on a clustered master node. The listener registers with the
 * EventPublisher in its constructor. Unlike the process teardown listener, it unregisters right
 * after handling its own disable or uninstall event and does not unregister in destroy. All three
 * paths stop the jobs through one private method that calls EldanorJobService.
 */
package com.eldanor.activitytimeline.server.listeners.event;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.event.PluginEventListener;
import com.atlassian.plugin.event.events.PluginDisabledEvent;
import com.atlassian.plugin.event.events.PluginUninstalledEvent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.eldanor.activitytimeline.server.listeners.utils.ATPluginEventUtils;
import com.eldanor.activitytimeline.server.service.EldanorJobService;
import com.eldanor.activitytimeline.server.service.cluster.JiraClusterManager;
import com.eldanor.activitytimeline.server.utils.ATClusterUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PluginScheduledJobsDestroyLifecycleEventListener implements DisposableBean {
    private static final Logger log = LoggerFactory.getLogger(PluginScheduledJobsDestroyLifecycleEventListener.class);
    
    private final EldanorJobService eldanorJobService;
    private final JiraClusterManager clusterManager;
    /**
     * Marks the publisher as a component imported from the host application for the plugin's
     * Spring scanner.
     */
    @ComponentImport
    private final EventPublisher eventPublisher;
    
    @Autowired
    public PluginScheduledJobsDestroyLifecycleEventListener(EldanorJobService eldanorJobService,
                                                            JiraClusterManager clusterManager, EventPublisher eventPublisher) {
        this.eldanorJobService = eldanorJobService;
        this.clusterManager = clusterManager;
        this.eventPublisher = eventPublisher;
        
        eventPublisher.register(this);
    }
    
    @PluginEventListener
    public void onPluginDisabled(PluginDisabledEvent disabledEvent) {
        // Only this plugin's own disable event counts; the listener then unregisters.
        if (ATPluginEventUtils.isAT(disabledEvent)) {
            // PluginJobsLifecycleManager registers these jobs only in a cluster, so the stop calls
            // are skipped on a single node.
            if (clusterManager.isClustered()) {
                log.info("Plugin disabled event received, going to destroy scheduled jobs");
                handlePluginDestroy();
            }
            // Unregistration happens whether or not Jira is clustered, so no later plugin events
            // reach this listener.
            eventPublisher.unregister(this);
        }
    }
    
    @PluginEventListener
    public void onPluginUninstalled(PluginUninstalledEvent uninstalledEvent) {
        // Only this plugin's own uninstall event counts; the listener then unregisters.
        if (ATPluginEventUtils.isAT(uninstalledEvent)) {
            if (clusterManager.isClustered()) {
                log.info("Plugin uninstalled event received, going to destroy scheduled jobs");
                handlePluginDestroy();
            }
            eventPublisher.unregister(this);
        }
    }
    
    @Override
    public void destroy() {
        // On destruction only the clustered master stops the jobs, and other nodes leave them
        // running.
        if (clusterManager.isClustered() && ATClusterUtils.isMasterNode()) {
            handlePluginDestroy();
        }
    }
    
    /**
     * On the master, a disable or uninstall event and a later bean destruction can both reach this
     * method, so each stop call may run twice.
     */
    private void handlePluginDestroy() {
        eldanorJobService.stopMasterNodeLivenessProbeJob();
        eldanorJobService.stopClearExpiredTokensJob();
        eldanorJobService.stopClusterAwareEventProcessingJob();
        eldanorJobService.stopCleanupProcessedClusterEventsJob();
    }
}
