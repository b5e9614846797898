package com.fendenex.environet.evo.jaxrs;

/**
 * A report file (PDF or XLSX) could not be rendered.
 */
public class FileRenderingException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public FileRenderingException(String message) {
        super(message);
    }

    public FileRenderingException(String message, Throwable cause) {
        super(message, cause);
    }
}
