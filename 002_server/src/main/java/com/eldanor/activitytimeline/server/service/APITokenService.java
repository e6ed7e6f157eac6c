package com.eldanor.activitytimeline.server.service;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.eldanor.activitytimeline.server.configuration.ATProperties;
import com.eldanor.activitytimeline.server.dao.impl.APITokenDAO;
import com.eldanor.activitytimeline.server.filters.TokensEncryption;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class APITokenService {
    /*Default token validity in days when no expiration is configured.*/
    private static final int ONE_DAY = 1;

    /*The cookie expires half an hour earlier than the tokens so that it
    gets deleted before the tokens in DB.*/
    public static final double HALF_AN_HOUR = 0.5;
    public static final int SECONDS_IN_HOUR = 3600;
    public static final int HOURS_IN_DAY = 24;

    private final APITokenDAO apiTokenDAO;

    @Autowired
    public APITokenService(APITokenDAO apiTokenDAO) {
        this.apiTokenDAO = apiTokenDAO;
    }

    /**
     * Deletes expired tokens
     *
     * @return number of affected rows
     */
    public int deleteExpiredTokens() {
        return this.apiTokenDAO.deleteExpiredTokens();
    }

    /**
     * Prepare a token and store it in cookies
     * @param response HttpResponse
     * @param remoteUser remote user string (compressed user info)
     */
    public void setATSecureTokenInCookie(HttpServletResponse response, String remoteUser) {
        // The cookie value is "remoteUser:token", which isValid later strips back to the bare
        // token by removing the "username:" prefix.
        Cookie cookie = new Cookie("x-at-sec-token", remoteUser + ":" + createTokenForCurrentUser());
        // Cookie lifetime is set half an hour shorter than the token's stored validity, so the
        // browser drops the cookie before the DB row expires.
        cookie.setMaxAge(getTokenCookieExpirationInSeconds());
        cookie.setPath("/");
        response.addCookie(cookie);
    }

    /**
     * Generates token and stores it in db
     *
     * @return the plain generated token
     */
    public String createTokenForCurrentUser() {
        // Requires a logged-in user; with no authenticated user getUsername would be called on
        // null.
        final ApplicationUser loggedInUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        String plainToken = TokensEncryption.generateToken();
        // Only the plain token is returned to the caller; what the DAO persists and how it is
        // encoded is up to APITokenDAO.
        apiTokenDAO.createToken(loggedInUser.getUsername(), plainToken, getTokenValidityPeriod());

        return plainToken;
    }

    /**
     * method to check the token against the data in DB
     *
     * @param username token owner
     * @param token token, optionally prefixed with "username:"
     * @return boolean
     */
    public boolean isValid(String username, String token) {
        // Any colon triggers removal of every "username:" occurrence; a token with a colon but a
        // different prefix is checked as is.
        return token.contains(":")
                ? apiTokenDAO.checkToken(username, token.replace(username + ":", "")) != null
                : apiTokenDAO.checkToken(username, token) != null;
    }

    /**
     * Returns time to live for token cookie.
     * The value is read from at.properties: "at.token_cookie_expiration_in_hours" property.
     * If not set, returns 23.5 hours in seconds by default.
     * Cookie expires 0.5 hours sooner than tokens in DB expire.
     *
     * @return number of seconds to live for token cookie
     */
    public int getTokenCookieExpirationInSeconds() {
        String configuredCookieExpirationInHours = ATProperties.getProperty("at.token_cookie_expiration_in_hours");
        if (StringUtils.isNotEmpty(configuredCookieExpirationInHours)) {
            // Example: a configured 12 gives (12 - 0.5) * 3600 = 41400 seconds. A non-numeric
            // value throws NumberFormatException.
            return (int) ((Integer.parseInt(configuredCookieExpirationInHours) - HALF_AN_HOUR) * SECONDS_IN_HOUR);
        }
        // Default is 24 * 3600 - 1800 = 84600 seconds, matching the one-day token default less
        // half an hour.
        return HOURS_IN_DAY * SECONDS_IN_HOUR - (int) (HALF_AN_HOUR * SECONDS_IN_HOUR);
    }

    private Date getTokenValidityPeriod() {
        String configuredExpirationInHours = ATProperties.getProperty("at.token_expiration_in_hours");
        if (StringUtils.isNotEmpty(configuredExpirationInHours)) {
            // The configured hours are added to the current time; a non-numeric value throws
            // NumberFormatException.
            return DateUtils.addHours(new Date(), Integer.parseInt(configuredExpirationInHours));
        }
        // With no configured hours the token is valid for one calendar day from now.
        return integerToDate(ONE_DAY);
    }

    private Date integerToDate(Integer expirationDays) {
        if (expirationDays == null) {
            return null;
        }
        // Values outside 1..10000 days yield null rather than a date.
        if (expirationDays < 1 || expirationDays > 10000) {
            return null;
        }

        Calendar result = new GregorianCalendar();
        // Adds calendar days in the default time zone, so a DST change can make the span differ
        // from 24-hour multiples.
        result.add(Calendar.DATE, expirationDays);
        return result.getTime();
    }
}
