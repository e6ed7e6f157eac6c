package com.eldanor.activitytimeline.server;

import com.eldanor.activitytimeline.server.configuration.ConfigConstants;
import com.eldanor.activitytimeline.server.service.ATProcessService;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

class ProcessServiceTest {

    @TempDir
    Path home;

    @Test
    void everyStopReachesTheControlPortWhateverThePoolHolds() throws Exception {
        StandIns jira = new StandIns(home);
        AtomicInteger stops = new AtomicInteger();
        HttpServer control = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        control.createContext("/stop-activitytimeline", exchange -> {
            stops.incrementAndGet();
            exchange.sendResponseHeaders(404, 7);
            exchange.getResponseBody().write("stopped".getBytes());
            exchange.close();
        });
        control.start();
        try {
            jira.settings.createGlobalSettings().put(ConfigConstants.getGlobalConfig("timeline_config"),
                    "{\"portForTomcatControlServer\":" + control.getAddress().getPort() + "}");
            ATProcessService processes = new ATProcessService(null, jira.settings, jira.clusterManager, jira.config, jira.events);
            for (int i = 0; i < 11; i++) {
                processes.stopPreviousActivityTimelineTomcatInstance();
            }
            assertEquals(11, stops.get());
        } finally {
            control.stop(0);
        }
    }
}
