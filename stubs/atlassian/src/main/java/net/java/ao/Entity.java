package net.java.ao;

/** Stand-in for Atlassian's Entity (Atlassian's artifacts are not served). */
public interface Entity extends RawEntity<Integer> {
    int getID();
}
