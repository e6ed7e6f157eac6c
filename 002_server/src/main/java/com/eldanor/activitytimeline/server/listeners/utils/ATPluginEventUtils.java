/*
 * Tells whether a plugin event concerns this app by comparing the event's plugin key with one
 * fixed key.
 */
package com.eldanor.activitytimeline.server.listeners.utils;

import com.atlassian.plugin.event.events.PluginEvent;

public class ATPluginEventUtils {

    public static boolean isAT(PluginEvent pluginEvent) {
        return "com.eldanor.activitytimeline.cloud.atlassian.connect".equals(pluginEvent.getPlugin().getKey());
    }
}
