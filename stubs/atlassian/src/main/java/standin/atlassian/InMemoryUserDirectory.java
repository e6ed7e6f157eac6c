/*
 * Users, passwords and memberships are keyed by the lower-cased user name, so lookups by name
 * ignore case. Group names are compared as given. Group lists come back sorted by name.
 */
package standin.atlassian;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserDetails;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.user.util.UserUtil;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Stand-in for Atlassian's user and group directory and its global permissions, in memory: the members
 * of jira-administrators administer Jira.
 */
public class InMemoryUserDirectory implements UserManager, GroupManager, UserUtil, GlobalPermissionManager {

    public static final String ADMINISTRATORS_GROUP = "jira-administrators";

    private final Map<String, ApplicationUser> users = new ConcurrentHashMap<>();
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> members = new ConcurrentHashMap<>();

    public ApplicationUser addUser(String name, String password, boolean active) {
        ApplicationUser user = new StandInUser(name, active);
        users.put(key(name), user);
        passwords.put(key(name), password);
        return user;
    }

    public void addGroup(String groupName) {
        members.putIfAbsent(groupName, ConcurrentHashMap.newKeySet());
    }

    public void addMember(String groupName, String userName) {
        addGroup(groupName);
        members.get(groupName).add(key(userName));
    }

    /** True when the user exists and the password is its own. */
    public boolean checkPassword(String userName, String password) {
        return userName != null && password != null && password.equals(passwords.get(key(userName)));
    }

    @Override
    public ApplicationUser getUserByName(String userName) {
        return userName == null ? null : users.get(key(userName));
    }

    public ApplicationUser getUserByKey(String userKey) {
        return userKey == null ? null : users.get(userKey);
    }

    @Override
    public int getTotalUserCount() {
        return users.size();
    }

    @Override
    public ApplicationUser createUser(UserDetails userDetails) throws CreateException {
        if (users.containsKey(key(userDetails.getUsername()))) {
            throw new CreateException("A user named " + userDetails.getUsername() + " exists already");
        }
        return addUser(userDetails.getUsername(), userDetails.getPassword(), true);
    }

    @Override
    public void removeUser(ApplicationUser loggedInUser, ApplicationUser user) {
        users.remove(user.getKey());
        passwords.remove(user.getKey());
        members.values().forEach(groupMembers -> groupMembers.remove(user.getKey()));
    }

    @Override
    public Collection<String> getAllGroupNames() {
        return new TreeMap<>(members).keySet();
    }

    @Override
    public Collection<Group> getAllGroups() {
        return getAllGroupNames().stream().map(StandInGroup::new).collect(Collectors.toList());
    }

    @Override
    public Collection<Group> getGroupsForUser(String userName) {
        return members.entrySet().stream().filter(entry -> entry.getValue().contains(key(userName)))
                .map(entry -> new StandInGroup(entry.getKey())).sorted((a, b) -> a.getName().compareTo(b.getName()))
                .collect(Collectors.toList());
    }

    @Override
    public boolean isUserInGroup(ApplicationUser user, String groupName) {
        return user != null && members.getOrDefault(groupName, Set.of()).contains(user.getKey());
    }

    @Override
    public void addUserToGroup(ApplicationUser user, Group group) throws GroupNotFoundException {
        if (!members.containsKey(group.getName())) {
            throw new GroupNotFoundException(group.getName());
        }
        members.get(group.getName()).add(user.getKey());
    }

    @Override
    public boolean hasPermission(GlobalPermissionKey permission, ApplicationUser user) {
        // The permission argument is ignored, so any global permission is granted exactly to
        // active members of jira-administrators. Jira checks the permission that is asked for.
        return user != null && user.isActive() && isUserInGroup(user, ADMINISTRATORS_GROUP);
    }

    private static String key(String userName) {
        return userName.toLowerCase(Locale.ROOT);
    }

    private static final class StandInGroup implements Group {
        private final String name;

        StandInGroup(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Group && ((Group) other).getName().equals(name);
        }

        @Override
        public int hashCode() {
            return name.hashCode();
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
