/*
 * Captures Jira's database connection settings from an ofbiz DatasourceInfo in serializable form,
 * with the URI, username and password passed through EncodeUtils.encode. For a JDBC datasource the
 * values come straight from it. For a JNDI-only datasource they are read from JiraDS.properties in
 * the Jira shared home, with the ${jirahome} placeholder in the URL replaced by that path. success
 * records whether settings were obtained, and isSuccess also reports false for an H2 database.
 */
package com.eldanor.activitytimeline.server.dto;

import com.eldanor.activitytimeline.server.utils.EncodeUtils;
import com.eldanor.activitytimeline.server.utils.FilePathUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Properties;

import org.ofbiz.core.entity.config.DatasourceInfo;
import org.ofbiz.core.entity.config.JdbcDatasourceInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JiraDBConfig implements Serializable {
    private static final Logger log = LoggerFactory.getLogger(JiraDBConfig.class);

    private static final String H2_DB_DRIVER_CLASS = "org.h2.Driver";
    private static final String H2_DB_URL_PREFIX = "jdbc:h2:";
    /**
     * Replaced in the file's url property by the shared home path, e.g. file:${jirahome}/db with
     * home /var/jira becomes file:/var/jira/db.
     */
    private static final String JIRA_HOME_PLACEHOLDER = "${jirahome}";
    private static final String JNDI_PROPERTIES_CONFIG_PATH = "JiraDS.properties";

    private static final long serialVersionUID = -1697219619L;
    /**
     * Uri, username and password hold encoded text once built from a datasource; callers decode
     * them with EncodeUtils.decode before use, as isSuccess does for uri.
     */
    private String uri;
    private String driverClassName;
    private String username;
    private String password;
    /**
     * Set only on the JDBC path; it stays null for a JNDI datasource.
     */
    private String isolationLevel;
    private boolean success;
    private String dbName;

    /**
     * Leaves every field null or false, so isSuccess returns false until setters fill the object.
     */
    public JiraDBConfig() {
    }

    @SuppressWarnings("deprecation")
    public JiraDBConfig(DatasourceInfo datasourceInfo) {
        // Read before the branch; on the JNDI path its value is not used.
        JdbcDatasourceInfo jdbcDataSource = datasourceInfo.getJdbcDatasource();
        // The properties file is used only when a JNDI datasource exists and no JDBC one does; in
        // every other case the JDBC branch reads jdbcDataSource, which must then be non-null.
        if (datasourceInfo.getJndiDatasource() != null && datasourceInfo.getJdbcDatasource() == null) {
            // JNDI datasource: connection settings are read from a properties file in Jira shared home
            String jiraHome = FilePathUtils.getJiraSharedHomePath();
            log.debug("Jira prop file: " + jiraHome + File.separator + JNDI_PROPERTIES_CONFIG_PATH);
            final Properties prop = readPropertiesFile(jiraHome + File.separator + JNDI_PROPERTIES_CONFIG_PATH);
            if (prop != null) {
                // The file must define url; the placeholder is replaced before encoding, so the
                // stored URI holds the real path.
                this.uri = EncodeUtils.encode(prop.getProperty("url").replace(JIRA_HOME_PLACEHOLDER, jiraHome));
                this.driverClassName = prop.getProperty("driver-class");
                this.username = EncodeUtils.encode(prop.getProperty("username"));
                this.password = EncodeUtils.encode(prop.getProperty("password"));
                this.dbName = datasourceInfo.getName();
                success = true;
            } else {
                // readPropertiesFile returns null only when the file cannot be opened; the
                // connection fields then stay null and success stays false.
                log.error("ActivityTimeline Initialization Error: " + "Jira prop file was not found.");
                success = false;
            }
        } else {
            this.uri = EncodeUtils.encode(jdbcDataSource.getUri());
            this.driverClassName = jdbcDataSource.getDriverClassName();
            this.password = EncodeUtils.encode(jdbcDataSource.getPassword());
            this.username = EncodeUtils.encode(jdbcDataSource.getUsername());
            this.isolationLevel = jdbcDataSource.getIsolationLevel();
            this.dbName = datasourceInfo.getName();
            success = true;
        }
    }

    public String getDbName() {
        return dbName;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    /**
     * Combines the stored flag with a check on the decoded URI, because uri holds the encoded
     * form; e.g. driver org.h2.Driver with URI jdbc:h2:file:/x yields false, while a null uri
     * skips the check and returns success unchanged.
     */
    public boolean isSuccess() {
        // an H2 database is never reported as a successful configuration
        if (H2_DB_DRIVER_CLASS.equals(driverClassName) && this.uri != null
                && EncodeUtils.decode(this.uri).startsWith(H2_DB_URL_PREFIX)) {
            return false;
        }
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getUri() {
        return this.uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getDriverClassName() {
        return this.driverClassName;
    }

    public void setDriverClassName(String driverClassName) {
        this.driverClassName = driverClassName;
    }

    public String getUsername() {
        return this.username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return this.password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getIsolationLevel() {
        return isolationLevel;
    }

    public void setIsolationLevel(String isolationLevel) {
        this.isolationLevel = isolationLevel;
    }

    /**
     * Returns null only when the file cannot be opened; if loading fails partway, the partly
     * filled Properties is still returned. Errors are printed to standard error, not logged.
     */
    private static Properties readPropertiesFile(String fileName) {
        FileInputStream fis = null;
        Properties prop = null;
        try {
            fis = new FileInputStream(fileName);
            prop = new Properties();
            prop.load(fis);
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            // Closed in finally so that the stream is released whether or not load succeeded.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return prop;
    }
}
