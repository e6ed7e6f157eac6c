/*
 * REST endpoints that create, update and delete options of a custom field. Each endpoint hands the
 * change to the options service: by field id for create and update, and by option id for delete.
 * Create and update share convertToOptionsResponse, which maps the returned options to id/value
 * pairs and serialises the wrapper into a JSON string used as the response body. Every endpoint
 * turns EntityNotFoundException into a 404 whose body is the exception message, and other failures
 * go to the framework.
 */
package com.eldanor.activitytimeline.server.rest.api;

import com.atlassian.jira.issue.customfields.option.Option;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanor.activitytimeline.server.rest.dto.options.CreateCustomFieldOptionsDTO;
import com.eldanor.activitytimeline.server.rest.dto.options.CustomFieldOptionResponseDTO;
import com.eldanor.activitytimeline.server.rest.dto.options.CustomFieldOptionsResponseDTO;
import com.eldanor.activitytimeline.server.rest.dto.options.UpdateCustomFieldOptionsDTO;
import com.eldanor.activitytimeline.server.service.exceptions.EntityNotFoundException;
import com.eldanor.activitytimeline.server.service.field.CustomFieldOptionsService;

import jakarta.inject.Inject;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.stream.Collectors;

@Produces({MediaType.APPLICATION_JSON})
@Path("/field")
public class CustomFieldOptionsController {

    private final CustomFieldOptionsService customFieldOptionsService;

    @Inject
    public CustomFieldOptionsController(CustomFieldOptionsService customFieldOptionsService) {
        this.customFieldOptionsService = customFieldOptionsService;
    }

    @POST
    @Path("/{fieldId}/context/{contextId}/option")
    public Response createFieldOptions(@PathParam("fieldId") final String fieldId,
                                 @PathParam("contextId") final String contextId,
                                 CreateCustomFieldOptionsDTO request) {
        try {
            // Options are created under the field id from the path; the request body supplies only
            // the option definitions.
            List<Option> result = customFieldOptionsService.createFieldOptions(request.getOptions(), fieldId);
            return Response.ok(convertToOptionsResponse(result)).build();
        } catch (EntityNotFoundException e) {
            return Response.status(Response.Status.NOT_FOUND).entity(e.getMessage()).build();
        }
    }

    @PUT
    @Path("/{fieldId}/context/{contextId}/option")
    public Response updateFieldOptions(@PathParam("fieldId") final String fieldId,
                                 @PathParam("contextId") final String contextId,
                                 UpdateCustomFieldOptionsDTO request) {
        try {
            // Follows the same flow as create: the service applies the changed options to the
            // field and returns the options it reports, which become the response.
            List<Option> result = customFieldOptionsService.updateFieldOptions(request.getOptions(), fieldId);
            return Response.ok(convertToOptionsResponse(result)).build();
        } catch (EntityNotFoundException e) {
            return Response.status(Response.Status.NOT_FOUND).entity(e.getMessage()).build();
        }
    }

    private String convertToOptionsResponse(List<Option> result) {
        // Each option becomes a DTO of its id and value, in the order the service returned them.
        List<CustomFieldOptionResponseDTO> options = result.stream().map(option -> new CustomFieldOptionResponseDTO(option.getOptionId(), option.getValue())).collect(
            Collectors.toList());

        try {
            // A new ObjectMapper is built on each call. A serialisation error is rethrown
            // unchecked, so the endpoint fails rather than sending a body.
            return new ObjectMapper().writeValueAsString(new CustomFieldOptionsResponseDTO(options));
        } catch (JsonProcessingException e) {
            throw new RuntimeException("Cannot write CustomFieldOptions Value as String.", e);
        }
    }

    @DELETE
    @Path("/{fieldId}/context/{contextId}/option/{optionId}")
    public Response deleteFieldOptions(@PathParam("fieldId") final String fieldId,
                                       @PathParam("optionId") final Long optionId,
                                       @PathParam("contextId") final String contextId) {
        try {
            // Deletion uses the option id alone, and success returns an empty 200.
            customFieldOptionsService.removeFieldOptions(optionId);
            return Response.ok().build();
        } catch (EntityNotFoundException e) {
            return Response.status(Response.Status.NOT_FOUND).entity(e.getMessage()).build();
        }
    }
}
