/*
 * Picks which licence end-date check runs before a test case is created, passing the organization
 * id and batch flag straight to the licence service.
 */
package com.garravan.irt.service.testcase.licence;

import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.service.LicenseService;

import lombok.AllArgsConstructor;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class TestCaseLicenceValidator {

    private final LicenseService licenseService;

    public void validateLicenseForTestCaseCreation(
        Platform platform,
        boolean migratedFromProToCpi,
        String organizationId,
        boolean batchMode
    ) {
        // A null platform that was not migrated takes this first branch, because null is not equal
        // to PRO.
        if (!migratedFromProToCpi && Platform.PRO != platform) {
            licenseService.validateTestingLicenseEndDate(organizationId, batchMode);
        } else {
            licenseService.validateTestingOrPiToCpiMigrationLicenseEndDate(organizationId, batchMode);
        }
    }

}
