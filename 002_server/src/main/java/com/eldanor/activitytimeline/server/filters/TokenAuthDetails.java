/*
 * Immutable pair of a username and a password read from a Basic header, with a test for both being
 * present.
 */
package com.eldanor.activitytimeline.server.filters;

import org.apache.commons.lang3.StringUtils;

/**
 * The username and API token of a Basic header.
 */
public class TokenAuthDetails {
    private String username;
    private String password;

    public TokenAuthDetails(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    /**
     * True only when both are non-null and non-empty; whitespace counts, so ("u", " ") gives true.
     */
    public boolean notEmpty() {
        return StringUtils.isNotEmpty(username) && StringUtils.isNotEmpty(password);
    }
}
