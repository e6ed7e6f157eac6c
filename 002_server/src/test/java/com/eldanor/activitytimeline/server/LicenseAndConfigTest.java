package com.eldanor.activitytimeline.server;

import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.LicenseType;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.eldanor.activitytimeline.server.dto.License;
import com.eldanor.activitytimeline.server.dto.TimelineProperties;

import io.atlassian.fugue.Option;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.*;

class LicenseAndConfigTest {

    @TempDir
    Path home;

    private StandIns jira;

    @BeforeEach
    void setUp() throws Exception {
        jira = new StandIns(home);
    }

    private static PluginLicense license(boolean evaluation, String sen, ZonedDateTime expiry, ZonedDateTime maintenanceExpiry) {
        return new PluginLicense() {
            public boolean isValid() {
                return true;
            }

            public boolean isEvaluation() {
                return evaluation;
            }

            public Option<LicenseError> getError() {
                return Option.none();
            }

            public LicenseType getLicenseType() {
                return LicenseType.COMMERCIAL;
            }

            public Option<Integer> getEdition() {
                return Option.some(50);
            }

            public ZonedDateTime getCreationZonedDate() {
                return ZonedDateTime.now().minusDays(10);
            }

            public Optional<ZonedDateTime> getExpiryZonedDate() {
                return Optional.ofNullable(expiry);
            }

            public Optional<ZonedDateTime> getMaintenanceExpiryZonedDate() {
                return Optional.ofNullable(maintenanceExpiry);
            }

            public Option<String> getSupportEntitlementNumber() {
                return Option.option(sen);
            }
        };
    }

    @Test
    void withoutALicenceNothingIsValid() {
        License license = jira.licenseManager.getLicense();
        assertFalse(license.isValidLicenseKey());
        assertFalse(license.isExpireSoonLicenseKey());
        assertTrue(com.eldanor.activitytimeline.server.manager.LicenseManager.getPaymentLink(license).contains("/addon/new/"));
    }

    @Test
    void aCommercialLicenceIsValidAndWarnsBeforeItsEnd() {
        jira.licenses.setLicense(license(false, "SEN-1", ZonedDateTime.now().plusDays(3), ZonedDateTime.now().minusDays(1)), 5);
        License license = jira.licenseManager.getLicense();
        assertTrue(license.isValidLicenseKey());
        assertTrue(license.isExpireSoonLicenseKey());
        assertTrue(license.isMaintenanceExpiredLicenseKey());
        assertEquals(5, license.getUserCount());
    }

    @Test
    void aBlockedSenIsNeverValid() {
        jira.licenses.setLicense(license(false, "SEN-27375890", null, null), null);
        assertFalse(jira.licenseManager.getLicense().isValidLicenseKey());
    }

    @Test
    void evaluationsAreCountedBySenUpToTheAllowedNumber() {
        for (int i = 1; i <= 6; i++) {
            jira.licenses.setLicense(license(true, "SEN-E" + i, ZonedDateTime.now().plusDays(30), null), null);
            assertTrue(jira.licenseManager.getLicense().isValidLicenseKey(), "evaluation " + i);
        }
        jira.licenses.setLicense(license(true, "SEN-E7", ZonedDateTime.now().plusDays(30), null), null);
        License seventh = jira.licenseManager.getLicense();
        assertFalse(seventh.isValidLicenseKey());
        assertTrue(seventh.isSavedMaintenanceExpired());

        jira.config.enabledExtendedEvaluation();
        assertEquals(12, jira.licenseManager.getNumberOfAllowedEvaluations());
        assertTrue(jira.licenseManager.getLicense().isValidLicenseKey());
    }

    @Test
    void logWorkModePrefersItsOwnKeyOverTheLegacyOne() {
        assertEquals("AT_AND_JIRA_LOG_WORK", jira.config.getAtLogWorkActionMode());
        jira.settings.createGlobalSettings().put(
                com.eldanor.activitytimeline.server.configuration.ConfigConstants.getGlobalConfig("activitytimeline_at_log_work_action_enabled"), "false");
        assertEquals("JIRA_LOG_WORK", jira.config.getAtLogWorkActionMode());
        assertFalse(jira.config.isAtLogWorkActionEnabled());
        jira.config.updateAtLogWorkAction(" at_log_work ");
        assertEquals("AT_LOG_WORK", jira.config.getAtLogWorkActionMode());
        assertTrue(jira.config.isAtLogWorkActionEnabled());
        jira.config.updateAtLogWorkAction("");
        assertEquals("AT_AND_JIRA_LOG_WORK", jira.config.getAtLogWorkActionMode());
        assertThrows(IllegalArgumentException.class, () -> jira.config.updateAtLogWorkAction("SOMETIMES"));
    }

    @Test
    void urlPropertySourcePicksTheJiraUrl() {
        TimelineProperties properties = new TimelineProperties();
        properties.setJiraPublicUrl("https://jira.example.com");
        properties.setJiraServerUrl("https://node1.internal:8443/jira");
        properties.setJiraContextPath("/jira");
        assertEquals(Optional.empty(), jira.config.getJiraUrlValueFromPropertySource(properties));
        jira.config.updateJiraUrlPropertySource("EXTERNAL");
        assertEquals(Optional.of("https://jira.example.com"), jira.config.getJiraUrlValueFromPropertySource(properties));
        jira.config.updateJiraUrlPropertySource("INTERNAL");
        assertEquals(Optional.of("https://node1.internal:8443/jira"), jira.config.getJiraUrlValueFromPropertySource(properties));
        jira.config.updateJiraUrlPropertySource("LOCAL");
        assertEquals(Optional.of("https://localhost:8443/jira"), jira.config.getJiraUrlValueFromPropertySource(properties));
        assertThrows(IllegalArgumentException.class, () -> jira.config.updateJiraUrlPropertySource("NOWHERE"));
    }

    @Test
    void nodeUrlsComeFromAtPropertiesAsNodeIdAtUrl() throws Exception {
        jira.atProperties("at.jira.node1.url=n1@http://10.0.0.1:8080\nat.jira.node3.url=n2@http://10.0.0.2:8080\n");
        assertEquals(Optional.of("http://10.0.0.2:8080"), jira.config.getConfiguredNodeUrl("n2"));
        assertEquals(Optional.empty(), jira.config.getConfiguredNodeUrl("n9"));
    }

    @Test
    void sessionCookieNameIsCleanedAndDefaultRemovesIt() {
        jira.config.updateJiraSessionCookieName("MY-SESSION.id");
        assertEquals("MYSESSIONid", jira.config.getConfiguredSessionCookieName());
        jira.config.updateJiraSessionCookieName("DEFAULT");
        assertNull(jira.config.getConfiguredSessionCookieName());
    }
}
