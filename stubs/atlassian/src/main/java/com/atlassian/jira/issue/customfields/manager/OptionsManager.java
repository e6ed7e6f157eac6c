package com.atlassian.jira.issue.customfields.manager;

import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import java.util.Collection;

/** Stand-in for Atlassian's OptionsManager (Atlassian's artifacts are not served). */
public interface OptionsManager {
    Option createOption(FieldConfig fieldConfig, Long parentOptionId, Long sequence, String value);

    Option findByOptionId(Long optionId);

    void updateOptions(Collection<Option> options);

    void deleteOptionAndChildren(Option option);
}
