/*
 * Unchecked exception, so callers need not declare it; it carries an optional message only.
 */
package com.garravan.irt.common.exception;

public class DifferentPayloadsTypeException extends RuntimeException {

    public DifferentPayloadsTypeException() {
    }

    public DifferentPayloadsTypeException(String message) {
        super(message);
    }

}
