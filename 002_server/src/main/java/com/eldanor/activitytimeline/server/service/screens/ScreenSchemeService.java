package com.eldanor.activitytimeline.server.service.screens;

import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenScheme;

import java.util.List;

/**
 * Represents a service that provides screen schemes
 */
public interface ScreenSchemeService
{
    /**
     * Returns screen schemes for given project ids
     *
     * @param projectIds list of project ids
     * @return screen schemes
     * @throws com.eldanor.activitytimeline.server.service.exceptions.EntityNotFoundException if any of the projects doesn't exist.
     */
    List<IssueTypeScreenScheme> getScreenSchemesForProjects(List<Long> projectIds);

    /**
     * Returns screen schemes for given screen scheme ids
     *
     * @param issueTypeScreenSchemeIds list of issue type screen scheme ids
     * @return screen schemes
     */
    List<IssueTypeScreenScheme> getScreenSchemesByIds(List<Long> issueTypeScreenSchemeIds);
}
