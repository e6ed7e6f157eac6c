package com.atlassian.plugin;

/** Stand-in for Atlassian's Plugin (Atlassian's artifacts are not served). */
public interface Plugin {
    String getKey();

    PluginInformation getPluginInformation();
}
