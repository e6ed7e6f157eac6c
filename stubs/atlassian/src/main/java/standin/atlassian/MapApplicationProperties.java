/*
 * Unset keys give null from getString and false from getOption.
 */
package standin.atlassian;

import com.atlassian.jira.config.properties.ApplicationProperties;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Jira's application properties, kept in a map.
 */
public class MapApplicationProperties implements ApplicationProperties {

    private final Map<String, String> values = new ConcurrentHashMap<>();

    public void setString(String key, String value) {
        values.put(key, value);
    }

    @Override
    public String getString(String key) {
        return values.get(key);
    }

    @Override
    public boolean getOption(String key) {
        return Boolean.parseBoolean(values.get(key));
    }
}
