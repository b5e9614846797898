/*
 * Declares reads of TestingTemplateRun records by id, template, suite run or criteria. It also
 * declares deletion by a list of ids and report building over a list of run ids, with reports
 * returned as byte arrays.
 */
package com.garravan.irt.common.facade;

import com.garravan.irt.common.dto.criteria.TestingTemplateRunSearchCriteria;
import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.common.model.TestingTemplateRun;

import java.util.List;
import java.util.Set;

public interface TestingTemplateRunServiceFacade {

    TestingTemplateRun getLastTestingTemplateRunByTestingTemplateId(String testingTemplateId, String organizationId, boolean copyOwnerUser);

    TestingTemplateRun getTestingTemplateRunWithTestingTemplateByIdAndOrganizationId(String testingTemplateRunId, String organizationId);

    TestingTemplateRun getTestingTemplateRunByIdAndOrganizationId(String testingTemplateRunId, String organizationId);

    void delete(List<String> testingTemplateRunIds, String organizationId, boolean isAssertNotEmptyNeeded);

    TestingTemplateRun getTestingSuiteRunByTestingSuiteRunId(String testingSuiteRunId, String organizationId);

    List<TestingTemplateRun> getTestingTemplateRuns(TestingTemplateRunSearchCriteria searchCriteria, boolean initTestRuns);

    /**
     * The only method here with a checked exception, so callers must catch or declare
     * LicenseException; it returns a String.
     */
    String createTestCaseInPit(String testingTemplateRunId, String organizationId) throws LicenseException;

    /**
     * Returns a boolean for the same run-id list and organization that buildDiffReport and
     * buildProcessedMessagesReport take.
     */
    boolean checkBeforeBuildingReport(List<String> testingTemplateRunIds, String organizationId);

    byte[] buildDiffReport(List<String> testingTemplateRunIds, String organizationId);

    byte[] buildProcessedMessagesReport(List<String> testingTemplateRunIds, String organizationId);

    /**
     * Takes a Set of suite run ids and returns the unfinished test run ids as a List for that
     * organization.
     */
    List<String> getUnfinishedTestRunIds(String organizationId, Set<String> testSuiteRunIds);
}
