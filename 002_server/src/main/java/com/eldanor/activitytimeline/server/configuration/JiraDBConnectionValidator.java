/*
 * Tries one JDBC connection with the given Jira database settings and reports the outcome only
 * through the log; it returns nothing and swallows driver and SQL failures.
 */
package com.eldanor.activitytimeline.server.configuration;

import com.eldanor.activitytimeline.server.dto.JiraDBConfig;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JiraDBConnectionValidator {

    private static final Logger LOG = LoggerFactory.getLogger(JiraDBConnectionValidator.class);

    public static void checkConnection(JiraDBConfig jiraDBConfig) {
        try {
            Class.forName(jiraDBConfig.getDriverClassName());

            Connection con = DriverManager.getConnection(
                jiraDBConfig.getUri(),
                jiraDBConfig.getUsername(),
                jiraDBConfig.getPassword()
            );

            // Waits up to 5 seconds for the driver to confirm the connection works.
            boolean isValid = con.isValid(5);
            if (isValid) {
                LOG.info("Connection to jira DB is valid, proceed with AT installation");
            } else {
                LOG.info("Connection to jira DB is not valid");
            }

            con.close();
        } catch (ClassNotFoundException | SQLException e) {
            // Errors end here as an info line, so callers cannot tell success from failure.
            LOG.info("An error occurred during connection creation with JIRA db, AT will user embedded DB");
        }
    }
}
