/*
 * REST endpoints that update which groups may use the app and read the log-work action mode, both
 * passing straight through to the config service.
 */
package com.eldanor.activitytimeline.server.rest;

import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.eldanor.activitytimeline.server.service.ATConfigService;

import jakarta.inject.Inject;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Path("/configuration")
@Produces({MediaType.APPLICATION_JSON})
public class ActivityTimelineConfigurationRestController {

    @Inject
    public ATConfigService atConfigService;

    // A form POST protected by the XSRF check; the groups list goes unchanged to the config
    // service, and success returns an empty JSON array.
    @POST
    @RequiresXsrfCheck
    @Path("/groupPermission")
    public Response updateGroups(@FormParam("groups") final List<String> groups, @FormParam("atl_token") String atl_token) {
        atConfigService.updatePermittedGroups(groups);
        return Response.ok(Collections.emptyList()).build();
    }

    @GET
    @Path("/logWorkMode")
    public Response getLogWorkMode() {
        // Wraps the mode in a one-key map, so the client receives an object whose only key is
        // mode.
        final Map<String, String> res = new HashMap<>();
        res.put("mode", atConfigService.getAtLogWorkActionMode());
        return Response.ok(res).build();
    }
}
