package net.java.ao.schema;

/** Stand-in for Atlassian's Index (Atlassian's artifacts are not served). */
@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface Index {
    String name();

    String[] methodNames();
}
