/*
 * Attaches a short-lived token header to an outgoing Apache HttpClient request. The configured
 * server token and an expiry in epoch milliseconds go into a Token. JsonUtils turns the Token into
 * JSON, EncodeUtils obscures it, and the request carries the result as x-at-secure-guid.
 */
package com.ixtalin.utils;

import com.ixtalin.server.TimelineNativeServerConfigService;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.apache.http.client.methods.HttpRequestBase;

/**
 *  Secure token utils
 */
public class SecurityTokenUtils {
    private static final String X_SECURE_GUID = "x-at-secure-guid";

    public static void addSecureGuidHeaderToTheRequest(HttpRequestBase requestBase, int validityInMinutes) {
        Token token = new Token();
        token.setSecret(TimelineNativeServerConfigService.getInstance().getConfig().getToken());
        // For example, a validityInMinutes of 5 sets the expiry 300000 ms after now.
        token.setExpiryTimestamp(Instant.now().plus(validityInMinutes, ChronoUnit.MINUTES).toEpochMilli());

        requestBase.addHeader(X_SECURE_GUID, EncodeUtils.encode(JsonUtils.writeAsString(token)));
    }

    /**
     * Jackson serializes this through its public getters as {"secret":...,"expiryTimestamp":...}.
     */
    private static class Token {

        private String secret;
        private long expiryTimestamp;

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
