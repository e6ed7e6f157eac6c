package com.eldanor.activitytimeline.server.service;

import com.atlassian.jira.component.ComponentAccessor;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Looks at the other apps installed in Jira.
 */
@Component
public class ATPluginService {

    /** Keys of third-party single sign-on apps that take over Jira's login. */
    static final List<String> SSO_PLUGIN_KEYS = List.of(
            "com.miniorange.sso.saml.jira-sso",
            "com.resolution.atlassian.jira.plugin.samlsso");

    public boolean isThirdPartySsoPluginInstalled() {
        // Only enabled apps count; an app that is installed but disabled gives false.
        return SSO_PLUGIN_KEYS.stream().anyMatch(ComponentAccessor.getPluginAccessor()::isPluginEnabled);
    }
}
