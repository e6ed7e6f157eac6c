package com.atlassian.plugin.spring.scanner.annotation.imports;

/** Stand-in for Atlassian's ComponentImport (Atlassian's artifacts are not served). */
@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface ComponentImport {
}
