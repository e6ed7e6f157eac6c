/*
 * Lists the cluster-aware events that are not yet processed as JSON, sorted by id, and places no
 * access restriction on callers.
 */
package com.eldanor.activitytimeline.server.servlet;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.eldanor.activitytimeline.server.service.cluster.events.ATClusterAwareEventService;
import com.eldanor.activitytimeline.server.service.cluster.events.dto.InternalClusterAwareEvent;
import com.eldanor.activitytimeline.server.utils.ATJsonUtils;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Comparator;

import org.springframework.beans.factory.annotation.Autowired;

@UnrestrictedAccess
public class ClusterEventsDetailsServlet extends HttpServlet {

    private final ATClusterAwareEventService atClusterAwareEventService;

    @Autowired
    public ClusterEventsDetailsServlet(ATClusterAwareEventService atClusterAwareEventService) {
        this.atClusterAwareEventService = atClusterAwareEventService;
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Sorting by id gives a fixed ascending order; for example, ids 7, 3, 5 are written as 3,
        // 5, 7. The sorted stream itself, not a collected list, is handed to
        // ATJsonUtils.writeAsString.
        String pendingEvents = ATJsonUtils.writeAsString(
                atClusterAwareEventService.getByProcessed(false).stream()
                        .sorted(Comparator.comparing(InternalClusterAwareEvent::getId))
        );

        response.setContentType("application/json");
        response.setStatus(HttpServletResponse.SC_OK);
        response.getWriter().write(pendingEvents);
    }
}
