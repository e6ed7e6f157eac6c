package com.eldanor.activitytimeline.server;

import com.atlassian.jira.cluster.ClusterManager;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.login.LoginStore;
import com.atlassian.jira.user.util.UserManager;
import com.eldanor.activitytimeline.server.configuration.ATProperties;
import com.eldanor.activitytimeline.server.dao.impl.APITokenDAO;
import com.eldanor.activitytimeline.server.dao.impl.ClusterAwareEventDAO;
import com.eldanor.activitytimeline.server.manager.LicenseManager;
import com.eldanor.activitytimeline.server.service.ATConfigService;
import com.eldanor.activitytimeline.server.service.cluster.JiraClusterManager;
import com.eldanor.activitytimeline.server.service.cluster.events.ATClusterAwareEventService;
import com.eldanor.activitytimeline.server.service.executors.CommandExecutor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import standin.atlassian.H2ActiveObjects;
import standin.atlassian.InMemoryUserDirectory;
import standin.atlassian.MapPluginSettingsFactory;
import standin.atlassian.StandInClusterManager;
import standin.atlassian.StandInLoginStore;
import standin.atlassian.StandInPluginLicenseManager;
import standin.atlassian.ThreadLocalAuthenticationContext;

/**
 * The plugin's services wired to the Atlassian stand-ins, as the host wires them, over a fresh Jira
 * home and a fresh H2 database.
 */
public class StandIns {
    public final Path home;
    public final MapPluginSettingsFactory settings = new MapPluginSettingsFactory();
    public final StandInPluginLicenseManager licenses = new StandInPluginLicenseManager();
    public final InMemoryUserDirectory users = new InMemoryUserDirectory();
    public final ThreadLocalAuthenticationContext authentication = new ThreadLocalAuthenticationContext();
    public final StandInLoginStore logins = new StandInLoginStore();
    public final H2ActiveObjects ao;
    public final JiraClusterManager clusterManager;
    public final ATClusterAwareEventService events;
    public final ATConfigService config;
    public final LicenseManager licenseManager;
    public final APITokenDAO tokens;

    /** A single node, or with node ids a cluster seen from the first of them. */
    public StandIns(Path home, String... nodeIds) throws Exception {
        this.home = home;
        this.ao = new H2ActiveObjects("jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");
        ComponentAccessor.register(JiraHome.class, new JiraHome() {
            @Override
            public String getHomePath() {
                return home.toString();
            }

            @Override
            public String getLocalHomePath() {
                return home.toString();
            }
        });
        ComponentAccessor.register(UserManager.class, users);
        ComponentAccessor.register(GroupManager.class, users);
        ComponentAccessor.register(JiraAuthenticationContext.class, authentication);
        ComponentAccessor.register(LoginStore.class, logins);
        ATProperties.reinitATProperties();
        clusterManager = node(nodeIds.length > 0 ? nodeIds[0] : null, nodeIds);
        events = new ATClusterAwareEventService(clusterManager, new ClusterAwareEventDAO(ao));
        config = new ATConfigService(events, new CommandExecutor(), settings, licenses, clusterManager);
        licenseManager = new LicenseManager(settings, licenses, config);
        tokens = new APITokenDAO(ao);
    }

    /** The cluster as one node sees it. */
    public JiraClusterManager node(String nodeId, String... nodeIds) {
        ComponentAccessor.register(ClusterManager.class, new StandInClusterManager(nodeId, List.of(nodeIds)));
        return new JiraClusterManager();
    }

    /** Writes at.properties in the shared home and reloads it. */
    public void atProperties(String content) throws IOException {
        Path file = home.resolve("plugins/activitytimeline/config/at.properties");
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
        ATProperties.reinitATProperties();
    }
}
