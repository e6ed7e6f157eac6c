/*
 * Unchecked, message-only exception thrown when a requested field or option does not exist.
 */
package com.eldanor.activitytimeline.server.service.exceptions;

public class EntityNotFoundException extends RuntimeException {
    
    public EntityNotFoundException(String message) {
        super(message);
    }
}
