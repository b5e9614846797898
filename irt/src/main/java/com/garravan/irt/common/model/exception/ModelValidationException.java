/*
 * An ApplicationModelException subtype built from a message alone, with no cause attached.
 */
package com.garravan.irt.common.model.exception;

public class ModelValidationException extends ApplicationModelException {

    public ModelValidationException(String message) {
        super(message);
    }
}
