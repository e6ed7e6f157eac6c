/*
 * Stops the Activity Timeline process when this plugin is disabled or uninstalled, and on bean
 * destruction when this node is the master. The listener registers itself with the EventPublisher
 * in its constructor and unregisters only in destroy. The shared teardown stops the previous
 * Tomcat instance. In a cluster it also clears the TimelineAccessDetails singleton and removes
 * this node's recorded connection result to the master.
 */
package com.eldanor.activitytimeline.server.listeners.event;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.event.PluginEventListener;
import com.atlassian.plugin.event.events.PluginDisabledEvent;
import com.atlassian.plugin.event.events.PluginUninstalledEvent;
import com.eldanor.activitytimeline.server.dto.TimelineAccessDetails;
import com.eldanor.activitytimeline.server.listeners.utils.ATPluginEventUtils;
import com.eldanor.activitytimeline.server.service.ATConfigService;
import com.eldanor.activitytimeline.server.service.ATProcessService;
import com.eldanor.activitytimeline.server.service.cluster.JiraClusterManager;
import com.eldanor.activitytimeline.server.utils.ATClusterUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PluginDestroyLifecycleEventListener implements DisposableBean {
    private static final Logger log = LoggerFactory.getLogger(PluginDestroyLifecycleEventListener.class);
    
    private final ATProcessService atProcessService;
    private final JiraClusterManager clusterManager;
    private final ATConfigService atConfigService;
    private final EventPublisher eventPublisher;
    
    @Autowired
    public PluginDestroyLifecycleEventListener(ATProcessService atProcessService, ATConfigService atConfigService,
                                               EventPublisher eventPublisher, JiraClusterManager clusterManager) {
        this.atProcessService = atProcessService;
        this.atConfigService = atConfigService;
        this.clusterManager = clusterManager;
        this.eventPublisher = eventPublisher;
        
        // Because registration happens in the constructor, plugin events can reach this bean as
        // soon as it is built.
        eventPublisher.register(this);
    }
    
    @PluginEventListener
    public void onPluginDisabled(PluginDisabledEvent disabledEvent) {
        // Events for other plugins are ignored, and ATPluginEventUtils.isAT decides which events
        // belong to this plugin.
        if (ATPluginEventUtils.isAT(disabledEvent)) {
            log.info("Plugin disabled event received, going to destroy AT");
            handlePluginDestroy();
        }
    }
    
    @PluginEventListener
    public void onPluginUninstalled(PluginUninstalledEvent uninstalledEvent) {
        if (ATPluginEventUtils.isAT(uninstalledEvent)) {
            log.info("Plugin uninstalled event received, going to destroy AT");
            handlePluginDestroy();
        }
    }
    
    @Override
    public void destroy() {
        // On destruction only the master node stops the process, but every node unregisters the
        // listener.
        if (ATClusterUtils.isMasterNode()) {
            handlePluginDestroy();
        }
        eventPublisher.unregister(this);
    }
    
    /**
     * Disable events do not unregister the listener, so on the master a disable followed by bean
     * destruction runs this teardown twice.
     */
    public void handlePluginDestroy() {
        atProcessService.stopPreviousActivityTimelineTomcatInstance();
        if (clusterManager.isClustered()) {
            TimelineAccessDetails.getInstance().clear();
            atConfigService.removeCurrentNodeConnectionResultToMasterNode(clusterManager.getNodeId());
        }
    }
}
