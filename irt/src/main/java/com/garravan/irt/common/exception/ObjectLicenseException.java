/*
 * A LicenseException that carries the missing-object license data next to its message, so a
 * handler can read through the getter which objects lacked licenses.
 */
package com.garravan.irt.common.exception;

import com.garravan.irt.common.dto.license.MissingObjectLicenseData;
import lombok.Getter;

@Getter
public class ObjectLicenseException extends LicenseException {

    private MissingObjectLicenseData missingObjectLicenseData;

    public ObjectLicenseException(String message, MissingObjectLicenseData missingObjectLicenseData) {
        super(message);
        this.missingObjectLicenseData = missingObjectLicenseData;
    }
}
