package com.eldanor.activitytimeline.server.utils;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;

import java.util.Arrays;

/**
 * XSRF utils
 */
public class XsrfTokenUtils {

    /**
     * Get xsrf token from cookies.
     *
     * @param request HttpServlet request.
     * @return Xsrf token from cookies.
     */
    public static String getTokenFromCookie(HttpServletRequest request) {
        if (request.getCookies() == null) {
            return null;
        }
        // When cookies share a name, the first one wins.
        return Arrays.stream(request.getCookies())
                .filter(cookie -> cookie.getName().equals("atlassian.xsrf.token"))
                .findFirst()
                .map(Cookie::getValue)
                .orElse(null);
    }

    /**
     * Check if token from request is equals to token from cookies.
     * If so return true, false if no.
     * @param request HttpServlet request
     * @return true if token from is equals.
     */
    public static boolean xsrfTokenValid(HttpServletRequest request) {
        String userToken = getTokenFromCookie(request);
        String tokenFromRequest = request.getParameter("atl_token");
        // Fails when either token is missing. A null parameter never equals a non-null cookie.
        return userToken != null && userToken.equals(tokenFromRequest);
    }
}
