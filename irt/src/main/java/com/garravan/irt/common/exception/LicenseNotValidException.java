/*
 * LicenseException subtype built either with no arguments or with a message only.
 */
package com.garravan.irt.common.exception;

public class LicenseNotValidException extends LicenseException {

    public LicenseNotValidException() {
    }

    public LicenseNotValidException(String message) {
        super(message);
    }

}
