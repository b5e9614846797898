/*
 * ApplicationException subtype whose only constructor takes a message string.
 */
package com.garravan.irt.common.exception;

public class ObjectNotFoundException extends ApplicationException {

    public ObjectNotFoundException(String message) {
        super(message);
    }
}
