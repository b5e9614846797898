/*
 * ApplicationException subtype that offers only a no-argument constructor and a message
 * constructor, both passed to the superclass.
 */
package com.garravan.irt.common.exception;

public class CompareResultIsNotAvailableYetException extends ApplicationException {

    public CompareResultIsNotAvailableYetException() {
    }

    public CompareResultIsNotAvailableYetException(String message) {
        super(message);
    }
}
