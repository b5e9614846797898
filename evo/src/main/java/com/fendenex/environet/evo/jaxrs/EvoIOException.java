package com.fendenex.environet.evo.jaxrs;

/**
 * Reading or writing a file or stream failed.
 */
public class EvoIOException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public EvoIOException(String message) {
        super(message);
    }

    public EvoIOException(String message, Throwable cause) {
        super(message, cause);
    }
}
