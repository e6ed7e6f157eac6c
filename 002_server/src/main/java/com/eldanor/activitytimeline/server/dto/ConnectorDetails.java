/*
 * Mutable bean holding a port, a scheme and a protocol, each a String that starts null; the port
 * is text, not a number, and nothing here checks its form.
 */
package com.eldanor.activitytimeline.server.dto;

/**
 * One HTTP connector of the server Jira runs in.
 */
public class ConnectorDetails {
    private String port;
    private String scheme;
    private String protocol;

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getScheme() {
        return scheme;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }
}
