package com.atlassian.plugin;

/** Stand-in for Atlassian's PluginAccessor (Atlassian's artifacts are not served). */
public interface PluginAccessor {
    Plugin getPlugin(String key);

    boolean isPluginEnabled(String key);
}
