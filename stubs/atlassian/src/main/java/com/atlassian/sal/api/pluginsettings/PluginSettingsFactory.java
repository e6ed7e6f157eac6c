package com.atlassian.sal.api.pluginsettings;

/** Stand-in for Atlassian's PluginSettingsFactory (Atlassian's artifacts are not served). */
public interface PluginSettingsFactory {
    PluginSettings createGlobalSettings();
}
