package com.garravan.irt.common.model.exception;

/**
 * Base of the unchecked exceptions thrown by the model classes.
 */
public class ApplicationModelException extends RuntimeException {

    public ApplicationModelException() {
        super();
    }

    public ApplicationModelException(String message) {
        super(message);
    }

    public ApplicationModelException(String message, Throwable cause) {
        super(message, cause);
    }
}
