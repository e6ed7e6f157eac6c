package com.eldanor.activitytimeline.server.utils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Redirect logic utils
 */
public class RedirectUtils {

    /**
     * Send redirect to login page and write it to response
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @throws IOException if response cannot be send
     */
    public static void redirectToLogin(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.sendRedirect(request.getContextPath() + "/login.jsp");
    }

    /**
     * Send redirect to login page and write it to response
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @param targetUrl URL where to redirect after successful authentication
     * @throws IOException if response cannot be send
     */
    public static void redirectToLogin(HttpServletRequest request, HttpServletResponse response, String targetUrl) throws IOException {
        // targetUrl is appended exactly as given, so any encoding must be done by the caller.
        response.sendRedirect(request.getContextPath() + "/login.jsp?os_destination=" + targetUrl);
    }

    /**
     * Send redirect to the required path and write it to response
     * @param path URL path
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @throws IOException if response cannot be send
     */
    public static void redirectToPage(String path, HttpServletRequest request, HttpServletResponse response) throws IOException {
        // path is appended to the context path, so it should start with "/".
        response.sendRedirect(request.getContextPath() + path);
    }
}
