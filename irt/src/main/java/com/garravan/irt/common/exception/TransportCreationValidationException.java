package com.garravan.irt.common.exception;

/**
 * Instances of TransportCreationValidationException will be thrown,
 * when the transport creation request is rejected, the reason for the rejection will be specified in the message.
 */
public class TransportCreationValidationException extends ApplicationException {

    public TransportCreationValidationException() {
        super();
    }

    public TransportCreationValidationException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause alongside the rejection reason.
     */
    public TransportCreationValidationException(String message, Throwable cause) {
        super(message, cause);
    }
}
