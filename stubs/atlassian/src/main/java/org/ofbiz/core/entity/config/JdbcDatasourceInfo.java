package org.ofbiz.core.entity.config;

/** Stand-in for Atlassian's JdbcDatasourceInfo (Atlassian's artifacts are not served). */
public class JdbcDatasourceInfo {
    private final String uri;
    private final String driverClassName;
    private final String username;
    private final String password;

    public JdbcDatasourceInfo(String uri, String driverClassName, String username, String password) {
        this.uri = uri;
        this.driverClassName = driverClassName;
        this.username = username;
        this.password = password;
    }

    public String getUri() {
        return uri;
    }

    public String getDriverClassName() {
        return driverClassName;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Always null here; Jira's class gives the isolation level configured for the datasource, if
     * any.
     */
    public String getIsolationLevel() {
        return null;
    }
}
