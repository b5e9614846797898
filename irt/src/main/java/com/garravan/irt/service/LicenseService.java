/*
 * Declares the license checks that the service layer runs before agent, ticket, monitoring,
 * testing, DevOps, replication and migration work, most of them scoped by organization id. All but
 * two methods return nothing and take a throwException flag, so the caller decides whether a
 * failed check should raise an exception. validateLicense instead reports its outcome as a
 * boolean. The checks fall into three groups: counts against limits, license end dates per product
 * area, and per-object entitlement for test cases or tracked objects.
 */
package com.garravan.irt.service;

import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.LicenseValidationType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TicketType;
import com.garravan.irt.common.model.license.IrtLicense;
import com.garravan.irt.license.ProductLicense;

import java.util.List;
import java.util.Set;

public interface LicenseService {

    void validateNumberOfAgents(int numberOfAgents, String organizationId, boolean throwException);

    boolean validateLicense(IrtLicense irtLicense);

    void validateLicenseAndThrowExceptionIfNotValid(ProductLicense productLicense);

    void validateNumberOfAgentsWithGitIntegration(int numberOfAgents, String organizationId, boolean throwException);

    /**
     * Overload with no count argument, while the next overload takes the number of systems from
     * the caller.
     */
    void validateNumberOfSystemsForMonitoring(String organizationId, boolean throwException);

    void validateNumberOfSystemsForMonitoring(int numberOfSystems, String organizationId, boolean throwException);

    void validateNumberOfTickets(int numberOfTickets, TicketType ticketType, String organizationId, boolean throwException);

    void validateTestingLicenseEndDate(String organizationId, boolean throwException);

    void validateTestingOrPiToCpiMigrationLicenseEndDate(String organizationId, boolean throwException);

    void validatePiToCpiMigrationLicenseEndDate(String organizationId, boolean throwException);

    void validateRecordingCreation(String organizationId, Set<Platform> platforms, boolean throwException);

    void validateTestCaseRunning(String organizationId, Set<Platform> platforms, boolean throwException);

    void validateParticularTestCasesRunning(String organizationId, List<TestCase> testCases, boolean throwException);

    void validateDevOpsLicenseEndDate(String organizationId, boolean throwException);

    void validateReplicationLicenseEndDate(String organizationId, boolean throwException);

    void validateMigrationLicenseEndDate(String organizationId, boolean throwException);

    void validateMonitoringLicenseEndDate(String organizationId, boolean throwException);

    void validateTestingObjectLicense(List<TestCase> testCases, String organizationId, boolean throwException);

    /**
     * Overload that takes test cases as plain strings plus an object type, for callers that hold
     * only those strings rather than TestCase objects.
     */
    void validateTestingObjectLicense(List<String> testCases, String organizationId, String objectType, boolean throwException);

    /**
     * Counterpart of the next method that takes tracked-object ids instead of TrackedObject
     * instances, with the same ticket type and object type arguments.
     */
    void validateDevOpsOrMigrationObjectLicenseByObjectIds(List<String> trackedObjectIds, TicketType ticketType, String organizationId, String objectType, boolean throwException);

    void validateDevOpsOrMigrationObjectLicense(List<TrackedObject> trackedObjects, TicketType ticketType, String organizationId, String objectType, boolean throwException);

    /**
     * Overload in which a single LicenseValidationType takes the place of the ticket type and
     * object type pair.
     */
    void validateDevOpsOrMigrationObjectLicense(List<TrackedObject> trackedObjects, LicenseValidationType licenseValidationType, String organizationId, boolean throwException);
}
