/*
 * Unchecked exception that carries only a message, for a missing secure token.
 */
package com.eldanor.activitytimeline.server.service.exceptions;

public class ATSecureTokenNotFoundException extends RuntimeException {

    public ATSecureTokenNotFoundException(String message) {
        super(message);
    }
}
