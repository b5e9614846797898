/*
 * Base class for test-case controllers whose helpers create, update, link, unlink and delete test
 * cases. Each helper adds the caller's organization id from UserService before delegating to
 * TestCaseService or TestCaseCreationService. Manual creation first parses a JSON string into
 * CreateTestcasesManuallyRequest, then lets ZipHelper fill that request from an uploaded archive,
 * and only then calls the creation service, so the archive contents must be in place before that
 * call.
 */
package com.garravan.irt.rest.abstract_controllers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.irt.common.dto.request.CreateTestcasesManuallyRequest;
import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.rest.BaseController;
import com.garravan.irt.rest.publicapi.v1.dto.testcase.CreateTestCaseFromRecordingRequestRequestV1;
import com.garravan.irt.rest.publicapi.v1.dto.testcase.TestCaseUpdateRequestV1;
import com.garravan.irt.rest.utils.ZipHelper;
import com.garravan.irt.service.TestCaseService;
import com.garravan.irt.service.UserService;
import com.garravan.irt.service.testcase.entry.TestCaseCreationService;

import java.io.IOException;
import java.util.List;

import org.springframework.web.multipart.MultipartFile;

public abstract class AbstractTestCaseController extends BaseController {

    protected final TestCaseService testCaseService;

    protected final UserService userService;

    protected final TestCaseCreationService testCaseCreationService;

    /**
     * Creates test cases from a list of recording requests in the caller's organization and
     * returns the created test cases.
     */
    protected List<TestCase> doCreateTestCasesFromRecordingRequests(List<CreateTestCaseFromRecordingRequestRequestV1> requests) {
        return testCaseCreationService.createFromRecordingRequests(requests, userService.retrieveOrganizationId());
    }

    protected List<TestCase> doCreateTestCase(MultipartFile zipArchive, String request) throws IOException, LicenseException {
        // A new ObjectMapper with default settings is built on each call, not a shared configured
        // instance; malformed JSON surfaces as an IOException.
        CreateTestcasesManuallyRequest requestBody = new ObjectMapper().readValue(request.getBytes(), CreateTestcasesManuallyRequest.class);
        // Fills requestBody in place from the archive; it must run before createManually, which
        // receives the same object.
        ZipHelper.extractArchiveAndFillRequest(zipArchive, requestBody);
        return testCaseCreationService.createManually(requestBody, userService.retrieveOrganizationId());
    }

    /**
     * Unlike doCreateTestCase, the request arrives already deserialized and no archive is
     * extracted here.
     */
    protected List<TestCase> doCreateTestCaseByArchiveFromServer(CreateTestcasesManuallyRequest request) throws IOException {
        return testCaseCreationService.createManuallyByArchiveFromServer(request, userService.retrieveOrganizationId());
    }

    /**
     * Linking and unlinking both take one test case id and one test object id, scoped to the
     * caller's organization.
     */
    protected void doLinkTestObjectToTestCase(String testCaseId, String testObjectId) {
        testCaseService.linkTestObjectsToTestCase(testCaseId, testObjectId, userService.retrieveOrganizationId());
    }

    protected void doDeleteLinkToTestObject(String testCaseId, String testObjectId) {
        testCaseService.deleteLinkToTestObject(testCaseId, testObjectId, userService.retrieveOrganizationId());
    }

    protected void doUpdateTestCase(TestCaseUpdateRequestV1 updateTestCaseRequest) {
        testCaseService.updateTestCase(updateTestCaseRequest, userService.retrieveOrganizationId());
    }

    /**
     * The whole list of ids is passed in a single call to deleteTestCases.
     */
    protected void doDeleteTestCases(List<String> testCaseIds) {
        testCaseService.deleteTestCases(testCaseIds, userService.retrieveOrganizationId());
    }

    public AbstractTestCaseController(
            final TestCaseService testCaseService,
            final UserService userService,
            final TestCaseCreationService testCaseCreationService
    ) {
        this.testCaseService = testCaseService;
        this.userService = userService;
        this.testCaseCreationService = testCaseCreationService;
    }
}
