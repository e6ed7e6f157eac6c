package com.ixtalin.customfields;

import com.ixtalin.Issue;
import com.ixtalin.holder.IssuesAppearanceCustomFieldsValueHolder.IssueCustomField;

import java.util.ArrayList;
import java.util.List;

/**
 * Gives the custom field values the issues carry, one entry a field of an issue.
 */
public class CustomFieldService {

    public List<IssueCustomField> getCustomFieldValues(List<Issue> issues) {
        List<IssueCustomField> values = new ArrayList<>();
        // An issue with no values adds nothing; entries come in issue order, then in the order of
        // each issue's map.
        for (Issue issue : issues) {
            issue.getCustomFieldValues().forEach((fieldId, value) ->
                    values.add(new IssueCustomField(issue.getIssueKey(), fieldId, value)));
        }
        return values;
    }
}
