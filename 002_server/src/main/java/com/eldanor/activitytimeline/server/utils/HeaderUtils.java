package com.eldanor.activitytimeline.server.utils;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;

import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.Optional;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpRequest;

/**
 * Header utilities.
 */
public class HeaderUtils {


    public static final String DEFAULT_JSESSION_COOKIE_NAME = "JSESSIONID";
    private static final String COOKIE = "cookie";
    private static final String COOKIE_SEPARATOR = ";";

    /**
     * Retrieve cookie by Cookie ID from HttpUrlConnection request.
     * @param sessionCookieIdName cookie ID
     * @param conn HttpUrlConnection
     * @return cookie value
     */
    public static String getCookieValueFromHttpConnection(String sessionCookieIdName, HttpURLConnection conn) {
        if (CollectionUtils.isNotEmpty(conn.getRequestProperties().get(COOKIE))) {
            // Only the first "cookie" property value is split. The whole "name=value" pair is
            // returned, not just the value.
            return Arrays.stream((conn.getRequestProperties().get(COOKIE).get(0)).split(COOKIE_SEPARATOR))
                    .filter(header -> header.trim().startsWith(sessionCookieIdName+"="))
                    .findFirst()
                    .orElse(null);
        }
        return null;
    }

    /**
     * Retrieve cookie by Cookie ID from org.apache.http.HttpRequest request.
     * @param sessionCookieIdName cookie ID
     * @param request HttpRequest
     * @return cookie value
     */
    public static String getCookieValueFromRequest(String sessionCookieIdName, HttpRequest request) {
        if (request.getFirstHeader(COOKIE) != null ) {
            // Returns the whole "name=value" pair after splitting only the first cookie header.
            return Arrays.stream(request.getFirstHeader(COOKIE).getValue().split(COOKIE_SEPARATOR))
                    .filter(header -> header.trim().startsWith(sessionCookieIdName+"="))
                    .findFirst()
                    .orElse(null);
        }
        return null;
    }

    /**
     * Retrieve cookie from request by cookie ID.
     * @param cookieId cookie ID
     * @param request HttpServletRequest
     * @return optional wrapped cookie value
     */
    public static Optional<String> getCookieValueFromRequest(String cookieId, HttpServletRequest request) {
        // getCookies may return null when there are no cookies, and this check covers that as well
        // as the empty case.
        if (ArrayUtils.isNotEmpty(request.getCookies())) {
            return Arrays.stream(request.getCookies())
                    .filter(cookie -> cookie.getName().equals(cookieId))
                    .map(Cookie::getValue)
                    .findFirst();
        }
        return Optional.empty();
    }

    /**
     * Retrieve cookie ID from request.
     * If nothing is retrieved, use default value.
     * @param request HttpServletRequest
     * @return cookie ID.
     */
    public static String getSessionCookieName(HttpServletRequest request) {
        String cookieNameFromRequest = request.getServletContext().getSessionCookieConfig().getName();
        // An empty configured name falls back to JSESSIONID.
        if (StringUtils.isNotEmpty(cookieNameFromRequest)) {
            return cookieNameFromRequest;
        }
        return DEFAULT_JSESSION_COOKIE_NAME;
    }

    /**
     * Clean name from any non-word symbols.
     * @param name initial name
     * @return cleaned name
     */
    public static String safeName(String name) {
        if (name == null) {
            return null;
        }
        // Keeps only ASCII letters, digits and underscore. For example "a-b.c" becomes "abc".
        return name.replaceAll("[^A-Za-z0-9_]", "");
    }

}
