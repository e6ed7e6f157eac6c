/*
 * Keeps the MySQL dialect settings unchanged under a separate class name.
 */
package com.ixtalin.hibernate;

public class ActivityTimelineMySQL8Dialect extends ActivityTimelineMySQLDialect {
}
