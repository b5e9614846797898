/*
 * ApplicationException subtype taking nothing, a message, or a message with a cause.
 */
package com.garravan.irt.common.exception;

public class OperationIsNotAllowedException extends ApplicationException {

    public OperationIsNotAllowedException() {

    }

    public OperationIsNotAllowedException(String message) {
        super(message);
    }

    public OperationIsNotAllowedException(String message, Throwable cause) {
        super(message, cause);
    }
}
