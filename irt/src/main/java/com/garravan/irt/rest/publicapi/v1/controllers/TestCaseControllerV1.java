/*
 * Exposes the version 1 public REST endpoints for test cases under /api/v1/test-case, with each
 * handler guarded by a Spring Security authority check that runs before the method body. Read,
 * search, clean and run requests go to the injected internal TestCaseController, and the handler
 * casts the payload of the returned ResponseDto to the expected model type. Create, delete, link,
 * unlink and update requests call do* methods inherited from AbstractTestCaseController. Model
 * objects are converted to V1 DTOs through TestCaseStructMapperV1 or
 * IntegrationObjectV1.fromIntegrationObject before they are returned. Void handlers answer 200
 * with an empty body.
 */
package com.garravan.irt.rest.publicapi.v1.controllers;

import com.garravan.irt.common.dto.request.CreateTestcasesManuallyRequest;
import com.garravan.irt.common.dto.response.GetTestCasesByFilterResponse;
import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.rest.TestCaseController;
import com.garravan.irt.rest.abstract_controllers.AbstractTestCaseController;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.rest.publicapi.v1.dto.integrationobject.IntegrationObjectV1;
import com.garravan.irt.rest.publicapi.v1.dto.testcase.CreateTestCaseFromRecordingRequestRequestV1;
import com.garravan.irt.rest.publicapi.v1.dto.testcase.RunTestsRequestV1;
import com.garravan.irt.rest.publicapi.v1.dto.testcase.RunTestsResponseV1;
import com.garravan.irt.rest.publicapi.v1.dto.testcase.TestCaseStructMapperV1;
import com.garravan.irt.rest.publicapi.v1.dto.testcase.TestCaseUpdateRequestV1;
import com.garravan.irt.rest.publicapi.v1.dto.testcase.TestCaseV1;
import com.garravan.irt.rest.publicapi.v1.dto.testcase.TestCaseWithFilledAdditionalPropertiesV1;
import com.garravan.irt.rest.publicapi.v1.dto.testcase.TestCasesSearchRequestV1;
import com.garravan.irt.rest.request.TestCaseFilterRequest;
import com.garravan.irt.service.TestCaseService;
import com.garravan.irt.service.UserService;
import com.garravan.irt.service.testcase.entry.TestCaseCreationService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import static org.springframework.http.HttpStatus.OK;
import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

/**
 * The superclass holds the services passed up by the constructor and supplies every do* method
 * called below, so these handlers only log, delegate and convert.
 */
@RestController
@RequestMapping("/api/v1/test-case")
public class TestCaseControllerV1 extends AbstractTestCaseController {

    /**
     * Only the create, delete, link and update handlers write to this logger, at debug level, and
     * each of them logs the raw request body or path values.
     */
    private static final Logger log = LoggerFactory.getLogger(TestCaseControllerV1.class);

    /**
     * The read, clean and run endpoints reuse this internal controller's logic and then unwrap its
     * ResponseDto rather than calling services directly.
     */
    private final TestCaseController testCaseController;

    public TestCaseControllerV1(TestCaseCreationService testCaseCreationService,
                                TestCaseService testCaseService,
                                UserService userService,
                                TestCaseController testCaseController) {
        // The superclass takes its services in a different order from this constructor's
        // parameters, so a change to either signature must keep the arguments matched by type.
        super(testCaseService, userService, testCaseCreationService);
        this.testCaseController = testCaseController;
    }

    @Operation(summary = "Get test case by id")
    @PreAuthorize("hasAuthority('test-case:read')")
    @GetMapping(value = "/{id}", produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(OK)
    public TestCaseV1 getTestCaseById(@PathVariable("id") String testCaseId) {
        ResponseDto responseDto = testCaseController.getTestCaseById(testCaseId);
        // The cast relies on the delegate storing a single TestCase as the response data, and any
        // other payload type fails here with a ClassCastException.
        TestCase testCase = (TestCase) responseDto.getData();
        return TestCaseStructMapperV1.INSTANCE.testCaseToTestCaseV1(testCase);
    }

    @Operation(summary = "Search test cases")
    @PreAuthorize("hasAuthority('test-case:read')")
    @PostMapping(value = "/search", consumes = APPLICATION_JSON_VALUE, produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(OK)
    public List<TestCaseWithFilledAdditionalPropertiesV1> searchTestCases(@RequestBody TestCasesSearchRequestV1 testCasesRequest) {
        // The V1 search request is passed to the internal controller unchanged, and every public
        // search call fixes the second argument to false.
        ResponseDto responseDto = testCaseController.searchTestCases(testCasesRequest, false);
        List<TestCase> testCases = (List<TestCase>) responseDto.getData();
        return TestCaseStructMapperV1.INSTANCE.testCaseListToTestCaseWithFilledAdditionalPropertiesV1List(testCases);
    }

    @Operation(summary = "Select linked test cases")
    @PreAuthorize("hasAuthority('test-case:read')")
    @PostMapping(value = "/linked-test-cases", consumes = APPLICATION_JSON_VALUE, produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(OK)
    public List<TestCaseWithFilledAdditionalPropertiesV1> selectLinkedTestCases(@RequestBody TestCaseFilterRequest testCaseFilterRequest) {
        ResponseDto responseDto = testCaseController.selectLinkedTestCases(testCaseFilterRequest);
        // Unlike search, this delegate wraps its result in a GetTestCasesByFilterResponse, so the
        // handler returns only the test case list and drops the other fields of that wrapper.
        GetTestCasesByFilterResponse getTestCasesByFilterResponse = (GetTestCasesByFilterResponse) responseDto.getData();
        List<TestCase> testCases = getTestCasesByFilterResponse.getTestCases();
        return TestCaseStructMapperV1.INSTANCE.testCaseListToTestCaseWithFilledAdditionalPropertiesV1List(testCases);
    }

    @Operation(summary = "Create test cases from recording requests")
    @PreAuthorize("hasAuthority('test-case:create')")
    @PostMapping(value = "/create-from-recordings", consumes = APPLICATION_JSON_VALUE, produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(OK)
    @ApiResponses(@ApiResponse(responseCode = "200", description = "Test cases were created"))
    public List<TestCaseV1> createTestCasesFromRecordingRequests(
        @RequestBody List<CreateTestCaseFromRecordingRequestRequestV1> requests
    ) throws LicenseException {
        log.debug("POST /api/v1/test-case/create-from-recordings. Request body: {}", requests);
        // Creation is done by the inherited method, and this handler only converts the created
        // test cases one by one, keeping their order, so an empty result yields an empty JSON
        // array.
        List<TestCase> testCases = doCreateTestCasesFromRecordingRequests(requests);
        List<TestCaseV1> testCaseV1List = new ArrayList<>();
        for (TestCase testCase : testCases) {
            testCaseV1List.add(TestCaseStructMapperV1.INSTANCE.testCaseToTestCaseV1(testCase));
        }
        return testCaseV1List;
    }

    @Operation(summary = "Delete test cases")
    @PreAuthorize("hasAuthority('test-case:delete')")
    @DeleteMapping(value = "/delete", produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(OK)
    @ApiResponses(@ApiResponse(responseCode = "200", description = "Selected test cases with all their messages, test running results and reports were deleted"))
    public void deleteTestCases(@RequestBody List<String> testCaseIds) {
        log.debug("DELETE /api/v1/test-case/delete. Request body: {}", testCaseIds);
        // The ids arrive as a JSON array in the body of the DELETE request and are passed as they
        // are to the inherited delete logic.
        doDeleteTestCases(testCaseIds);
    }

    @Operation(summary = "Clean test cases")
    @PreAuthorize("hasAuthority('test-case:clean')")
    @DeleteMapping(value = "/clean", produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(OK)
    @ApiResponses(@ApiResponse(responseCode = "200", description = "All test running results and reports were deleted"))
    public void cleanTestCases(@RequestBody List<String> testCaseIds) {
        // The ResponseDto returned by the internal clean call is discarded, so the client gets
        // only the 200 status.
        testCaseController.cleanTestCases(testCaseIds);
    }

    @Operation(summary = "Run test cases")
    @PreAuthorize("hasAuthority('test-case:run')")
    @RequestMapping(
        value = "/run",
        method = RequestMethod.POST,
        produces = APPLICATION_JSON_VALUE,
        consumes = APPLICATION_JSON_VALUE
    )
    @ResponseStatus(OK)
    @ApiResponses(@ApiResponse(responseCode = "200", description = "Test cases were run"))
    public RunTestsResponseV1 runTests(
        @RequestParam(value = "disableAutomaticPolling", defaultValue = "true") String disableAutomaticPolling,
        @RequestBody RunTestsRequestV1 runTestsRequest
    ) {
        // The polling flag stays a raw string: it defaults to "true" when the query parameter is
        // absent, and any other text is forwarded without being checked.
        ResponseDto responseDto = testCaseController.runTests(disableAutomaticPolling, runTestsRequest);
        // The delegate's payload is expected to be a list of strings, which is wrapped unchanged
        // in the V1 run response.
        return new RunTestsResponseV1((List<String>) responseDto.getData());
    }

    @Operation(summary = "Create test cases from archive")
    @PreAuthorize("hasAuthority('test-case:create')")
    @PostMapping(produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(OK)
    @ApiResponses(@ApiResponse(responseCode = "200", description = "Test cases were created"))
    public List<TestCaseV1> createTestCase(
        @RequestPart("payloads") MultipartFile zipArchive,
        @RequestParam("request") String request
    ) throws IOException, LicenseException {
        log.debug("POST /api/v1/test-case. Request body: {}", request);
        // Reading the uploaded archive can throw IOException, which propagates to the caller along
        // with LicenseException.
        List<TestCase> testCases = doCreateTestCase(zipArchive, request);
        List<TestCaseV1> testCaseV1List = new ArrayList<>();
        for (TestCase testCase : testCases) {
            testCaseV1List.add(TestCaseStructMapperV1.INSTANCE.testCaseToTestCaseV1(testCase));
        }
        return testCaseV1List;
    }

    @Operation(summary = "Create test cases from archive from server")
    @PreAuthorize("hasAuthority('test-case:create')")
    @PostMapping(value = "/create-by-archive-from-server", produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(OK)
    @ApiResponses(@ApiResponse(responseCode = "200", description = "Test cases were created"))
    public List<TestCaseV1> createTestCaseByArchiveFromServer(
        @RequestBody CreateTestcasesManuallyRequest request
    ) throws IOException, LicenseException {
        log.debug("POST /api/v1/test-case/create-by-archive-from-server. Request body: {}", request);
        // Unlike the upload endpoint, this one receives no file content: the JSON body is passed
        // to the inherited method, which locates the archive on the server side.
        List<TestCase> testCases = doCreateTestCaseByArchiveFromServer(request);
        List<TestCaseV1> testCaseV1List = new ArrayList<>();
        for (TestCase testCase : testCases) {
            testCaseV1List.add(TestCaseStructMapperV1.INSTANCE.testCaseToTestCaseV1(testCase));
        }
        return testCaseV1List;
    }

    @Operation(summary = "Link test object to test case")
    @PreAuthorize("hasAuthority('test-case:update')")
    @PostMapping(value = "/{testCaseId}/link-integration-object/{testObjectId}", produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(OK)
    @ApiResponses(@ApiResponse(responseCode = "200", description = "Test object was added to test case"))
    public void linkTestObjectToTestCase(
        @PathVariable("testCaseId") String testCaseId,
        @PathVariable("testObjectId") String testObjectId
    ) throws LicenseException {
        log.debug("POST /api/v1/test-case/{}/link-integration-object/{}", testCaseId, testObjectId);
        // A LicenseException thrown by the inherited link logic is not caught here and propagates
        // to the caller.
        doLinkTestObjectToTestCase(testCaseId, testObjectId);
    }

    @Operation(summary = "Delete link to test object from test case")
    @DeleteMapping(value = "/{testCaseId}/link-integration-object/{testObjectId}", produces = APPLICATION_JSON_VALUE)
    @PreAuthorize("hasAuthority('test-case:update')")
    @ResponseStatus(OK)
    @ApiResponses(@ApiResponse(responseCode = "200", description = "Link to test object was deleted"))
    public void deleteLinkToTestObject(
        @PathVariable("testCaseId") String testCaseId,
        @PathVariable("testObjectId") String testObjectId
    ) {
        // No debug line is logged for this endpoint, unlike the matching link endpoint.
        doDeleteLinkToTestObject(testCaseId, testObjectId);
    }

    @Operation(summary = "Select linked test objects")
    @PreAuthorize("hasAuthority('test-case:read')")
    @GetMapping(value = "/{id}/linked-integration-objects", produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(OK)
    public List<IntegrationObjectV1> selectLinkedTestObjects(@PathVariable("id") String id) {
        ResponseDto responseDto = testCaseController.selectLinkedTestObjects(id);
        // The cast assumes the delegate returns a list of IntegrationObject. Each element is
        // converted by a static factory rather than by the mapper used elsewhere in this class.
        List<IntegrationObject> integrationObjects = (List<IntegrationObject>) responseDto.getData();

        List<IntegrationObjectV1> integrationObjectV1List = new ArrayList<>();
        for (IntegrationObject integrationObject : integrationObjects) {
            integrationObjectV1List.add(IntegrationObjectV1.fromIntegrationObject(integrationObject));
        }
        return integrationObjectV1List;
    }

    @Operation(summary = "Update test case")
    @PreAuthorize("hasAuthority('test-case:update')")
    @PutMapping(value = "/update", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @ResponseStatus(OK)
    @ApiResponses(@ApiResponse(responseCode = "200", description = "Test case was updated"))
    public void updateTestCase(@RequestBody TestCaseUpdateRequestV1 updateTestCaseRequest) {
        log.debug("PUT /api/v1/test-case/update. Request body: {}", updateTestCaseRequest);
        // The V1 update request object is passed as it is to the inherited update logic, and
        // nothing is returned.
        doUpdateTestCase(updateTestCaseRequest);
    }
}
