package net.java.ao;

/** Stand-in for ActiveObjects' RawEntity (Atlassian's artifacts are not served). */
public interface RawEntity<T> {
    void save();
}
