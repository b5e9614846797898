/*
 * Subtype of LicenseException that adds no state, offering only a no-argument and a message
 * constructor.
 */
package com.garravan.irt.common.exception;

public class LicenseExpiredException extends LicenseException {

    public LicenseExpiredException() {
        super();
    }

    public LicenseExpiredException(String message) {
        super(message);
    }
}
