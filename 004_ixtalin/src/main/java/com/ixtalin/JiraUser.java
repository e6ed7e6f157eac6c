/*
 * Declares an empty public class with no fields or methods.
 */
package com.ixtalin;

public class JiraUser {
}
