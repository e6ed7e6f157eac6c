package standin.jirahost;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletContext;
import jakarta.ws.rs.Path;

import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import org.glassfish.hk2.utilities.binding.AbstractBinder;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;

/**
 * The running plugin: its Spring context, as Jira creates it for the plugin, and the modules of its
 * descriptor mounted in the host.
 */
final class PluginRuntime {

    final AnnotationConfigApplicationContext spring;
    private final PluginDescriptor descriptor;

    private PluginRuntime(AnnotationConfigApplicationContext spring, PluginDescriptor descriptor) {
        this.spring = spring;
        this.descriptor = descriptor;
    }

    static PluginRuntime start(JiraHost host, List<Object> components, PluginDescriptor descriptor,
                               org.apache.catalina.Context context) throws Exception {
        AnnotationConfigApplicationContext spring = new AnnotationConfigApplicationContext();
        ConfigurableListableBeanFactory beans = spring.getBeanFactory();
        for (int i = 0; i < components.size(); i++) {
            beans.registerSingleton("jira-component-" + i, components.get(i));
        }
        spring.scan("com.eldanor.activitytimeline.server");
        spring.refresh();
        PluginRuntime runtime = new PluginRuntime(spring, descriptor);

        for (PluginDescriptor.Servlet servlet : descriptor.servlets) {
            org.apache.catalina.startup.Tomcat.addServlet(context, servlet.key(),
                    (jakarta.servlet.Servlet) runtime.instance(servlet.className()));
            context.addServletMappingDecoded("/plugins/servlet" + servlet.urlPattern(), servlet.key());
        }
        // Only before-login filters are mounted: filters the descriptor places at Atlassian's
        // other locations, such as after-encoding or before-dispatch, are read but never run.
        descriptor.filters.stream()
                .filter(filter -> "before-login".equals(filter.location()))
                .sorted(Comparator.comparingInt(PluginDescriptor.ServletFilter::weight))
                .forEach(filter -> {
                    Filter instance = (Filter) runtime.instance(filter.className());
                    try {
                        instance.init(filterConfig(filter.key(), context.getServletContext()));
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                    host.beforeLoginFilters.add(instance);
                });
        for (PluginDescriptor.Rest rest : descriptor.rests) {
            String name = "rest-" + rest.key();
            org.apache.catalina.startup.Tomcat.addServlet(context, name, new ServletContainer(runtime.restResources(rest)));
            context.addServletMappingDecoded("/rest" + rest.path() + "/" + rest.version() + "/*", name);
        }
        return runtime;
    }

    /** The plugin's bean of that class, or a new one wired from the plugin's beans, as Jira makes module classes. */
    Object instance(String className) {
        try {
            Class<?> type = Class.forName(className, true, getClass().getClassLoader());
            String[] names = spring.getBeanNamesForType(type);
            return names.length == 1 ? spring.getBean(names[0]) : spring.getAutowireCapableBeanFactory().createBean(type);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("The plugin has no class " + className, e);
        }
    }

    /** A new instance wired from the plugin's beans, as Jira makes a web action or a condition. */
    Object newInstance(String className) {
        try {
            return spring.getAutowireCapableBeanFactory().createBean(Class.forName(className, true, getClass().getClassLoader()));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("The plugin has no class " + className, e);
        }
    }

    <T> T bean(Class<T> type) {
        return spring.getBean(type);
    }

    PluginDescriptor.Action action(String alias) {
        return descriptor.actions.stream().filter(action -> action.alias().equals(alias)).findFirst().orElse(null);
    }

    List<PluginDescriptor.WebItem> webItems() {
        return descriptor.webItems;
    }

    private ResourceConfig restResources(PluginDescriptor.Rest rest) {
        ResourceConfig config = new ResourceConfig();
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new AnnotationTypeFilter(Path.class));
        for (String pkg : rest.packages()) {
            scanner.findCandidateComponents(pkg).forEach(candidate -> config.register(instance(candidate.getBeanClassName())));
        }
        Map<String, Object> pluginBeans = spring.getBeansWithAnnotation(org.springframework.stereotype.Component.class);
        config.register(new AbstractBinder() {
            @Override
            @SuppressWarnings({"unchecked", "rawtypes"})
            protected void configure() {
                pluginBeans.values().forEach(bean -> bind(bean).to((Class) bean.getClass()));
            }
        });
        config.register(JacksonFeature.class);
        return config;
    }

    void close() {
        spring.close();
    }

    private static FilterConfig filterConfig(String name, ServletContext servletContext) {
        return new FilterConfig() {
            @Override
            public String getFilterName() {
                return name;
            }

            @Override
            public ServletContext getServletContext() {
                return servletContext;
            }

            @Override
            public String getInitParameter(String parameter) {
                // Every init parameter is null in this stub, while Jira passes the init-param
                // values declared in the filter's module.
                return null;
            }

            @Override
            public Enumeration<String> getInitParameterNames() {
                return Collections.emptyEnumeration();
            }
        };
    }
}
