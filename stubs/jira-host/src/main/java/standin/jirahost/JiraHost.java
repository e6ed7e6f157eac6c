package standin.jirahost;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.ofbiz.DefaultOfBizConnectionFactory;
import com.atlassian.jira.service.ServiceManager;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.event.events.PluginDisabledEvent;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.Filter;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.catalina.Context;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.ofbiz.core.entity.config.DatasourceInfo;
import org.ofbiz.core.entity.config.JdbcDatasourceInfo;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import standin.atlassian.H2ActiveObjects;
import standin.atlassian.InMemoryCustomFields;
import standin.atlassian.InMemoryProjects;
import standin.atlassian.InMemoryUserDirectory;
import standin.atlassian.MapApplicationProperties;
import standin.atlassian.MapPluginSettingsFactory;
import standin.atlassian.SalUserManager;
import standin.atlassian.StandInClusterManager;
import standin.atlassian.StandInClusterMessagingService;
import standin.atlassian.StandInEventPublisher;
import standin.atlassian.StandInLoginStore;
import standin.atlassian.StandInPluginAccessor;
import standin.atlassian.StandInPluginLicenseManager;
import standin.atlassian.StandInSchedulerService;
import standin.atlassian.ThreadLocalAuthenticationContext;
import standin.atlassian.VelocityTemplateRenderer;

/**
 * Stand-in for the Jira host: plays Jira at http://localhost:{jira.port} (2990) with the root
 * context path, fills ComponentAccessor and the plugin's imports with the Atlassian stand-ins,
 * starts the plugin as a Spring context, and mounts what atlassian-plugin.xml declares. Settings
 * are system properties: jira.port, jira.home (default target/jira-home), and for a cluster
 * jira.cluster.nodes (a comma list) with jira.node.id.
 */
public class JiraHost {

    public static final String PLUGIN_KEY = "com.eldanor.activitytimeline.cloud.atlassian.connect";
    static final String SESSION_USER_KEY = "seraph_defaultauthenticator_user";
    static final String XSRF_COOKIE = "atlassian.xsrf.token";

    final int port;
    final Path home;
    final InMemoryUserDirectory users = new InMemoryUserDirectory();
    final ThreadLocalAuthenticationContext authentication = new ThreadLocalAuthenticationContext();
    final StandInLoginStore logins = new StandInLoginStore();
    final MapPluginSettingsFactory settings = new MapPluginSettingsFactory();
    final StandInPluginLicenseManager licenses = new StandInPluginLicenseManager();
    final StandInEventPublisher events = new StandInEventPublisher();
    final StandInSchedulerService scheduler = new StandInSchedulerService();
    final MapApplicationProperties applicationProperties = new MapApplicationProperties();
    final StandInPluginAccessor plugins = new StandInPluginAccessor();
    final InMemoryCustomFields customFields = new InMemoryCustomFields();
    final InMemoryProjects projects = new InMemoryProjects();
    final StandInClusterManager clusterManager;
    final StandInClusterMessagingService clusterMessaging;
    final List<Filter> beforeLoginFilters = new ArrayList<>();
    private final List<Object> components = new ArrayList<>();
    private Tomcat tomcat;
    private PluginDescriptor descriptor;
    private Plugin plugin;
    PluginRuntime runtime;

    public JiraHost(int port, Path home, String nodeId, List<String> clusterNodeIds) {
        this.port = port;
        this.home = home.toAbsolutePath();
        this.clusterManager = new StandInClusterManager(nodeId, clusterNodeIds);
        this.clusterMessaging = new StandInClusterMessagingService(nodeId);
    }

    public static void main(String[] args) throws Exception {
        String nodes = System.getProperty("jira.cluster.nodes", "");
        String nodeId = System.getProperty("jira.node.id");
        List<String> nodeIds = nodes.isBlank() || nodeId == null ? List.of() : Arrays.asList(nodes.split("\\s*,\\s*"));
        JiraHost host = new JiraHost(Integer.getInteger("jira.port", 2990),
                Path.of(System.getProperty("jira.home", "target/jira-home")), nodeId, nodeIds);
        host.start();
        Runtime.getRuntime().addShutdownHook(new Thread(host::stop));
        System.out.println("Jira stand-in is up at " + host.baseUrl() + " (jira.home " + host.home + ")");
        host.tomcat.getServer().await();
    }

    public String baseUrl() {
        return "http://localhost:" + port;
    }

    public void start() throws Exception {
        Files.createDirectories(home);
        seed();
        applicationProperties.setString("jira.baseurl", baseUrl());
        DefaultOfBizConnectionFactory.getInstance().setDatasourceInfo(new DatasourceInfo("defaultDS",
                new JdbcDatasourceInfo("jdbc:h2:file:" + home.resolve("database/jiradb"), "org.h2.Driver", "sa", "")));
        H2ActiveObjects activeObjects = new H2ActiveObjects("jdbc:h2:file:" + home.resolve("database/ao"));
        SalUserManager salUserManager = new SalUserManager(users, authentication);
        JiraHome jiraHome = new JiraHome() {
            @Override
            public String getHomePath() {
                return System.getProperty("jira.shared.home", home.toString());
            }

            @Override
            public String getLocalHomePath() {
                return home.toString();
            }
        };
        // The build version is a fixed value here, whereas Jira reports the version it actually
        // runs.
        BuildUtilsInfo buildUtilsInfo = () -> "10.3.0";
        // Jira's own services; the plugin only asks for a refresh, and there are none here to refresh.
        ServiceManager serviceManager = serviceName -> { };
        components.addAll(List.of(users, authentication, logins, settings, licenses, events, scheduler,
                applicationProperties, plugins, clusterManager, clusterMessaging, activeObjects, salUserManager,
                jiraHome, buildUtilsInfo, serviceManager, new VelocityTemplateRenderer(), customFields, projects));
        components.forEach(JiraHost::registerInComponentAccessor);

        descriptor = PluginDescriptor.read(getClass().getClassLoader().getResourceAsStream("atlassian-plugin.xml"));
        plugin = plugins.install(PLUGIN_KEY, descriptor.version);

        tomcat = new Tomcat();
        tomcat.setBaseDir(home.resolve("tomcat").toString());
        tomcat.getEngine().setName("Catalina");
        Connector connector = new Connector();
        connector.setPort(port);
        connector.setProperty("address", "127.0.0.1");
        tomcat.getService().addConnector(connector);
        tomcat.setConnector(connector);
        Context context = tomcat.addContext("", Files.createDirectories(home.resolve("docroot")).toString());
        HostWeb web = new HostWeb(this);
        addFilter(context, "host-request", web.requestFilter());
        addFilter(context, "plugin-before-login", web.beforeLoginFilters());
        addFilter(context, "host-login", web.loginFilter());
        Tomcat.addServlet(context, "login", web.loginServlet());
        context.addServletMappingDecoded("/login.jsp", "login");
        Tomcat.addServlet(context, "actions", web.actionServlet());
        context.addServletMappingDecoded("*.jspa", "actions");
        // Jira's own pages are not here: any other path is 404, after the filters had their turn
        Tomcat.addServlet(context, "not-found", new jakarta.servlet.http.HttpServlet() {
            @Override
            protected void service(jakarta.servlet.http.HttpServletRequest req, jakarta.servlet.http.HttpServletResponse resp) throws java.io.IOException {
                resp.sendError(jakarta.servlet.http.HttpServletResponse.SC_NOT_FOUND);
            }
        });
        context.addServletMappingDecoded("/", "not-found");
        Tomcat.addServlet(context, "web-items", web.webItemServlet());
        context.addServletMappingDecoded("/webitems", "web-items");
        tomcat.start();

        runtime = PluginRuntime.start(this, components, descriptor, context);
    }

    /** The plugin is disabled (its listeners hear it), then its Spring context closes, then Jira stops. */
    public void stop() {
        try {
            if (runtime != null) {
                events.publish(new PluginDisabledEvent(plugin));
                runtime.close();
                runtime = null;
            }
            scheduler.shutdown();
            if (tomcat != null) {
                tomcat.stop();
                tomcat.destroy();
                tomcat = null;
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Users, groups, a project with its screen scheme and a custom field with options, from seed.json. */
    private void seed() throws Exception {
        try (InputStream in = JiraHost.class.getResourceAsStream("/seed.json")) {
            JsonNode seed = new ObjectMapper().readTree(in);
            seed.get("groups").forEach(group -> users.addGroup(group.asText()));
            for (JsonNode user : seed.get("users")) {
                users.addUser(user.get("name").asText(), user.get("password").asText(), user.get("active").asBoolean());
                user.get("groups").forEach(group -> users.addMember(group.asText(), user.get("name").asText()));
            }
            seed.get("screenSchemes").forEach(scheme -> projects.addScheme(scheme.get("id").asLong(),
                    scheme.get("name").asText(), scheme.get("description").asText(), scheme.get("fieldScreenScheme").asLong()));
            seed.get("projects").forEach(project -> projects.addProject(project.get("id").asLong(),
                    project.get("key").asText(), project.get("screenScheme").asLong()));
            for (JsonNode field : seed.get("customFields")) {
                var config = customFields.addField(field.get("id").asLong()).getRelevantConfig(null);
                field.get("options").forEach(option -> customFields.createOption(config, null, 1L, option.asText()));
            }
        }
    }

    /** A stand-in is offered under each Atlassian type it implements, as Jira offers its components. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void registerInComponentAccessor(Object component) {
        for (Class<?> type : atlassianTypes(component.getClass(), new java.util.LinkedHashSet<>())) {
            ComponentAccessor.register((Class) type, component);
        }
    }

    static Set<Class<?>> atlassianTypes(Class<?> type, Set<Class<?>> found) {
        for (Class<?> candidate = type; candidate != null; candidate = candidate.getSuperclass()) {
            for (Class<?> implemented : candidate.getInterfaces()) {
                if (implemented.getName().startsWith("com.atlassian.") && found.add(implemented)) {
                    atlassianTypes(implemented, found);
                }
            }
        }
        return found;
    }

    private static void addFilter(Context context, String name, Filter filter) {
        FilterDef def = new FilterDef();
        def.setFilterName(name);
        def.setFilter(filter);
        context.addFilterDef(def);
        FilterMap map = new FilterMap();
        map.setFilterName(name);
        map.addURLPattern("/*");
        context.addFilterMap(map);
    }

    static String newXsrfToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    AnnotationConfigApplicationContext springContext() {
        return runtime.spring;
    }
}
