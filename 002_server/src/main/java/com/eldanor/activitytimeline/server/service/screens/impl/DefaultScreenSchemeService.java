/*
 * Looks up Jira issue type screen schemes in one of two ways: by project ids, going through
 * ProjectManager and then IssueTypeScreenSchemeManager, or straight from scheme ids. Both methods
 * return one element per input id, in input order, so duplicate ids give duplicate entries.
 */
package com.eldanor.activitytimeline.server.service.screens.impl;

import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenScheme;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenSchemeManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.eldanor.activitytimeline.server.service.exceptions.EntityNotFoundException;
import com.eldanor.activitytimeline.server.service.screens.ScreenSchemeService;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class DefaultScreenSchemeService implements ScreenSchemeService
{
    @ComponentImport
    private final ProjectManager projectManager;

    @ComponentImport
    private final IssueTypeScreenSchemeManager issueTypeScreenSchemeManager;

    public DefaultScreenSchemeService(ProjectManager projectManager,
                                      IssueTypeScreenSchemeManager issueTypeScreenSchemeManager)
    {
        this.projectManager = projectManager;
        this.issueTypeScreenSchemeManager = issueTypeScreenSchemeManager;
    }

    @Override
    public List<IssueTypeScreenScheme> getScreenSchemesForProjects(List<Long> projectIds) {
        List<IssueTypeScreenScheme> schemes = new ArrayList<>();
        // Projects are resolved one by one. The first unknown id throws EntityNotFoundException,
        // and the schemes collected so far are dropped.
        projectIds.forEach(projectId -> {
            Project project = projectManager.getProjectObj(projectId);
            if (project == null) {
                throw new EntityNotFoundException(String.format("Project with id %s not found", projectId));
            }
            schemes.add(issueTypeScreenSchemeManager.getIssueTypeScreenScheme(project));
        });
        return schemes;
    }

    @Override
    public List<IssueTypeScreenScheme> getScreenSchemesByIds(List<Long> issueTypeScreenSchemeIds) {
        // Unlike the project path, there is no existence check here. Each manager result is
        // collected as returned.
        return issueTypeScreenSchemeIds.stream()
                .map(issueTypeScreenSchemeManager::getIssueTypeScreenScheme)
                .collect(Collectors.toList());
    }
}
