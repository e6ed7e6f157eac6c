package com.atlassian.plugin.event.events;

import com.atlassian.plugin.Plugin;

/** Stand-in for Atlassian's PluginEvent (Atlassian's artifacts are not served). */
public class PluginEvent {
    private final Plugin plugin;

    public PluginEvent(Plugin plugin) {
        this.plugin = plugin;
    }

    public Plugin getPlugin() {
        return plugin;
    }
}
