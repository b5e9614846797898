package com.garravan.irt.common.exception;

/**
 * Thrown when an internal validation (for example of denied objects in a transport) doesn't pass.
 */
public class InternalValidationException extends RuntimeException {

    public InternalValidationException(String message) {
        super(message);
    }
}
