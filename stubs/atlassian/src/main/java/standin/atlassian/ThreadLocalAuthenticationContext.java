package standin.atlassian;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;

/**
 * Stand-in for Atlassian's authentication context: the user of the request the current thread serves.
 */
public class ThreadLocalAuthenticationContext implements JiraAuthenticationContext {

    private final ThreadLocal<ApplicationUser> user = new ThreadLocal<>();

    @Override
    public ApplicationUser getLoggedInUser() {
        return user.get();
    }

    @Override
    public void setLoggedInUser(ApplicationUser loggedInUser) {
        if (loggedInUser == null) {
            user.remove();
        } else {
            user.set(loggedInUser);
        }
    }
}
