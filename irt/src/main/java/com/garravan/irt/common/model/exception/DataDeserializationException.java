package com.garravan.irt.common.model.exception;

/**
 * Common exception for data deserialization, for example, related to additional data
 */
public class DataDeserializationException extends ApplicationModelException {

    /**
     * Creates the exception with no message and no cause.
     */
    public DataDeserializationException() {
        super();
    }

    /**
     * Keeps the underlying parse failure as the cause so its details are not lost.
     */
    public DataDeserializationException(String message, Throwable cause) {
        super(message, cause);
    }

}
