package com.garravan.irt.common.exception;

/**
 * Thrown when a license is missing, not valid, expired or doesn't cover the requested operation.
 */
public class LicenseException extends RuntimeException {

    public LicenseException() {
        super();
    }

    public LicenseException(String message) {
        super(message);
    }

    public LicenseException(String message, Throwable cause) {
        super(message, cause);
    }
}
