/*
 * getIssueTypeScreenScheme(Project) goes from the project id to the scheme id given to addProject
 * and then to the scheme. It gives null when that scheme was never added.
 */
package standin.atlassian;

import com.atlassian.jira.issue.fields.screen.FieldScreenScheme;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenScheme;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenSchemeEntity;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenSchemeManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Jira's projects and their issue type screen schemes, in memory.
 */
public class InMemoryProjects implements ProjectManager, IssueTypeScreenSchemeManager {

    private final Map<Long, Project> projects = new ConcurrentHashMap<>();
    private final Map<Long, IssueTypeScreenScheme> schemes = new ConcurrentHashMap<>();
    private final Map<Long, Long> projectSchemes = new ConcurrentHashMap<>();

    /** An issue type screen scheme whose default entry, the only one, uses the given screen scheme. */
    public IssueTypeScreenScheme addScheme(long id, String name, String description, long fieldScreenSchemeId) {
        FieldScreenScheme fieldScreenScheme = () -> fieldScreenSchemeId;
        IssueTypeScreenSchemeEntity defaultEntity = () -> fieldScreenScheme;
        IssueTypeScreenScheme scheme = new IssueTypeScreenScheme() {
            @Override
            public Long getId() {
                return id;
            }

            @Override
            public String getName() {
                return name;
            }

            @Override
            public String getDescription() {
                return description;
            }

            @Override
            public IssueTypeScreenSchemeEntity getEntity(String issueTypeId) {
                return issueTypeId == null ? defaultEntity : null;
            }
        };
        schemes.put(id, scheme);
        return scheme;
    }

    public Project addProject(long id, String key, long schemeId) {
        Project project = new Project() {
            @Override
            public Long getId() {
                return id;
            }

            @Override
            public String getKey() {
                return key;
            }
        };
        projects.put(id, project);
        projectSchemes.put(id, schemeId);
        return project;
    }

    @Override
    public Project getProjectObj(Long id) {
        return id == null ? null : projects.get(id);
    }

    @Override
    public IssueTypeScreenScheme getIssueTypeScreenScheme(Project project) {
        Long schemeId = projectSchemes.get(project.getId());
        return schemeId == null ? null : schemes.get(schemeId);
    }

    @Override
    public IssueTypeScreenScheme getIssueTypeScreenScheme(Long id) {
        return id == null ? null : schemes.get(id);
    }
}
