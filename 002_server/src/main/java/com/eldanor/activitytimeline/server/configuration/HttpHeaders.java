/*
 * Names HTTP headers the code treats specially: Transfer-Encoding in an ignore set, Set-Cookie
 * alongside an AT-Set-Cookie variant, and the X- prefix.
 */
package com.eldanor.activitytimeline.server.configuration;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class HttpHeaders {
    public static final Set<String> HEADERS_NAMES_TO_IGNORE = new HashSet<>(Arrays.asList("Transfer-Encoding"));
    public static final String HEADER_SET_COOKIE = "Set-Cookie";
    public static final String HEADER_AT_SET_COOKIE = "AT-Set-Cookie";
    public static final String HEADER_PREFIX_X = "X-";

    private HttpHeaders() {
        // hidden constructor
    }
}
