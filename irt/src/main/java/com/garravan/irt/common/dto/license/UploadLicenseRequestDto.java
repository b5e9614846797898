/*
 * Bundles a license id, its IrtLicenseActualData and a list of object signing requests into one
 * upload payload. Lombok adds getters and setters, and the empty constructor allows filling it
 * field by field.
 */
package com.garravan.irt.common.dto.license;

import com.garravan.irt.common.model.license.IrtLicenseActualData;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

@Getter
@Setter
@ToString
public class UploadLicenseRequestDto {

    private String licenseId;
    private IrtLicenseActualData irtLicenseActualData;
    private List<SignObjectLicenseRequest> objectLicenseRequests;

    public UploadLicenseRequestDto() {

    }

    /**
     * Keeps the given list reference as it is, so a null list stays null.
     */
    public UploadLicenseRequestDto(
            String licenseId,
            IrtLicenseActualData irtLicenseActualData,
            List<SignObjectLicenseRequest> objectLicenseRequests
    ) {
        this.licenseId = licenseId;
        this.irtLicenseActualData = irtLicenseActualData;
        this.objectLicenseRequests = objectLicenseRequests;
    }
}
