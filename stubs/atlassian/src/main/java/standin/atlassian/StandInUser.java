/*
 * Unlike this key, a Jira user's key need not follow the user's name, as after a rename.
 */
package standin.atlassian;

import com.atlassian.jira.user.ApplicationUser;

import java.util.Locale;

/**
 * Stand-in for a Jira user; its key is its name in lower case.
 */
public class StandInUser implements ApplicationUser {
    private final String name;
    private final boolean active;

    public StandInUser(String name, boolean active) {
        this.name = name;
        this.active = active;
    }

    @Override
    public String getKey() {
        return name.toLowerCase(Locale.ROOT);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getUsername() {
        return name;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ApplicationUser && ((ApplicationUser) other).getKey().equals(getKey());
    }

    @Override
    public int hashCode() {
        return getKey().hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
