/*
 * Records are kept per lower-cased user name. A success shifts the last time to previous, stamps
 * now, counts up and clears failures. Unknown users get an empty record that is not kept.
 */
package standin.atlassian;

import com.atlassian.jira.bc.security.login.LoginInfo;
import com.atlassian.jira.bc.security.login.LoginService;
import com.atlassian.jira.security.login.LoginStore;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Atlassian's login store and the login service reading it: login counts and times per user, in memory.
 */
public class StandInLoginStore implements LoginStore, LoginService {

    private final Map<String, Record> records = new ConcurrentHashMap<>();

    @Override
    public synchronized LoginInfo recordLoginAttempt(ApplicationUser user, boolean authenticated) {
        Record record = records.computeIfAbsent(user.getName().toLowerCase(Locale.ROOT), name -> new Record());
        if (authenticated) {
            record.previousLoginTime = record.lastLoginTime;
            record.lastLoginTime = System.currentTimeMillis();
            record.loginCount++;
            record.currentFailedLoginCount = 0L;
        } else {
            record.currentFailedLoginCount++;
        }
        return record;
    }

    @Override
    public LoginInfo getLoginInfo(String userName) {
        return records.getOrDefault(userName.toLowerCase(Locale.ROOT), new Record());
    }

    private static final class Record implements LoginInfo {
        private Long lastLoginTime;
        private Long previousLoginTime;
        private long loginCount;
        private long currentFailedLoginCount;

        @Override
        public Long getLastLoginTime() {
            return lastLoginTime;
        }

        @Override
        public Long getPreviousLoginTime() {
            return previousLoginTime;
        }

        @Override
        public Long getLoginCount() {
            return loginCount;
        }

        @Override
        public Long getCurrentFailedLoginCount() {
            return currentFailedLoginCount;
        }
    }
}
