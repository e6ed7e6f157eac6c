/*
 * Serializable bean that collects the outcome of Jira connection checks. For each candidate URL
 * (public, server, local and the one from the wrapper config) it keeps the URL, whether a
 * connection was made, and an error message. It also keeps the configured URLs plus an overall
 * flag and message. It holds no logic: whatever runs the checks fills it through setters, and
 * readers use the getters.
 */
package com.eldanor.activitytimeline.server.dto;

import java.io.Serializable;

public class JiraConnectionDetails implements Serializable {
    /**
     * Overall result, false until a caller sets it; it is never derived from the per-URL flags
     * below, so callers must keep the two consistent themselves.
     */
    private boolean connectionEstablished = false;
    /**
     * Configured URLs are separate from the URL fields that carry per-URL results below; setting
     * one never changes the other.
     */
    private String configuredServerUrl;
    private String configuredBaseUrl;
    private String configuredUrlFromWrapperConfig;
    /**
     * Overall error text, null by default, unlike the per-URL messages, which start with
     * placeholder text.
     */
    private String errorMessage;
    private String publicUrl;
    /**
     * Each per-URL message starts as "Unknown", so a check that never ran still shows text rather
     * than null to whoever reads it.
     */
    private String publicUrlConnectionErrorMessage = "Unknown";
    /**
     * Each per-URL flag starts false and turns true only when a caller passes true to its setter.
     */
    private boolean publicUrlConnectionEstablished = false;
    private String serverUrl;
    private String serverUrlConnectionErrorMessage = "Unknown";
    private boolean serverUrlConnectionEstablished = false;
    private String localUrl;
    private String localUrlConnectionErrorMessage = "Unknown";
    private boolean localUrlConnectionEstablished = false;
    private String urlFromWrapperConfig;
    /**
     * Starts as "Not configured" rather than "Unknown", which is what readers see when no wrapper
     * URL was set or tested.
     */
    private String urlFromWrapperConfigConnectionErrorMessage = "Not configured";
    private boolean urlFromWrapperConfigConnectionEstablished = false;

    /**
     * The configured wrapper URL and the tested wrapper URL are two independent fields; callers
     * must set both if both should be shown.
     */
    public String getConfiguredUrlFromWrapperConfig() {
        return configuredUrlFromWrapperConfig;
    }

    public void setConfiguredUrlFromWrapperConfig(String configuredUrlFromWrapperConfig) {
        this.configuredUrlFromWrapperConfig = configuredUrlFromWrapperConfig;
    }

    public String getUrlFromWrapperConfig() {
        return urlFromWrapperConfig;
    }

    public void setUrlFromWrapperConfig(String urlFromWrapperConfig) {
        this.urlFromWrapperConfig = urlFromWrapperConfig;
    }

    public String getUrlFromWrapperConfigConnectionErrorMessage() {
        return urlFromWrapperConfigConnectionErrorMessage;
    }

    /**
     * Overwrites the "Not configured" default; passing null leaves the message null rather than
     * restoring the default.
     */
    public void setUrlFromWrapperConfigConnectionErrorMessage(String urlFromWrapperConfigConnectionErrorMessage) {
        this.urlFromWrapperConfigConnectionErrorMessage = urlFromWrapperConfigConnectionErrorMessage;
    }

    public boolean isUrlFromWrapperConfigConnectionEstablished() {
        return urlFromWrapperConfigConnectionEstablished;
    }

    public void setUrlFromWrapperConfigConnectionEstablished(boolean urlFromWrapperConfigConnectionEstablished) {
        this.urlFromWrapperConfigConnectionEstablished = urlFromWrapperConfigConnectionEstablished;
    }

    /**
     * Each of these flags reports only what a setter stored; nothing here attempts a connection.
     */
    public boolean isPublicUrlConnectionEstablished() {
        return publicUrlConnectionEstablished;
    }

    public void setPublicUrlConnectionEstablished(boolean publicUrlConnectionEstablished) {
        this.publicUrlConnectionEstablished = publicUrlConnectionEstablished;
    }

    public boolean isServerUrlConnectionEstablished() {
        return serverUrlConnectionEstablished;
    }

    public void setServerUrlConnectionEstablished(boolean serverUrlConnectionEstablished) {
        this.serverUrlConnectionEstablished = serverUrlConnectionEstablished;
    }

    public boolean isLocalUrlConnectionEstablished() {
        return localUrlConnectionEstablished;
    }

    public void setLocalUrlConnectionEstablished(boolean localUrlConnectionEstablished) {
        this.localUrlConnectionEstablished = localUrlConnectionEstablished;
    }

    public String getPublicUrl() {
        return publicUrl;
    }

    public void setPublicUrl(String publicUrl) {
        this.publicUrl = publicUrl;
    }

    public String getPublicUrlConnectionErrorMessage() {
        return publicUrlConnectionErrorMessage;
    }

    public void setPublicUrlConnectionErrorMessage(String publicUrlConnectionErrorMessage) {
        this.publicUrlConnectionErrorMessage = publicUrlConnectionErrorMessage;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getServerUrlConnectionErrorMessage() {
        return serverUrlConnectionErrorMessage;
    }

    public void setServerUrlConnectionErrorMessage(String serverUrlConnectionErrorMessage) {
        this.serverUrlConnectionErrorMessage = serverUrlConnectionErrorMessage;
    }

    public String getLocalUrl() {
        return localUrl;
    }

    public void setLocalUrl(String localUrl) {
        this.localUrl = localUrl;
    }

    public String getLocalUrlConnectionErrorMessage() {
        return localUrlConnectionErrorMessage;
    }

    public void setLocalUrlConnectionErrorMessage(String localUrlConnectionErrorMessage) {
        this.localUrlConnectionErrorMessage = localUrlConnectionErrorMessage;
    }

    public String getConfiguredServerUrl() {
        return configuredServerUrl;
    }

    public void setConfiguredServerUrl(String configuredServerUrl) {
        this.configuredServerUrl = configuredServerUrl;
    }

    /**
     * Returns only the stored overall flag; callers that need per-URL detail must read the
     * individual flags and messages.
     */
    public boolean isConnectionEstablished() {
        return connectionEstablished;
    }

    public void setConnectionEstablished(boolean connectionEstablished) {
        this.connectionEstablished = connectionEstablished;
    }

    public String getConfiguredBaseUrl() {
        return configuredBaseUrl;
    }

    public void setConfiguredBaseUrl(String configuredBaseUrl) {
        this.configuredBaseUrl = configuredBaseUrl;
    }

    /**
     * Null unless a caller set it, so readers should guard against a missing overall message even
     * when the connection failed.
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
