package org.ofbiz.core.entity.config;

/** Stand-in for Atlassian's DatasourceInfo (Atlassian's artifacts are not served). */
public class DatasourceInfo {
    private final String name;
    private final JdbcDatasourceInfo jdbcDatasource;

    public DatasourceInfo(String name, JdbcDatasourceInfo jdbcDatasource) {
        this.name = name;
        this.jdbcDatasource = jdbcDatasource;
    }

    public String getName() {
        return name;
    }

    public JdbcDatasourceInfo getJdbcDatasource() {
        return jdbcDatasource;
    }

    /** Jira here always uses a JDBC datasource, never a JNDI one. */
    public Object getJndiDatasource() {
        return null;
    }
}
