/*
 * Contract for creating, updating and removing the selectable options of a Jira custom field,
 * where fields are identified by a string id and options by a numeric id.
 */
package com.eldanor.activitytimeline.server.service.field;

import com.atlassian.jira.issue.customfields.option.Option;
import com.eldanor.activitytimeline.server.rest.dto.options.CreateCustomFieldOptionDTO;
import com.eldanor.activitytimeline.server.rest.dto.options.UpdateCustomFieldOptionDTO;

import java.util.List;

public interface CustomFieldOptionsService {

    List<Option> createFieldOptions(List<CreateCustomFieldOptionDTO> customFieldOptions, String fieldId);

    List<Option> updateFieldOptions(List<UpdateCustomFieldOptionDTO> customFieldOptions, String fieldId);

    void removeFieldOptions(Long optionId);
}
