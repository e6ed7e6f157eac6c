package com.eldanor.activitytimeline.server.rest.dto.options;

/**
 * A new option of a custom field; optionId names the parent option of a cascading field.
 */
public class CreateCustomFieldOptionDTO {
    /**
     * A Long, so the parent option can be left unset; value is the text of the new option.
     */
    private Long optionId;
    private String value;

    public Long getOptionId() {
        return optionId;
    }

    public void setOptionId(Long optionId) {
        this.optionId = optionId;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
