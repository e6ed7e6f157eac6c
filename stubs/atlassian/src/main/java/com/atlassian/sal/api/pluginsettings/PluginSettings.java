package com.atlassian.sal.api.pluginsettings;

/** Stand-in for Atlassian's PluginSettings (Atlassian's artifacts are not served). */
public interface PluginSettings {
    Object get(String key);

    Object put(String key, Object value);

    Object remove(String key);
}
