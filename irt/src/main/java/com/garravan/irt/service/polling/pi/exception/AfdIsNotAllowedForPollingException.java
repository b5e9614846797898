/*
 * Unchecked exception with a message and an optional cause, so callers need not declare it.
 */
package com.garravan.irt.service.polling.pi.exception;

public class AfdIsNotAllowedForPollingException extends RuntimeException {

    public AfdIsNotAllowedForPollingException(String message) {
        super(message);
    }

    public AfdIsNotAllowedForPollingException(String message, Throwable cause) {
        super(message, cause);
    }
}
