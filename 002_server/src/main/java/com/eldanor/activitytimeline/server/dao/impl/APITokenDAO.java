/*
 * Stores and checks API tokens through Active Objects. createToken saves a hash of the plain token
 * together with a lowercased username, a creation time, a key and an expiry. checkToken hashes a
 * candidate, finds the row by that hash through getToken, and accepts the row only if its username
 * matches case-insensitively and TokensEncryption confirms the candidate. deleteExpiredTokens
 * purges rows past their expiry.
 */
package com.eldanor.activitytimeline.server.dao.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.eldanor.activitytimeline.server.dao.APIToken;
import com.eldanor.activitytimeline.server.filters.TokensEncryption;

import java.sql.Timestamp;
import java.util.Date;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class APITokenDAO {
    private static final Logger log = LoggerFactory.getLogger(APITokenDAO.class);

    @ComponentImport
    private final ActiveObjects ao;

    @Autowired
    public APITokenDAO(ActiveObjects ao) {
        this.ao = ao;
        log.debug("TokenManager initialized with AO " + ao);
    }

    /**
     * Matches the stored column as-is, so callers must pass an already hashed token; returns null
     * when nothing matches, and at most one row because of limit(1).
     */
    public APIToken getToken(String token) {
        final APIToken[] tokens = ao.executeInTransaction(
                () -> ao.find(APIToken.class, Query.select().where("TOKEN = ?", token).limit(1)));

        if (tokens.length > 0)
            return tokens[0];

        return null;
    }

    public int deleteExpiredTokens() {
        // Deletes directly in SQL using the current time as a Timestamp, and returns the number of
        // rows removed.
        return this.ao.deleteWithSQL(APIToken.class, "EXPIRATION_DATE < ?", new Timestamp(new Date().getTime()));
    }

    public APIToken createToken(String username, String plainToken, Date expirationDate) {
        return ao.executeInTransaction(() -> {
            final APIToken token = ao.create(APIToken.class, new DBParam[]{});
            // Lowercased on write, and checkToken compares with equalsIgnoreCase, so any casing of
            // the name matches; username must not be null.
            token.setUsername(username.toLowerCase());
            token.setToken(TokensEncryption.hashToken(plainToken));
            token.setCreated(new Date());
            token.setKey(TokensEncryption.generateKeyForToken(username));
            token.setExpirationDate(expirationDate);
            token.save();
            return token;
        });
    }

    public APIToken checkToken(String username, String tokenCandidate) {
        log.trace("Going to search token for user: {}", username);
        APIToken token = getToken(TokensEncryption.hashToken(tokenCandidate));
        log.trace("Token for user {}, token {}", username, token != null ? "present for " + token.getUsername() : "not found");
        // Yields null when no row has the candidate's hash, when the row belongs to a different
        // user, or when the hash check fails.
        return token != null && token.getUsername().equalsIgnoreCase(username)
                               && TokensEncryption.checkToken(tokenCandidate, token.getToken()) ? token : null;
    }
}
