/*
 * Checks an organization's licences before test cases are created. The platform and the migration
 * flag choose which end-date check runs, and the per-object licence check follows in both
 * branches.
 */
package com.garravan.irt.service.testcase.licence;

import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.service.LicenseService;

import java.util.List;

import lombok.AllArgsConstructor;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class TestCaseLicenceValidator {

    private final LicenseService licenseService;

    public void validateLicenseForTestCaseCreation(List<String> agentObjectIds, String landscapeId, Platform platform, boolean migratedFromProToCpi, String organizationId, boolean batchMode) {
        // A PRO platform or a PRO-to-CPI migration takes the migration-aware end-date check. Any
        // other platform, including a null one, takes the plain testing check.
        if (migratedFromProToCpi || Platform.PRO == platform) {
            licenseService.validateTestingOrPiToCpiMigrationLicenseEndDate(organizationId, batchMode);
        } else {
            licenseService.validateTestingLicenseEndDate(organizationId, batchMode);
        }
        licenseService.validateTestingObjectLicense(agentObjectIds, landscapeId, organizationId, batchMode);
    }

}
