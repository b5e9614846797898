package com.garravan.irt.pro.exception;

/**
 * A remote EJB of a PI/PO system could not be reached or logged in to, or its call failed.
 */
public class RemoteEjbAccessException extends RuntimeException {

    public RemoteEjbAccessException(String message) {
        super(message);
    }

    public RemoteEjbAccessException(String message, Throwable cause) {
        super(message, cause);
    }
}
