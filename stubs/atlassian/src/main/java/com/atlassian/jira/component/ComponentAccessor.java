/*
 * Components come from a static map that register fills, keyed by exact class. The real
 * ComponentAccessor has no register method and looks components up in Jira's container.
 */
package com.atlassian.jira.component;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.service.ServiceManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.user.util.UserUtil;
import com.atlassian.plugin.PluginAccessor;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for Atlassian's ComponentAccessor (Atlassian's artifacts are not served). */
public class ComponentAccessor {
    private static final Map<Class<?>, Object> COMPONENTS = new ConcurrentHashMap<>();

    /** The host registers each component it offers under its type. */
    public static <T> void register(Class<T> type, T component) {
        COMPONENTS.put(type, component);
    }

    public static <T> T getComponent(Class<T> type) {
        return type.cast(COMPONENTS.get(type));
    }

    public static <T> T getComponentOfType(Class<T> type) {
        return getComponent(type);
    }

    public static ApplicationProperties getApplicationProperties() {
        return getComponent(ApplicationProperties.class);
    }

    public static JiraAuthenticationContext getJiraAuthenticationContext() {
        return getComponent(JiraAuthenticationContext.class);
    }

    public static UserManager getUserManager() {
        return getComponent(UserManager.class);
    }

    public static UserUtil getUserUtil() {
        return getComponent(UserUtil.class);
    }

    public static GroupManager getGroupManager() {
        return getComponent(GroupManager.class);
    }

    public static PluginAccessor getPluginAccessor() {
        return getComponent(PluginAccessor.class);
    }

    public static ServiceManager getServiceManager() {
        return getComponent(ServiceManager.class);
    }
}
