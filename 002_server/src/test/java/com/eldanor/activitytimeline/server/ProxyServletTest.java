package com.eldanor.activitytimeline.server;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.eldanor.activitytimeline.server.dto.TimelineAccessDetails;
import com.eldanor.activitytimeline.server.servlet.ProxyServlet;
import com.sun.net.httpserver.HttpServer;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import standin.atlassian.MapApplicationProperties;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

class ProxyServletTest {

    @TempDir
    Path home;

    @Test
    void serverLoginUnderAContextPathSendsTheUsername() throws Exception {
        StandIns jira = new StandIns(home);
        ComponentAccessor.register(ApplicationProperties.class, new MapApplicationProperties());
        jira.authentication.setLoggedInUser(jira.users.addUser("amy", "pw", true));
        AtomicReference<String> received = new AtomicReference<>();
        HttpServer service = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        service.createContext("/", exchange -> {
            received.set(exchange.getRequestURI().toString());
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        service.start();
        TimelineAccessDetails details = TimelineAccessDetails.getInstance();
        String url = details.getActivityTimelineUrl();
        try {
            details.setActivityTimelineUrl("http://127.0.0.1:" + service.getAddress().getPort());
            details.setMasterNode(true);
            String uri = "/jira/plugins/servlet/activitytimelineproxy/login/serverLogin";
            HttpServletRequest request = mock(HttpServletRequest.class, RETURNS_DEEP_STUBS);
            when(request.getContextPath()).thenReturn("/jira");
            when(request.getRequestURI()).thenReturn(uri);
            when(request.getRequestURL()).thenReturn(new StringBuffer("http://jira.example.com" + uri));
            new ProxyServlet(jira.config, jira.clusterManager).doGet(request, mock(HttpServletResponse.class, RETURNS_DEEP_STUBS));
            assertEquals(uri + "?username=amy", received.get());
        } finally {
            details.setMasterNode(false);
            details.setActivityTimelineUrl(url);
            service.stop(0);
        }
    }
}
