package com.garravan.irt.dao.exception;

/**
 * Unchecked exception of the data access layer.
 */
public class ApplicationDaoException extends RuntimeException {

    public ApplicationDaoException(String message) {
        super(message);
    }
}
