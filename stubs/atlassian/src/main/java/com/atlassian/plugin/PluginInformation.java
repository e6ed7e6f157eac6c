package com.atlassian.plugin;

/** Stand-in for Atlassian's PluginInformation (Atlassian's artifacts are not served). */
public class PluginInformation {
    private final String version;

    public PluginInformation(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }
}
