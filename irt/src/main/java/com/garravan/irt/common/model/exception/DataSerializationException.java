package com.garravan.irt.common.model.exception;

/**
 * Common exception for data serialization, for example, related to additional data
 */
public class DataSerializationException extends ApplicationModelException {

    /**
     * Creates the exception with no message and no cause.
     */
    public DataSerializationException() {
        super();
    }

    /**
     * Keeps the underlying writer failure as the cause so its details are not lost.
     */
    public DataSerializationException(String message, Throwable cause) {
        super(message, cause);
    }

}
