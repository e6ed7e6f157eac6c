package com.atlassian.jira.security.groups;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.OperationNotPermittedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.jira.user.ApplicationUser;
import java.util.Collection;

/** Stand-in for Atlassian's GroupManager (Atlassian's artifacts are not served). */
public interface GroupManager {
    Collection<String> getAllGroupNames();

    Collection<Group> getAllGroups();

    Collection<Group> getGroupsForUser(String userName);

    boolean isUserInGroup(ApplicationUser user, String groupName);

    void addUserToGroup(ApplicationUser user, Group group) throws GroupNotFoundException, UserNotFoundException, OperationNotPermittedException, OperationFailedException;
}
