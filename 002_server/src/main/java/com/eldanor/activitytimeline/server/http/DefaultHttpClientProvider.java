package com.eldanor.activitytimeline.server.http;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * One pooled HTTP client for the plugin's calls to its service; it takes the JVM's proxy and TLS
 * settings.
 */
public class DefaultHttpClientProvider {

    /**
     * Shared by every caller and built from the JVM's system properties. Closing it would shut
     * down the connection pool for everyone.
     */
    private static final CloseableHttpClient CLIENT = HttpClients.createSystem();

    public static CloseableHttpClient getClient() {
        return CLIENT;
    }
}
