/*
 * On GET, reports each Jira cluster node's connection result to the master node as a JSON array of
 * ConnectionResult. The master node itself is skipped. The master id comes from the stored
 * timeline access details, and each result comes from ATConfigService. When Jira is not clustered,
 * a plain message is written instead.
 */
package com.eldanor.activitytimeline.server.servlet;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.eldanor.activitytimeline.server.dto.ClusterDetails;
import com.eldanor.activitytimeline.server.dto.TimelineAccessDetails;
import com.eldanor.activitytimeline.server.service.ATConfigService;
import com.eldanor.activitytimeline.server.service.cluster.JiraClusterManager;
import com.eldanor.activitytimeline.server.utils.ATJsonUtils;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Servlet responding with the connection results of cluster nodes to the master node.
 */
@UnrestrictedAccess
public class ActivityTimelineClusterDetailsServlet extends HttpServlet {
   private static final Logger log = LoggerFactory.getLogger(ActivityTimelineClusterDetailsServlet.class);

   private final JiraClusterManager clusterManager;

   private final ATConfigService atConfigService;

   @Autowired
   public ActivityTimelineClusterDetailsServlet(JiraClusterManager clusterManager, ATConfigService atConfigService) {
      this.clusterManager = clusterManager;
      this.atConfigService = atConfigService;
   }

   @Override
   public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
      // Content type and 200 status are set before branching, so even the non-clustered text reply
      // is labelled application/json.
      response.setContentType("application/json");
      response.setStatus(HttpServletResponse.SC_OK);
      if(clusterManager.isClustered()){
         List<ConnectionResult> nodeIdToConnectionResult = new ArrayList<>();

         // masterNodeId stays null when access details or cluster details are absent. In that case
         // the equals check below is false for every node, so all nodes are reported.
         String masterNodeId = null;
         // Find out master node id
         TimelineAccessDetails timelineAccessDetails = atConfigService.getTimelineAccessDetails();
         if(timelineAccessDetails != null) {
            ClusterDetails clusterDetails = timelineAccessDetails.getClusterDetails();
            if (clusterDetails != null && clusterDetails.getMasterNodeId() != null) {
               masterNodeId = clusterDetails.getMasterNodeId();
            } else {
               // This is logged only when access details exist without a master id. Missing access
               // details pass silently.
               log.error("Cannot determine master node id - clusterDetails is null.");
            }
         }

         // The lambda below needs an effectively final copy.
         String finalMasterNodeId = masterNodeId;
         clusterManager.getAllNodes().forEach(node -> {
            // A null node id becomes "". The equals call then cannot fail, and that node is
            // reported under "".
            String nodeId = node.getNodeId() != null ? node.getNodeId() : "";
            if(!nodeId.equals(finalMasterNodeId)) {
               nodeIdToConnectionResult.add(new ConnectionResult(nodeId, atConfigService.getConnectionResultToMasterNode(nodeId)));
            }
         });
         response.getWriter().write(ATJsonUtils.writeAsString(nodeIdToConnectionResult));
      } else {
         response.getWriter().write("JIRA is not in clustered mode");
      }
   }

   /**
    * Non-static inner class pairing a node id with its connection result text, one instance per
    * reported node.
    */
   public class ConnectionResult {
      private String nodeId;
      private String connectionResult;

      public ConnectionResult(String nodeId, String connectionResult) {
         this.nodeId = nodeId;
         this.connectionResult = connectionResult;
      }

      public String getNodeId() {
         return nodeId;
      }

      public void setNodeId(String nodeId) {
         this.nodeId = nodeId;
      }

      public String getConnectionResult() {
         return connectionResult;
      }

      public void setConnectionResult(String connectionResult) {
         this.connectionResult = connectionResult;
      }
   }
}
