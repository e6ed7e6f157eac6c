/*
 * Users are turned into SAL profiles that carry the user's own key. isAdmin holds only for active
 * members of the directory's administrators group.
 */
package standin.atlassian;

import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Stand-in for SAL's user manager over the in-memory directory: the remote user is the request's
 * authenticated user.
 */
public class SalUserManager implements UserManager {

    private final InMemoryUserDirectory directory;
    private final JiraAuthenticationContext authenticationContext;

    public SalUserManager(InMemoryUserDirectory directory, JiraAuthenticationContext authenticationContext) {
        this.directory = directory;
        this.authenticationContext = authenticationContext;
    }

    @Override
    public UserProfile getRemoteUser(HttpServletRequest request) {
        return profile(directory.getUserByName(request.getRemoteUser()));
    }

    @Override
    public UserKey getRemoteUserKey(HttpServletRequest request) {
        UserProfile profile = getRemoteUser(request);
        return profile == null ? null : profile.getUserKey();
    }

    @Override
    public UserKey getRemoteUserKey() {
        UserProfile profile = profile(authenticationContext.getLoggedInUser());
        return profile == null ? null : profile.getUserKey();
    }

    @Override
    public boolean isAdmin(UserKey userKey) {
        return userKey != null && directory.hasPermission(GlobalPermissionKey.ADMINISTER, directory.getUserByKey(userKey.getStringValue()));
    }

    private static UserProfile profile(ApplicationUser user) {
        if (user == null) {
            return null;
        }
        UserKey key = new UserKey(user.getKey());
        return new UserProfile() {
            @Override
            public UserKey getUserKey() {
                return key;
            }

            @Override
            public String getUsername() {
                return user.getName();
            }
        };
    }
}
