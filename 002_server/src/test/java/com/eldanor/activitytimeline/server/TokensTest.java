package com.eldanor.activitytimeline.server;

import com.eldanor.activitytimeline.server.dao.APIToken;
import com.eldanor.activitytimeline.server.dto.TimelineProperties;
import com.eldanor.activitytimeline.server.filters.TokenFilter;
import com.eldanor.activitytimeline.server.service.APITokenService;
import com.eldanor.activitytimeline.server.service.ATJiraSessionManager;
import com.eldanor.activitytimeline.server.service.ATUserManager;
import com.eldanor.activitytimeline.server.service.SecurityTokenService;
import com.ixtalin.utils.EncodeUtils;

import jakarta.servlet.FilterChain;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.ArgumentCaptor;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Base64;
import java.util.Date;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

class TokensTest {

    @TempDir
    Path home;

    private StandIns jira;
    private APITokenService tokenService;

    @BeforeEach
    void setUp() throws Exception {
        jira = new StandIns(home);
        jira.users.addUser("Amy", "pw", true);
        jira.users.addUser("Idle", "pw", false);
        tokenService = new APITokenService(jira.tokens);
    }

    private String tokenFor(String user) {
        jira.authentication.setLoggedInUser(jira.users.getUserByName(user));
        return tokenService.createTokenForCurrentUser();
    }

    @Test
    void tokensAreStoredHashedAndCheckedForTheirOwner() {
        String token = tokenFor("Amy");
        APIToken stored = jira.tokens.checkToken("AMY", token);
        assertNotNull(stored);
        assertEquals("amy", stored.getUsername());
        assertNotEquals(token, stored.getToken());
        assertTrue(stored.getExpirationDate().after(new Date()));
        assertNull(jira.tokens.checkToken("idle", token));
        assertNull(jira.tokens.checkToken("amy", token + "x"));
        assertTrue(tokenService.isValid("amy", "amy:" + token));
    }

    @Test
    void expiredTokensAreDeletedAndTokensWithoutExpiryKept() {
        jira.tokens.createToken("amy", "old", new Date(System.currentTimeMillis() - 60000));
        jira.tokens.createToken("amy", "forever", null);
        String fresh = tokenFor("Amy");
        assertEquals(1, tokenService.deleteExpiredTokens());
        assertNull(jira.tokens.checkToken("amy", "old"));
        assertNotNull(jira.tokens.checkToken("amy", "forever"));
        assertNotNull(jira.tokens.checkToken("amy", fresh));
    }

    private HttpServletRequest serviceRequest(String authorization, String uri) {
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getHeader("request-origin")).thenReturn("activitytimeline");
        when(request.getHeader("Authorization")).thenReturn(authorization);
        when(request.getRequestURI()).thenReturn(uri);
        when(request.getContextPath()).thenReturn("");
        when(request.getMethod()).thenReturn("POST");
        when(request.getSession(anyBoolean())).thenReturn(mock(HttpSession.class));
        return request;
    }

    private static String basic(String value) {
        return "Basic " + Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }

    private TokenFilter filter() {
        return new TokenFilter(jira.tokens, jira.logins, new ATUserManager(), new ATJiraSessionManager());
    }

    @Test
    void aLoggedInRequestGoesOnWithoutItsAuthorizationHeader() throws Exception {
        String token = tokenFor("Amy");
        HttpServletRequest request = serviceRequest(basic("amy:" + token), "/rest/api/2/myself");
        FilterChain chain = mock(FilterChain.class);
        filter().doFilter(request, mock(HttpServletResponse.class), chain);
        ArgumentCaptor<HttpServletRequest> passed = ArgumentCaptor.forClass(HttpServletRequest.class);
        verify(chain).doFilter(passed.capture(), any());
        assertNull(passed.getValue().getHeader("Authorization"));
    }

    @Test
    void otherOrMissingHeadersPassThroughAnonymously() throws Exception {
        for (String header : new String[]{"Bearer x", null}) {
            HttpServletRequest request = serviceRequest(header, "/rest/auth/1/session");
            FilterChain chain = mock(FilterChain.class);
            filter().doFilter(request, mock(HttpServletResponse.class), chain);
            verify(chain).doFilter(same(request), any());
            assertNull(jira.authentication.getLoggedInUser(), String.valueOf(header));
        }
    }

    private HttpServletRequest guidRequest(String secret, long expiry) {
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getHeader("x-at-secure-guid")).thenReturn(
                EncodeUtils.encode("{\"secret\":\"" + secret + "\",\"expiryTimestamp\":" + expiry + "}"));
        return request;
    }

    @Test
    void secureGuidIsValidOnlyWithTheSecretAndBeforeItsExpiry() {
        TimelineProperties properties = new TimelineProperties();
        properties.setToken("s3cret");
        jira.settings.createGlobalSettings().put(
                com.eldanor.activitytimeline.server.configuration.ConfigConstants.getGlobalConfig("timeline_config"),
                com.eldanor.activitytimeline.server.utils.ATJsonUtils.writeAsString(properties));
        SecurityTokenService service = new SecurityTokenService(jira.config);
        long later = Instant.now().plusSeconds(60).toEpochMilli();
        assertTrue(service.validateSecurityToken(guidRequest("s3cret", later)));
        assertFalse(service.validateSecurityToken(guidRequest("s3cret", Instant.now().minusSeconds(1).toEpochMilli())));
        assertFalse(service.validateSecurityToken(guidRequest("other", later)));
        assertFalse(service.validateSecurityToken(guidRequest("", later)));
        assertFalse(service.validateSecurityToken(mock(HttpServletRequest.class)));
    }
}
