package com.atlassian.plugin.event.events;

import com.atlassian.plugin.Plugin;

/** Stand-in for Atlassian's PluginDisabledEvent (Atlassian's artifacts are not served). */
public class PluginDisabledEvent extends PluginEvent {
    public PluginDisabledEvent(Plugin plugin) {
        super(plugin);
    }
}
