package com.garravan.irt.pro.exception;

/**
 * A call to an API of a PI/PO system failed or was answered with an error.
 */
public class ProApiException extends RuntimeException {

    public ProApiException(String message) {
        super(message);
    }

    public ProApiException(String message, Throwable cause) {
        super(message, cause);
    }
}
