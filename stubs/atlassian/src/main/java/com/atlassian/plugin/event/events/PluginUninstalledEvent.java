package com.atlassian.plugin.event.events;

import com.atlassian.plugin.Plugin;

/** Stand-in for Atlassian's PluginUninstalledEvent (Atlassian's artifacts are not served). */
public class PluginUninstalledEvent extends PluginEvent {
    public PluginUninstalledEvent(Plugin plugin) {
        super(plugin);
    }
}
