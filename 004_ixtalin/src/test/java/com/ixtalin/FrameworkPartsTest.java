/*
 * Checks framework wiring and helpers from end to end. A Micronaut context injects two supplied
 * singletons into the beans that need them, the two Hibernate dialects map SQL types to their
 * column names, and a request gains a header whose decoded JSON holds the token and an expiry.
 * Each test builds its own objects, and only the last one touches the file system.
 */
package com.ixtalin;

import com.ixtalin.hibernate.ActivityTimelineMySQL8Dialect;
import com.ixtalin.hibernate.ActivityTimelineOracleDialect;
import com.ixtalin.ical.ExportCalendarService;
import com.ixtalin.ical.ICALBuilderService;
import com.ixtalin.utils.EncodeUtils;
import com.ixtalin.utils.JsonUtils;
import com.ixtalin.utils.SecurityTokenUtils;

import io.micronaut.context.ApplicationContext;

import org.apache.http.client.methods.HttpGet;
import org.hibernate.dialect.Dialect;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Types;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class FrameworkPartsTest {

    @Test
    void micronautInjectsThroughTheGeneratedDefinitions() {
        PropService propService = new PropService();
        ICALBuilderService icalBuilder = new ICALBuilderService();
        // Try-with-resources closes the context after the checks. Supplying these exact objects as
        // singletons lets assertSame prove that injection used them and not fresh instances.
        try (ApplicationContext context = ApplicationContext.builder().singletons(propService, icalBuilder).start()) {
            assertSame(propService, context.getBean(PersonAuthority.class).getPropService());
            assertSame(icalBuilder, context.getBean(ExportCalendarService.class).getIcalBuilder());
        }
    }

    @Test
    void mySqlDialectMapsStringsBySizeAndRegistersItsFunctions() {
        Dialect dialect = new ActivityTimelineMySQL8Dialect();
        // A length of 255 still maps to varchar(255) while 256 switches to text, which pins that
        // boundary; 65536 reaches longtext.
        assertEquals("varchar(255)", dialect.getTypeName(Types.VARCHAR, 255, 0, 0));
        assertEquals("text", dialect.getTypeName(Types.VARCHAR, 256, 0, 0));
        assertEquals("longtext", dialect.getTypeName(Types.VARCHAR, 65536, 0, 0));
        assertTrue(dialect.getFunctions().keySet().containsAll(java.util.List.of("match_against", "match_against_boolean", "group_concat")));
    }

    @Test
    void oracleDialectUsesClobAndFloat() {
        Dialect dialect = new ActivityTimelineOracleDialect();
        // A long string, here 5000 characters, is expected as clob, and a DOUBLE column as float.
        assertEquals("clob", dialect.getTypeName(Types.VARCHAR, 5000, 0, 0));
        assertEquals("float", dialect.getTypeName(Types.DOUBLE));
    }

    @Test
    void secureGuidHeaderCarriesTheTokenFromJiraConfig() throws Exception {
        Path config = Path.of("jira_config.json");
        // Writes the config file into the working directory, where the header's secret is expected
        // to come from.
        Files.writeString(config, "{\"token\":\"secret-1\",\"jiraServerUrl\":\"http://localhost:2990\"}");
        try {
            HttpGet request = new HttpGet("http://localhost/");
            // Taken before the call to give the expiry a lower bound. With before at 1000 ms and 5
            // minutes, the expiry must lie between 301000 and the current time plus 300000.
            long before = System.currentTimeMillis();
            SecurityTokenUtils.addSecureGuidHeaderToTheRequest(request, 5);
            Map<?, ?> token = JsonUtils.readValue(EncodeUtils.decode(request.getFirstHeader("x-at-secure-guid").getValue()), Map.class);
            assertEquals("secret-1", token.get("secret"));
            long expiry = ((Number) token.get("expiryTimestamp")).longValue();
            assertTrue(expiry >= before + 5 * 60000 && expiry <= System.currentTimeMillis() + 5 * 60000);
        } finally {
            // Runs even when an assertion fails, so no config file is left behind for later tests.
            Files.deleteIfExists(config);
        }
    }
}
