package com.atlassian.plugin.event;

/** Stand-in for Atlassian's PluginEventListener (Atlassian's artifacts are not served). */
@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface PluginEventListener {
}
