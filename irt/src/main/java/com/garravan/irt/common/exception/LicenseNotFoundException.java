/*
 * LicenseException subtype built either with no arguments or with a message only.
 */
package com.garravan.irt.common.exception;

public class LicenseNotFoundException extends LicenseException {

    public LicenseNotFoundException() {
    }

    public LicenseNotFoundException(String message) {
        super(message);
    }

}
