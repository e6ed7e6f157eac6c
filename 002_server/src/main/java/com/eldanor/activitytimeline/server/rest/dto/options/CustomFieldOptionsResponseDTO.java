/*
 * Holds a list of custom field option responses in one object; the constructor and setter store
 * the given list reference as it is, and the getter returns that same reference.
 */
package com.eldanor.activitytimeline.server.rest.dto.options;

import java.util.List;

public class CustomFieldOptionsResponseDTO {

    private List<CustomFieldOptionResponseDTO> options;

    public CustomFieldOptionsResponseDTO(List<CustomFieldOptionResponseDTO> options) {
        this.options = options;
    }

    public List<CustomFieldOptionResponseDTO> getOptions() {
        return options;
    }

    public void setOptions(List<CustomFieldOptionResponseDTO> options) {
        this.options = options;
    }
}
