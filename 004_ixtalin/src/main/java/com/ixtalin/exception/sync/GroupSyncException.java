/*
 * Sync exception for groups whose only constructor takes a message and a cause.
 */
package com.ixtalin.exception.sync;

public class GroupSyncException extends CommonSyncException {

    public GroupSyncException(String message, Throwable cause) {
        super(message, cause);
    }
}
