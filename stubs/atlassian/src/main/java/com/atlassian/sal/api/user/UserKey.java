package com.atlassian.sal.api.user;

/** Stand-in for SAL's UserKey (Atlassian's artifacts are not served). */
public final class UserKey {
    private final String key;

    public UserKey(String key) {
        this.key = key;
    }

    public String getStringValue() {
        return key;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof UserKey && ((UserKey) other).key.equals(key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return key;
    }
}
