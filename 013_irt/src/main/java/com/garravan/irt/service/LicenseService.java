/*
 * Declares license checks for an organization. They cover agent and monitored-system counts,
 * ticket counts, end dates per license area, recording and test-case runs per platform, and
 * per-object checks for testing, DevOps and migration. Every check keyed by an organization id
 * also takes a shouldValidateLicenseByType flag. Only validateLicense returns a result, as a
 * boolean; each other method returns nothing.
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

    /**
     * Takes the number of assigned systems from the caller. The Git-integration variant below has
     * the same parameters.
     */
    void validateNumberOfAgents(int assignedSystems, String organizationId, boolean shouldValidateLicenseByType);

    /**
     * Checks an IrtLicense and answers with a boolean. The next method takes a ProductLicense
     * instead and returns nothing.
     */
    boolean validateLicense(IrtLicense irtLicense);

    void validateLicenseAndThrowExceptionIfNotValid(ProductLicense license);

    void validateNumberOfAgentsWithGitIntegration(int assignedSystems, String organizationId, boolean shouldValidateLicenseByType);

    /**
     * Unlike the overload after it, this check receives no count of assigned systems.
     */
    void validateNumberOfSystemsForMonitoring(String organizationId, boolean shouldValidateLicenseByType);

    void validateNumberOfSystemsForMonitoring(int assignedSystems, String organizationId, boolean shouldValidateLicenseByType);

    void validateNumberOfTickets(int countOfTickets, TicketType ticketType, String organizationId, boolean shouldValidateLicenseByType);

    void validateTestingLicenseEndDate(String organizationId, boolean shouldValidateLicenseByType);

    void validateTestingOrPiToCpiMigrationLicenseEndDate(String organizationId, boolean shouldValidateLicenseByType);

    void validateRecordingCreation(String organizationId, Set<Platform> platformSet, boolean shouldValidateLicenseByType);

    void validateTestCaseRunning(String organizationId, Set<Platform> platformSet, boolean shouldValidateLicenseByType);

    void validateParticularTestCasesRunning(String organizationId, List<TestCase> testCases, boolean shouldValidateLicenseByType);

    void validateDevOpsLicenseEndDate(String organizationId, boolean shouldValidateLicenseByType);

    void validateMigrationLicenseEndDate(String organizationId, boolean shouldValidateLicenseByType);

    void validateMonitoringLicenseEndDate(String organizationId, boolean shouldValidateLicenseByType);

    /**
     * Works from TestCase objects. The overload after it takes test case ids plus a test run id.
     */
    void validateTestingObjectLicense(List<TestCase> testCases, String organizationId, boolean shouldValidateLicenseByType);

    void validateTestingObjectLicense(List<String> testCaseIds, String organizationId, String testRunId, boolean shouldValidateLicenseByType);

    /**
     * Works from tracked-object ids, while the next overload receives the tracked objects
     * themselves. Both also take a ticket type and a workflow id.
     */
    void validateDevOpsOrMigrationObjectLicenseByObjectIds(
        List<String> trackedObjectIds,
        TicketType ticketType,
        String organizationId,
        String workflowId,
        boolean shouldValidateLicenseByType
    );

    void validateDevOpsOrMigrationObjectLicense(
        List<TrackedObject> trackedObjects,
        TicketType ticketType,
        String organizationId,
        String workflowId,
        boolean shouldValidateLicenseByType
    );

    /**
     * Replaces the ticket type and workflow id of the two checks above with a
     * LicenseValidationType.
     */
    void validateDevOpsOrMigrationObjectLicense(
        List<TrackedObject> trackedObjects,
        LicenseValidationType licenseFlowType,
        String organizationId,
        boolean shouldValidateLicenseByType
    );

}
