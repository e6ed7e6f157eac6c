package com.eldanor.activitytimeline.server.utils;

/**
 * Utility functions for URL manipulation.
 */
public class UrlUtils {

    /**
     * Compare service base URL from request with service base URL from ATL configurations ignoring ending slashes.
     * For instance, http://localhost:8080 and http://localhost:8080/ are equals after removing ending slashes
     *
     * @return true if URLs are equals (e.g. after removing trailing slashes), false otherwise
     */
    public static boolean compareUrlsIgnoringTrailingSlash(String url1, String url2) {
        if (url1 == null && url2 == null) {
            return true;
        }

        if (url1 == null || url2 == null) {
            return false;
        }

        // Only one trailing slash is removed, so "a//" and "a" are still different.
        String normalizedBaseUrl = url1.endsWith("/") ? url1.substring(0, url1.length() - 1) : url1;
        String normalizedConfiguredBaseUrl = url2.endsWith("/") ? url2.substring(0, url2.length() - 1) : url2;
        return normalizedBaseUrl.equals(normalizedConfiguredBaseUrl);
    }
}
