/*
 * Plugins are kept by key, and any installed plugin counts as enabled, because nothing here can
 * disable one.
 */
package standin.atlassian;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginInformation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Jira's plugin accessor: the plugins the host has installed, each enabled.
 */
public class StandInPluginAccessor implements PluginAccessor {

    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();

    public Plugin install(String key, String version) {
        PluginInformation information = new PluginInformation(version);
        Plugin plugin = new Plugin() {
            @Override
            public String getKey() {
                return key;
            }

            @Override
            public PluginInformation getPluginInformation() {
                return information;
            }
        };
        plugins.put(key, plugin);
        return plugin;
    }

    @Override
    public Plugin getPlugin(String key) {
        return plugins.get(key);
    }

    @Override
    public boolean isPluginEnabled(String key) {
        return plugins.containsKey(key);
    }
}
