/*
 * LicenseException subtype that keeps the upload license request next to its message and cause.
 */
package com.garravan.irt.common.exception;

import com.garravan.irt.common.dto.license.UploadLicenseRequestDto;

public class LicenseServerConnectionException extends LicenseException {

    private UploadLicenseRequestDto uploadLicenseRequestDto;

    /**
     * The only constructor, so a message, a cause and the request must all be supplied.
     */
    public LicenseServerConnectionException(String message, Throwable cause, UploadLicenseRequestDto uploadLicenseRequestDto) {
        super(message, cause);
        this.uploadLicenseRequestDto = uploadLicenseRequestDto;
    }

    /**
     * Returns the request exactly as it was passed in.
     */
    public UploadLicenseRequestDto getUploadLicenseRequestDto() {
        return uploadLicenseRequestDto;
    }
}
