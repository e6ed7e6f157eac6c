/*
 * Caches the custom field values of a list of issues for each thread, so later single-issue
 * lookups avoid repeated service calls. The ThreadLocal is static, so every instance shares the
 * same set on a given thread. store must run before getCustomFieldsForIssue, which otherwise
 * returns an empty list.
 */
package com.ixtalin.holder;

import com.ixtalin.Event;
import com.ixtalin.Issue;
import com.ixtalin.customfields.CustomFieldService;
import com.ixtalin.storage.impl.AbstractThreadLocalStorage;

import edu.emory.mathcs.backport.java.util.Collections;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;

public class IssuesAppearanceCustomFieldsValueHolder extends AbstractThreadLocalStorage<Set<IssuesAppearanceCustomFieldsValueHolder.IssueCustomField>> {
    private static ThreadLocal<Set<IssueCustomField>> storage = new ThreadLocal<>();
    CustomFieldService customFieldService;

    public void store(List<Issue> projectIssues) {
        // A non-empty set from an earlier call on this thread is kept, so a second store with
        // other issues adds nothing. An empty result from the service leaves the set empty, and
        // the next call tries again.
        if (CollectionUtils.isEmpty(storage.get())) {
            Set<IssueCustomField> customFieldValues =
                    customFieldService.getCustomFieldValues(onlyJiraIssues(projectIssues))
                            .stream()
                            .filter(issueCustomField -> issueCustomField.getIssueKey() != null)
                            .collect(Collectors.toSet());

            storage.set(customFieldValues);
        }
    }

    /**
     * Keeps every non-Event issue, but only those Events whose type is ISSUE_PART.
     */
    private List<Issue> onlyJiraIssues(List<Issue> projectIssues) {
        return projectIssues.stream()
                .filter(issue -> !(issue instanceof Event) ||
                        "ISSUE_PART".equals(((Event)issue).getEventType().getEventType()))
                .collect(Collectors.toList());
    }

    @Override
    public ThreadLocal<Set<IssueCustomField>> getStorage() {
        return storage;
    }

    /**
     * Scans the whole cached set on each call. For example, an ISSUE_PART event with key A and
     * parent key P gets the values stored under A and under P, while any other issue matches only
     * its own key.
     */
    public List<IssueCustomField> getCustomFieldsForIssue(Issue issue) {
        if(storage.get() == null) {
            return Collections.emptyList();
        } else {
            return storage.get().stream()
                    .filter(customField -> {
                        if(issue instanceof Event && "ISSUE_PART".equals(((Event)issue).getEventType().getEventType())) {
                            return customField.getIssueKey().equals(issue.getParentIssueKey()) ||
                                    customField.getIssueKey().equals(issue.getIssueKey());
                        } else {
                            return customField.getIssueKey().equals(issue.getIssueKey());
                        }
                    })
                    .collect(Collectors.toList());
        }
    }

    /**
     * Equality covers all three fields, so the Set merges identical key, field and value entries
     * but keeps different values for the same field.
     */
    public static class IssueCustomField {
        private final String issueKey;
        private final String customFieldId;
        private final Object customFieldValue;

        public IssueCustomField(String issueKey, String customFieldId, Object customFieldValue) {
            this.issueKey = issueKey;
            this.customFieldId = customFieldId;
            this.customFieldValue = customFieldValue;
        }

        public String getIssueKey() {
            return issueKey;
        }

        public String getCustomFieldId() {
            return customFieldId;
        }

        public Object getCustomFieldValue() {
            return customFieldValue;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            IssueCustomField that = (IssueCustomField) o;
            return Objects.equals(issueKey, that.issueKey) &&
                    Objects.equals(customFieldId, that.customFieldId) &&
                    Objects.equals(customFieldValue, that.customFieldValue);
        }

        @Override
        public int hashCode() {
            return Objects.hash(issueKey, customFieldId, customFieldValue);
        }
    }

    public void setCustomFieldService(CustomFieldService customFieldService) {
        this.customFieldService = customFieldService;
    }
}
