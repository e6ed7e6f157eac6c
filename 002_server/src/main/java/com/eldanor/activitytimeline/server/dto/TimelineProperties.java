/*
 * Carries application settings for the service: Jira home, URLs and context path, Tomcat and
 * control ports, database config, clustering flag, version, token and connection-pool limits. It
 * is a serializable bean whose setters store values as given, with no checks. clone makes a
 * shallow copy through Object.clone, so the copy shares referenced objects such as the
 * JiraDBConfig. cloneWithoutSecureData builds on clone to return a copy with the database config
 * removed, while the original keeps it.
 */
package com.eldanor.activitytimeline.server.dto;

import java.io.Serializable;

public class TimelineProperties implements Serializable, Cloneable {

	/**
	 * An explicit serial version stops Java serialization from computing its own, which would
	 * change whenever the class changes.
	 */
	private static final long serialVersionUID = -1637209619L;
	/** Application properties **/
	private String jiraHome;
	private Integer portForTomcat;
	private Integer portForTomcatControlServer;
	private String jiraPublicUrl;
	private String jiraServerUrl;
	private String jiraContextPath;
	private String configuredJiraConnectionUrl;
	private JiraDBConfig jiraDBConfig;
	private boolean isClustered;
	private String appVersion;
	private String token;

	/**
	 * These boxed Integers, like the two port fields, stay null until set, unlike the primitive
	 * isClustered, which starts as false.
	 */
	private Integer connectionsMax;
	private Integer connectionsMinIdle;
	private Integer connectionsMaxIdle;


	public Integer getConnectionsMax() {
		return connectionsMax;
	}

	public void setConnectionsMax(Integer connectionsMax) {
		this.connectionsMax = connectionsMax;
	}

	public Integer getConnectionsMinIdle() {
		return connectionsMinIdle;
	}

	public void setConnectionsMinIdle(Integer connectionsMinIdle) {
		this.connectionsMinIdle = connectionsMinIdle;
	}

	public Integer getConnectionsMaxIdle() {
		return connectionsMaxIdle;
	}

	public void setConnectionsMaxIdle(Integer connectionsMaxIdle) {
		this.connectionsMaxIdle = connectionsMaxIdle;
	}

	public String getToken() {
		return this.token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getConfiguredJiraConnectionUrl() {
		return configuredJiraConnectionUrl;
	}

	public void setConfiguredJiraConnectionUrl(String configuredJiraConnectionUrl) {
		this.configuredJiraConnectionUrl = configuredJiraConnectionUrl;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public boolean isClustered() {
		return isClustered;
	}

	public void setClustered(boolean clustered) {
		isClustered = clustered;
	}

	public String getJiraServerUrl() {

		return jiraServerUrl;
	}

	public void setJiraServerUrl(String jiraServerUrl) {
		this.jiraServerUrl = jiraServerUrl;
	}

	public Integer getPortForTomcat() {
		return portForTomcat;
	}

	public void setPortForTomcat(Integer portForTomcat) {
		this.portForTomcat = portForTomcat;
	}

	/**
	 * Takes a primitive int that is autoboxed into the Integer field, so this setter can never
	 * store null.
	 */
	public void setPortForTomcatControl(int portForTomcatControlServer) {
		this.portForTomcatControlServer = portForTomcatControlServer;
	}

	public Integer getPortForTomcatControlServer() {
		return portForTomcatControlServer;
	}

	public JiraDBConfig getJiraDBConfig() {
		return jiraDBConfig;
	}

	public void setJiraDBConfig(JiraDBConfig jiraDBConfig) {
		this.jiraDBConfig = jiraDBConfig;
	}

	public String getJiraHome() {
		return jiraHome;
	}

	public void setJiraHome(String jiraHome) {
		this.jiraHome = jiraHome;
	}

	public String getJiraContextPath() {
		return jiraContextPath;
	}

	public void setJiraContextPath(String jiraContextPath) {
		this.jiraContextPath = jiraContextPath;
	}

	public String getJiraPublicUrl() {
		return jiraPublicUrl;
	}

	public void setJiraPublicUrl(String jiraPublicUrl) {
		this.jiraPublicUrl = jiraPublicUrl;
	}

	/**
	 * Only the clone loses jiraDBConfig; setting null on the copy leaves the original's reference
	 * in place.
	 */
	public TimelineProperties cloneWithoutSecureData() {
		TimelineProperties clonedInstance = clone();
		clonedInstance.setJiraDBConfig(null);
		return clonedInstance;
	}

	/**
	 * super.clone cannot throw here because the class implements Cloneable, so the catch turns an
	 * impossible case into an AssertionError.
	 */
	@Override
	public TimelineProperties clone() {
		try {
			return (TimelineProperties) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError();
		}
	}
}
