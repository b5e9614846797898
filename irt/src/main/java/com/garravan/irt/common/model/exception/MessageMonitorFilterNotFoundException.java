package com.garravan.irt.common.model.exception;

/**
 * Exception should be thrown whenever a message monitor filter wasn't found.
 */
public class MessageMonitorFilterNotFoundException extends RuntimeException {

    public MessageMonitorFilterNotFoundException() {
        super();
    }

    /**
     * The message should identify which filter was looked up.
     */
    public MessageMonitorFilterNotFoundException(String message) {
        super(message);
    }

    public MessageMonitorFilterNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
