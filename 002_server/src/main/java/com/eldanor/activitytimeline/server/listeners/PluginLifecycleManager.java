/*
 * Spring bean that boots Activity Timeline on plugin start. It reloads ATProperties and sets up
 * custom SSL trust where needed. It then starts the timeline process and notifies the license
 * manager in the background. Destroy is empty, and stopping the process is handled by
 * PluginDestroyLifecycleEventListener.
 */
package com.eldanor.activitytimeline.server.listeners;

import com.eldanor.activitytimeline.server.configuration.ATProperties;
import com.eldanor.activitytimeline.server.service.ATProcessService;
import com.eldanor.activitytimeline.server.service.ATRequestService;
import com.eldanor.activitytimeline.server.service.cluster.JiraClusterManager;
import com.eldanor.activitytimeline.server.utils.SSLUtils;
import com.eldanor.activitytimeline.server.utils.ServerUtils;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PluginLifecycleManager implements InitializingBean, DisposableBean {
    
    private final ATProcessService atProcessService;
    private final ATRequestService atRequestService;
    private final JiraClusterManager clusterManager;
    
    @Autowired
    public PluginLifecycleManager(ATProcessService atProcessService, ATRequestService atRequestService,
                                  JiraClusterManager clusterManager) {
        this.atProcessService = atProcessService;
        this.atRequestService = atRequestService;
        this.clusterManager = clusterManager;
    }
    
    @Override
    public void afterPropertiesSet() throws Exception {
        // Properties are reloaded first, ahead of the SSL setup and the process start.
        ATProperties.reinitATProperties();
        // The custom truststore and verifier are set up only when Jira is clustered with SSL on
        // its Tomcat nodes, and before the timeline process starts.
        if (clusterManager.isClustered() && ServerUtils.isSSLEnabledForJiraTomcatNodes()) {
            SSLUtils.setupCustomTruststoreAndVerifier();
        }
        atProcessService.startActivityTimeline();
        notifyLicenseManagerInSeparateThread();
    }
    
    private void notifyLicenseManagerInSeparateThread() {
        try {
            // The notification runs on a new thread, so startup does not wait for it. The catch
            // covers only a failure to create or start the thread, not errors thrown inside the
            // notification.
            new Thread(atRequestService::notifyLicenseManagerAboutATInstallation).start();
        } catch (Exception e) {
            // nothing to do
        }
    }
    
    @Override
    public void destroy() throws Exception {
    
    }
}
