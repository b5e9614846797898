/*
 * Unchecked exception that extends RuntimeException directly, not ApplicationException, so callers
 * need not declare it; it carries only a message.
 */
package com.garravan.irt.common.exception;

public class SynchronizationRequiredBeforeProTransportCreationException extends RuntimeException {

    public SynchronizationRequiredBeforeProTransportCreationException(String message) {
        super(message);
    }
}
