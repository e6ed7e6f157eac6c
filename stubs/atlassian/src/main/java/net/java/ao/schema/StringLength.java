package net.java.ao.schema;

/** Stand-in for Atlassian's StringLength (Atlassian's artifacts are not served). */
@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface StringLength {
    int UNLIMITED = -1;

    int value();
}
