package com.eldanor.activitytimeline.server.rest.dto.options;

/**
 * An option of a custom field as the REST resource answers it.
 */
public class CustomFieldOptionResponseDTO {
    private Long id;
    private String value;

    /**
     * Only built through the constructor; there are no setters.
     */
    public CustomFieldOptionResponseDTO(Long id, String value) {
        this.id = id;
        this.value = value;
    }

    public Long getId() {
        return id;
    }

    public String getValue() {
        return value;
    }
}
