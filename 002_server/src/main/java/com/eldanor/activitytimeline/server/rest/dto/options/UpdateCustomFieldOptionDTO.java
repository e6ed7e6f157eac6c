/*
 * Mutable bean of an option's id, new value and disabled flag.
 */
package com.eldanor.activitytimeline.server.rest.dto.options;

/**
 * A changed option of a custom field.
 */
public class UpdateCustomFieldOptionDTO {
    /**
     * A Long, so it stays null when not set.
     */
    private Long id;
    private String value;
    /**
     * Primitive, so it reads false unless set.
     */
    private boolean disabled;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }
}
