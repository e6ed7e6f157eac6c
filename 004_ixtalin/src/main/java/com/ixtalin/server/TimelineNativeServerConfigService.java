package com.ixtalin.server;

import com.ixtalin.utils.JsonUtils;

import java.io.File;
import java.io.IOException;

/**
 * The configuration the Jira plugin hands the service in jira_config.json, in the working
 * directory of the service.
 */
public class TimelineNativeServerConfigService {

    private static final String JIRA_CONFIG_FILE_NAME = "jira_config.json";
    private static final TimelineNativeServerConfigService INSTANCE = new TimelineNativeServerConfigService();

    private volatile NativeServerConfig config;

    public static TimelineNativeServerConfigService getInstance() {
        return INSTANCE;
    }

    /** Read once, at the first call; throws when the file is missing or not JSON. */
    public NativeServerConfig getConfig() {
        // volatile makes the parsed config visible to every thread; the check is not locked, so
        // concurrent first calls can each read the file, and the last one assigned wins.
        if (config == null) {
            try {
                // The relative name resolves against the working directory of the process.
                config = JsonUtils.DEFAULT_MAPPER.readValue(new File(JIRA_CONFIG_FILE_NAME), NativeServerConfig.class);
            } catch (IOException e) {
                // A failure is not cached, so the next call tries to read the file again.
                throw new IllegalStateException("Cannot read " + new File(JIRA_CONFIG_FILE_NAME).getAbsolutePath(), e);
            }
        }
        return config;
    }

    public static class NativeServerConfig {
        private String token;

        public String getToken() {
            return token;
        }

        public void setToken(String token) {
            this.token = token;
        }
    }
}
