/*
 * Unchecked exception for sync failures that may wrap an underlying cause.
 */
package com.ixtalin.exception.sync;

public class CommonSyncException extends RuntimeException {

    public CommonSyncException(String message, Throwable cause) {
        super(message, cause);
    }

    public CommonSyncException(String message) {
        super(message);
    }
}
