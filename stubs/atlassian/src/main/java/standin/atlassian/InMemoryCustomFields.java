/*
 * Options get ids counting up from 10001, and every field returns one shared, empty config,
 * whatever the context.
 */
package standin.atlassian;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.context.GlobalIssueContext;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for Jira's custom fields and their options, in memory.
 */
public class InMemoryCustomFields implements CustomFieldManager, OptionsManager {

    private final Map<Long, CustomField> fields = new ConcurrentHashMap<>();
    private final Map<Long, StandInOption> options = new ConcurrentHashMap<>();
    private final AtomicLong optionIds = new AtomicLong(10000);

    public CustomField addField(long id) {
        FieldConfig config = new FieldConfig() {
        };
        CustomField field = (GlobalIssueContext context) -> config;
        fields.put(id, field);
        return field;
    }

    @Override
    public CustomField getCustomFieldObject(Long id) {
        return fields.get(id);
    }

    @Override
    public Option createOption(FieldConfig fieldConfig, Long parentOptionId, Long sequence, String value) {
        // The config, parent id and sequence are ignored here, while Jira keeps them with the
        // option.
        StandInOption option = new StandInOption(optionIds.incrementAndGet(), value);
        options.put(option.getOptionId(), option);
        return option;
    }

    @Override
    public Option findByOptionId(Long optionId) {
        return optionId == null ? null : options.get(optionId);
    }

    @Override
    public void updateOptions(Collection<Option> updated) {
        updated.forEach(option -> options.put(option.getOptionId(), (StandInOption) option));
    }

    @Override
    public void deleteOptionAndChildren(Option option) {
        options.remove(option.getOptionId());
    }

    private static final class StandInOption implements Option {
        private final Long optionId;
        private String value;
        private Boolean disabled = false;

        StandInOption(Long optionId, String value) {
            this.optionId = optionId;
            this.value = value;
        }

        @Override
        public Long getOptionId() {
            return optionId;
        }

        @Override
        public String getValue() {
            return value;
        }

        @Override
        public void setValue(String value) {
            this.value = value;
        }

        @Override
        public void setDisabled(Boolean disabled) {
            this.disabled = disabled;
        }
    }
}
