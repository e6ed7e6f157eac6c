/*
 * createGlobalSettings always returns one shared settings object, and putting null removes the
 * key.
 */
package standin.atlassian;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for SAL's plugin settings: the global settings are one map, kept for the JVM's life.
 */
public class MapPluginSettingsFactory implements PluginSettingsFactory {

    private final Map<String, Object> values = new ConcurrentHashMap<>();

    private final PluginSettings globalSettings = new PluginSettings() {
        @Override
        public Object get(String key) {
            return values.get(key);
        }

        @Override
        public Object put(String key, Object value) {
            return value == null ? values.remove(key) : values.put(key, value);
        }

        @Override
        public Object remove(String key) {
            return values.remove(key);
        }
    };

    @Override
    public PluginSettings createGlobalSettings() {
        return globalSettings;
    }
}
