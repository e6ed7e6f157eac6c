/*
 * Active Objects entity for one API token row, indexed by username and by token so lookups on
 * either column avoid a full scan; APITokenDAO writes a hashed value into token.
 */
package com.eldanor.activitytimeline.server.dao;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.schema.Index;
import net.java.ao.schema.Indexes;

@Indexes(value = {@Index(name = "username", methodNames = "getUsername"),
                  @Index(name = "token", methodNames = "getToken")})
public interface APIToken extends Entity {
    void setUsername(String username);

    String getUsername();

    void setToken(String token);

    String getToken();

    void setCreated(Date created);

    Date getCreated();

    void setKey(String key);

    String getKey();

    // APITokenDAO.deleteExpiredTokens removes rows whose expiration date is before the current
    // time.
    void setExpirationDate(Date expirationDate);

    Date getExpirationDate();
}
