/*
 * Creates, updates and deletes custom field options through Jira's options manager, after
 * resolving the field through the custom field manager. Both managers are fetched once from Jira's
 * component accessor when the bean is built. A missing field or option raises
 * EntityNotFoundException, and new options are attached to the field's global context
 * configuration.
 */
package com.eldanor.activitytimeline.server.service.field.impl;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.context.GlobalIssueContext;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.eldanor.activitytimeline.server.rest.dto.options.CreateCustomFieldOptionDTO;
import com.eldanor.activitytimeline.server.rest.dto.options.UpdateCustomFieldOptionDTO;
import com.eldanor.activitytimeline.server.service.exceptions.EntityNotFoundException;
import com.eldanor.activitytimeline.server.service.field.CustomFieldOptionsService;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component("customFieldOptionsService")
public class CustomFieldOptionsServiceImpl implements CustomFieldOptionsService {

    /**
     * Every option created here gets this same sequence value.
     */
    private static final long DEFAULT_SEQUENCE = 1L;

    private static final String FIELD_NOT_FOUND_ERROR = "Field with id %s not found";
    private static final String OPTION_NOT_FOUND_ERROR = "Option with id %s not found";

    private final OptionsManager optionsManager;
    private final CustomFieldManager customFieldManager;

    /**
     * Looks up both managers once; every later call reuses these instances.
     */
    public CustomFieldOptionsServiceImpl() {
        this.optionsManager = ComponentAccessor.getComponent(OptionsManager.class);
        this.customFieldManager = ComponentAccessor.getComponent(CustomFieldManager.class);
    }

    @Override
    public List<Option> createFieldOptions(List<CreateCustomFieldOptionDTO> request, String fieldId) {
        // fieldId must be a decimal number such as 10001; a non-numeric id throws
        // NumberFormatException before the existence check runs.
        CustomField customFieldObject = this.customFieldManager.getCustomFieldObject(Long.valueOf(fieldId));
        assertFieldExist(fieldId, customFieldObject);
        // Options are created under the configuration for the global issue context, not under any
        // project-specific context.
        FieldConfig fieldConfig = customFieldObject.getRelevantConfig(GlobalIssueContext.GLOBAL);
        // Each DTO becomes one option in request order, and the DTO's option id goes to
        // createOption's second argument, which Jira's API treats as the parent option id.
        return request.stream()
                .map(optionRequest -> optionsManager.createOption(
                        fieldConfig,
                        optionRequest.getOptionId(),
                        DEFAULT_SEQUENCE,
                        optionRequest.getValue()))
                .collect(Collectors.toList());
    }

    @Override
    public List<Option> updateFieldOptions(List<UpdateCustomFieldOptionDTO> request, String fieldId) {

        // The field is only checked for existence; options are then looked up by id alone and are
        // not matched against this field.
        CustomField customFieldObject = this.customFieldManager.getCustomFieldObject(Long.valueOf(fieldId));
        assertFieldExist(fieldId, customFieldObject);

        // Changes are collected first and saved in a single updateOptions call; a missing option
        // id throws before that call is reached.
        List<Option> updatedOptions = new ArrayList<>();
        request.forEach(optionRequest -> {
            Option optionToUpdate = optionsManager.findByOptionId(optionRequest.getId());
            if (optionToUpdate == null) {
                throw new EntityNotFoundException(String.format(OPTION_NOT_FOUND_ERROR, optionRequest.getId()));
            }
            optionToUpdate.setValue(optionRequest.getValue());
            optionToUpdate.setDisabled(optionRequest.isDisabled());
            updatedOptions.add(optionToUpdate);
        });
        optionsManager.updateOptions(updatedOptions);
        return updatedOptions;
    }

    @Override
    public void removeFieldOptions(Long optionId) {
        // Deletes the option together with any child options it has.
        Option optionToDelete = optionsManager.findByOptionId(optionId);
        if (optionToDelete == null) {
            throw new EntityNotFoundException(String.format(OPTION_NOT_FOUND_ERROR, optionId));
        }
        optionsManager.deleteOptionAndChildren(optionToDelete);
    }

    /**
     * The message uses the raw string id, for example Field with id 10001 not found.
     */
    private void assertFieldExist(String fieldId, CustomField customFieldObject) {
        if (customFieldObject == null) {
            throw new EntityNotFoundException(String.format(FIELD_NOT_FOUND_ERROR, fieldId));
        }
    }
}
