package com.eldanor.activitytimeline.server.rest.dto.options;

import java.util.List;

/**
 * Custom field options result wrapper class
 */
public class CreateCustomFieldOptionsDTO {

    /**
     * List of custom field options
     */
    private List<CreateCustomFieldOptionDTO> options;

    /**
     * Returns the list as stored, with no copy; it is null when the request carried no options.
     */
    public List<CreateCustomFieldOptionDTO> getOptions() {
        return options;
    }

}
