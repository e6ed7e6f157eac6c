/*
 * Redeclares Grails GORM's MultiTenant interface in this package without adding members.
 */
package com.ixtalin.tenant;

public interface MultiTenant<T> extends grails.gorm.MultiTenant<T> {
}
