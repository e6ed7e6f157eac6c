/*
 * REST endpoints that read issue type screen schemes through the screen scheme service. One
 * returns the schemes used by the given projects. The other returns, for each given scheme id, the
 * id of the field screen scheme from its entry looked up with a null issue type. Both build
 * response DTOs with the ids as strings and write them to JSON with ATJsonUtils.
 */
package com.eldanor.activitytimeline.server.rest.api;

import com.eldanor.activitytimeline.server.rest.dto.scheme.IssueTypeSchemeMappingResponse;
import com.eldanor.activitytimeline.server.rest.dto.scheme.IssueTypeSchemeResponse;
import com.eldanor.activitytimeline.server.service.exceptions.EntityNotFoundException;
import com.eldanor.activitytimeline.server.service.screens.ScreenSchemeService;
import com.eldanor.activitytimeline.server.utils.ATJsonUtils;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@Produces({MediaType.APPLICATION_JSON})
@Path("/issuetypescreenscheme")
public class IssueTypeScreenSchemeController {

    private final ScreenSchemeService screenSchemeService;

    @Autowired
    public IssueTypeScreenSchemeController(ScreenSchemeService screenSchemeService) {
        this.screenSchemeService = screenSchemeService;
    }

    @GET
    @Path("/project")
    public Response getIssueTypeScreenSchemeForProject(@QueryParam("projectId") final List<Long> projectIds) {
        try {
            // The projectId query parameter may repeat to give a list. Each scheme becomes its id,
            // name and description, with the numeric id rendered as text.
            final List<IssueTypeSchemeResponse> schemes = screenSchemeService.getScreenSchemesForProjects(projectIds)
                .stream()
                .map(result -> new IssueTypeSchemeResponse(result.getId().toString(), result.getName(), result.getDescription()))
                .collect(Collectors.toList());

            return Response.ok(ATJsonUtils.writeAsString(schemes)).build();
        } catch (EntityNotFoundException e) {
            // A project or scheme the service cannot find becomes a 404 with the exception
            // message.
            return Response.status(Response.Status.NOT_FOUND).entity(e.getMessage()).build();
        }
    }

    @GET
    @Path("/mapping")
    public Response getIssueTypeScreenSchemeMapping(@QueryParam("issueTypeScreenSchemeId") final List<Long> issueTypeScreenSchemeId) {
        // Each scheme id is paired with the id of the field screen scheme from the entry that
        // getEntity(null) returns, and both ids are sent as text.
        final List<IssueTypeSchemeMappingResponse> result = screenSchemeService.getScreenSchemesByIds(issueTypeScreenSchemeId)
                .stream()
                .map(issueTypeScreenScheme -> new IssueTypeSchemeMappingResponse(issueTypeScreenScheme.getId().toString(),
                        issueTypeScreenScheme.getEntity(null).getFieldScreenScheme().getId().toString()))
                .collect(Collectors.toList());

        return Response.ok(ATJsonUtils.writeAsString(result)).build();
    }

}
