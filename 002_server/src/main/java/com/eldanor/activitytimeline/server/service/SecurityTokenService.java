/*
 * Decides whether an HTTP request carries a valid security token. The token is read from the
 * x-at-secure-guid header, decoded by EncodeUtils and parsed from JSON into Token. It passes only
 * when its secret equals the token in the timeline configuration and its expiry is not earlier
 * than the time taken at the start of the check. In dev mode every request passes.
 */
package com.eldanor.activitytimeline.server.service;

import com.eldanor.activitytimeline.server.dto.TimelineProperties;
import com.eldanor.activitytimeline.server.environment.Environment;
import com.eldanor.activitytimeline.server.utils.ATJsonUtils;
import com.eldanor.activitytimeline.server.utils.EncodeUtils;

import jakarta.servlet.http.HttpServletRequest;

import java.time.Instant;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class SecurityTokenService {

    private static final Logger LOGGER = LoggerFactory.getLogger(SecurityTokenService.class);
    public static final String AT_SEC_TOKEN_HEADER_NAME = "x-at-sec-token";
    private static final String X_SECURE_GUID = "x-at-secure-guid";

    private final ATConfigService atConfigService;

    public SecurityTokenService(ATConfigService atConfigService) {
        this.atConfigService = atConfigService;
    }

    public boolean validateSecurityToken(HttpServletRequest request) {
        if (Environment.isDevMode()) {
            return true;
        }

        // The time is taken before parsing, in epoch milliseconds to match expiryTimestamp: with
        // expiry 1000, now 1000 passes because of >=, and now 1001 fails.
        long currentTimestamp = Instant.now().toEpochMilli();
        String rawToken = request.getHeader(X_SECURE_GUID);
        if (StringUtils.isEmpty(rawToken)) {
            LOGGER.warn("Cannot validate token, secure guid header missed");
            return false;
        }
        final Token token = parseToken(rawToken);
        TimelineProperties timelineConfig = atConfigService.getTimelineConfig();
        String secret = timelineConfig.getToken();
        // Rejecting an empty token secret here means an empty token can never match an empty
        // configured token. It also leaves token.secret non-null for the equals call below, so a
        // null configured token simply yields false.
        if(StringUtils.isEmpty(token.secret)) {
            LOGGER.warn("Cannot validate token, secret is empty");
            return false;
        }


        return token.secret.equals(secret)
                && token.expiryTimestamp >= currentTimestamp;
    }

    private static Token parseToken(String token) {
        String tokenJson = EncodeUtils.decode(token);
        return ATJsonUtils.readValue(tokenJson, Token.class);
    }

    /**
     * The no-arg constructor and setters let the JSON reader populate the secret and expiry.
     */
    public static class Token {

        private String secret;
        /**
         * Epoch milliseconds, compared against Instant.now().toEpochMilli().
         */
        private long expiryTimestamp;

        public Token() {
        }

        public Token(String secret, long expiryTimestamp) {
            this.secret = secret;
            this.expiryTimestamp = expiryTimestamp;
        }

        public String getSecret() {
            return secret;
        }

        public void setSecret(String secret) {
            this.secret = secret;
        }

        public long getExpiryTimestamp() {
            return expiryTimestamp;
        }

        public void setExpiryTimestamp(long expiryTimestamp) {
            this.expiryTimestamp = expiryTimestamp;
        }
    }
}
