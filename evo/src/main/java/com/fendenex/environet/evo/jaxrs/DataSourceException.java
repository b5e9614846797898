package com.fendenex.environet.evo.jaxrs;

/**
 * A data source (the Niagara server) could not be read or written.
 */
public class DataSourceException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public DataSourceException(String message) {
        super(message);
    }

    public DataSourceException(String message, Throwable cause) {
        super(message, cause);
    }
}
