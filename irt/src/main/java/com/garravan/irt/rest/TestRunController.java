package com.garravan.irt.rest;

import com.garravan.commons.Assert;
import com.garravan.irt.common.dto.request.CompareTestRunResultsRequest;
import com.garravan.irt.common.dto.request.IgnoreItemsRequest;
import com.garravan.irt.common.dto.request.UpdateTestCaseRequest;
import com.garravan.irt.common.dto.response.GetTestRunsByFilterResponse;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.ProMessagesRetrievingWay;
import com.garravan.irt.common.model.enumeration.TestingReportType;
import com.garravan.irt.common.model.stats.TestRunStatistics;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.framework.util.AuthorizationUtils;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.rest.publicapi.v1.dto.testrun.TestRunsSearchRequestV1;
import com.garravan.irt.rest.request.TestRunFilterRequest;
import com.garravan.irt.service.AgentService;
import com.garravan.irt.service.TestCaseService;
import com.garravan.irt.service.TestRunService;
import com.garravan.irt.service.UserService;
import com.garravan.irt.service.testcase.entry.TestCaseCreationService;
import com.garravan.irt.testing.comparison.TestingResultsComparisonService;
import com.garravan.irt.util.ProMessagesRetrievingWayResolver;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

import lombok.extern.slf4j.Slf4j;
import org.apache.camel.ProducerTemplate;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * Rest controller for management of test runs and their results.
 */
@Slf4j
@RestController
@RequestMapping("/api/test-run")
public class TestRunController extends BaseController {

    private final TestRunService testRunService;
    private final TestCaseService testCaseService;
    private final TestCaseCreationService testCaseCreationService;
    private final UserService userService;
    private final TestingResultsComparisonService testingResultsComparisonService;
    private final RuntimeStatisticsService runtimeStatisticsService;
    private final AgentService agentService;
    private final ProducerTemplate producerTemplate;
    private final BlobStoreEntryDao blobStoreEntryDao;

    /**
     * Endpoint for searching test runs by given criteria.
     *
     * @param testRunsRequest - request body with search criteria.
     * @return requested test runs with attached statistics information.
     */
    @PostMapping(
        value = "/search",
        produces = MediaType.APPLICATION_JSON_VALUE,
        consumes = MediaType.APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto searchTestRuns(@RequestBody TestRunsSearchRequestV1 testRunsRequest) {
        log.debug("POST /api/test-run/search Request body: {}", testRunsRequest);
        String organizationId = userService.retrieveOrganizationId();
        List<TestRun> foundTestRuns = testRunService.searchByCriteria(testRunsRequest.toTestRunSearchCriteria(organizationId));
        if (CollectionUtils.isNotEmpty(foundTestRuns)) {
            // Statistics come keyed by string for the whole organization and are matched to the
            // found runs afterwards, so one lookup serves every run in the result.
            Map<String, TestRunStatistics> testRunStatistics = runtimeStatisticsService.getTestRunStatistics(organizationId);
            TestRunStatistics.enrichTestRunsWithStatistics(foundTestRuns, testRunStatistics);
        }
        // foundTestRuns is returned whether or not it is empty; statistics are attached only when
        // at least one test run was found, so an empty search never loads the organization's
        // statistics.
        return ResponseDto.create()
            .data(foundTestRuns);
    }

    /**
     * Endpoint providing a way to filter test runs.
     *
     * @param testRunFilterRequest - investigated request with filter information.
     * @return test runs based on given filter information.
     */
    @PostMapping(
        value = "/filter",
        produces = MediaType.APPLICATION_JSON_VALUE,
        consumes = MediaType.APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getTestRunsByFilter(@RequestBody TestRunFilterRequest testRunFilterRequest) {
        log.debug("GET /api/test-run/filter. Request Body: {}", testRunFilterRequest);
        String organizationId = userService.retrieveOrganizationId();
        GetTestRunsByFilterResponse response = testRunService.getTestRunsByFilter(testRunFilterRequest.toTestRunFilter(organizationId));
        // Statistics are loaded only when the filter matched test runs, and they are added to the
        // list inside the filter response, so the returned response carries them.
        if (CollectionUtils.isNotEmpty(response.getTestRuns())) {
            Map<String, TestRunStatistics> testRunStatistics = runtimeStatisticsService.getTestRunStatistics(organizationId);
            TestRunStatistics.enrichTestRunsWithStatistics(response.getTestRuns(), testRunStatistics);
        }
        return ResponseDto.create()
            .data(response);
    }

    /**
     * Delete test runs including test results and test reports.
     *
     * @param testRunIds - ids of test runs that supposed to be deleted.
     * @return response dto with message based on success of deletion of test runs.
     */
    @DeleteMapping(
        produces = MediaType.APPLICATION_JSON_VALUE
    )
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto deleteTestRuns(@RequestBody List<String> testRunIds) {
        log.debug("DELETE /test-run Request body: {}", testRunIds);
        testRunService.deleteByIds(testRunIds, userService.retrieveOrganizationId());
        return ResponseDto.create()
            .message("Test Runs (including test run results and reports) were successfully deleted");
    }

    /**
     * Compare test run results by given request.
     *
     * @param request - request DTO with information, based on that, testing results will be selected and compared.
     * @return response dto with message based on success of starting of testing results comparison.
     */
    @PostMapping(
        value = "/compare-results",
        produces = MediaType.APPLICATION_JSON_VALUE,
        consumes = MediaType.APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto compareTestingResults(@RequestBody CompareTestRunResultsRequest request) {
        log.debug("POST /api/test-run/compare-results, Request body: {}", request);
        String organizationId = userService.retrieveOrganizationId();
        List<Pair<String, String>> testRunIdToTestRunResultIdPairs = testingResultsComparisonService
            .findAndPrepareTestingResultsForComparison(request, organizationId);
        // The comparison is started for every found pair before the count is read; the message
        // below only reports how many results were handed over, not whether any comparison
        // finished.
        testingResultsComparisonService.compareTestRunResults(testRunIdToTestRunResultIdPairs, organizationId);
        int countOfResultsToCompare = testRunIdToTestRunResultIdPairs.size();
        String responseMessage = null;
        // A request that matches no results still succeeds; only the message differs, so clients
        // must read the message rather than the status to tell "nothing to compare" apart.
        if (countOfResultsToCompare == 0) {
            responseMessage = "There is nothing to compare by this request";
        } else {
            responseMessage = String.format("%d testing results will be checked and compared asynchronously.", countOfResultsToCompare);
        }
        return ResponseDto.create()
            .message(responseMessage);
    }

    /**
     * Endpoint, which returns test run by given id.
     *
     * @param testRunId - id of investigated test run.
     * @return found test run.
     */
    @GetMapping(
        value = "/{id}",
        produces = MediaType.APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getTestRunById(@PathVariable("id") String testRunId) {
        log.debug("GET /api/test-run/{}", testRunId);
        String organizationId = userService.retrieveOrganizationId();
        TestRun testRun = testRunService.getByIdWithoutResults(testRunId, organizationId);
        ProMessagesRetrievingWay resolvedMessagesRetrievingWay = null;
        boolean batchMode = false;
        // Only test runs whose test system platform is PRO need an agent lookup; for every other
        // platform resolvedMessagesRetrievingWay stays null and is sent to the client as null.
        if (Platform.PRO.equals(testRun.getDeserializedAdditionalData().getTestSystemPlatform())) {
            // batchMode is always false here and is passed to the agent lookup unchanged.
            Agent testAgent = agentService.getById(testRun.getTestSystemAgentId(), organizationId, batchMode);
            resolvedMessagesRetrievingWay = ProMessagesRetrievingWayResolver.resolve(testAgent, testRun.getTestIntegrationObject());
        }
        return ResponseDto.create()
            .data(testRun)
            .customProperty("resolvedMessagesRetrievingWay", resolvedMessagesRetrievingWay != null ? resolvedMessagesRetrievingWay.name() : null)
            .customProperty(
                "irtSensitivePayloadViewer",
                String.valueOf(AuthorizationUtils.isAuthorityGranted("ROLE_IRTSensitivePayloadViewer"))
            )
            .customProperty(
                "adminOrIrtConfigurator",
                AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin") || AuthorizationUtils.isAuthorityGranted("ROLE_IRTConfigurator")
            );
    }

    /**
     * Resends not sent messages for given test runs.
     *
     * @param disableAutomaticPolling - whether automatic polling must be disabled.
     * @param testRunIds              - ids of test runs which messages supposed to be resent.
     * @return response dto with success message of resending of messages.
     */
    @PostMapping(
        value = "/resend-messages",
        produces = MediaType.APPLICATION_JSON_VALUE,
        consumes = MediaType.APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto resendMessages(
        @RequestParam(value = "disableAutomaticPolling", defaultValue = "false") String disableAutomaticPolling,
        @RequestBody Set<String> testRunIds
    ) {
        log.debug("POST /api/test-run/resend-messages?disableAutomaticPolling={}, request body: {}", disableAutomaticPolling, testRunIds);
        // Rejects a missing or empty set before anything is sent to the route, so the route always
        // receives at least one test run id.
        Assert.isTrue(CollectionUtils.isNotEmpty(testRunIds), "Test Run Ids must be not empty");
        String organizationId = userService.retrieveOrganizationId();
        Map<String, Object> headers = new HashMap<>();
        headers.put("organizationId", organizationId);
        // These headers are the whole contract with the Camel route: the organization, non-batch
        // mode, the resending flag and the polling flag all travel with the set of test run ids.
        headers.put("batchMode", false);
        headers.put("resendingMessages", true);
        // Boolean.parseBoolean turns anything other than "true" (ignoring case) into false, so an
        // unexpected value quietly leaves automatic polling enabled.
        headers.put("disableAutomaticPolling", Boolean.parseBoolean(disableAutomaticPolling));
        // The route is called through the producer template with the ids as body; the success
        // message below is returned once this call returns without throwing.
        producerTemplate.sendBodyAndHeaders(
            "direct:testing/sendRegressionTestMessageForTestRunsAndSubstituteBeReceiverChannelsIfNecessary",
            testRunIds,
            headers
        );
        return ResponseDto.create()
            .message("Not sent messages were successfully sent");
    }

    /**
     * Add items to ignore list by given request.
     *
     * @param request - request body with items to ignore list and integration object id.
     * @return response dto with message based on success of adding items to ignore list.
     */
    @PostMapping(
        value = "/add-to-ignore-list",
        produces = MediaType.APPLICATION_JSON_VALUE,
        consumes = MediaType.APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTConfigurator"})
    public ResponseDto ignoreItems(@RequestBody IgnoreItemsRequest request) {
        log.debug("POST /api/test-run/add-to-ignore-list, Request body: {}", request);
        testRunService.addToIgnoreList(request, userService.retrieveOrganizationId());
        return ResponseDto.create()
            .message("Ignore list was successfully updated!");
    }

    /**
     * Add integration flow steps to the ignoring list for particular integration flow
     *
     * @param request - request body with steps for integration object id.
     * @return response dto with message based on success of adding items to ignore list.
     */
    @PostMapping(
        value = "/{id}/add-steps-to-ignore",
        produces = MediaType.APPLICATION_JSON_VALUE,
        consumes = MediaType.APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTConfigurator"})
    public ResponseDto ignoreSteps(@PathVariable("id") String integrationObjectId, @RequestBody List<String> request) {
        log.debug("POST /api/test-run/{}/add-steps-to-ignore, Request body: {}", integrationObjectId, request);
        ResponseDto responseDto;
        // An empty or missing list skips the service call and still answers with status OK, only
        // with a different message.
        if (CollectionUtils.isNotEmpty(request)) {
            testRunService.addStepsToIgnore(integrationObjectId, request, userService.retrieveOrganizationId());
            responseDto = ResponseDto.create().message("Excluding list was successfully updated!");
        } else {
            responseDto = ResponseDto.create().message("Empty request!");
        }
        return responseDto;
    }

    /**
     * Provide way to download test report by given test run id.
     *
     * @param testRunId           - id of test run which test report must be downloaded.
     * @param httpServletResponse - servlet response for setting header into response.
     * @return array of bytes which represents test report.
     * @throws Exception - thrown when the test run can't be found or the report can't be loaded.
     */
    @GetMapping(
        value = "/report/{testRunId}/download",
        produces = MediaType.APPLICATION_OCTET_STREAM_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    public byte[] getTestRunReport(
        @PathVariable("testRunId") String testRunId,
        HttpServletResponse httpServletResponse
    ) throws Exception {
        log.debug("GET /api/test-run/report/{}/download", testRunId);
        // The lookup is scoped to the caller's organization, so an id from another organization is
        // reported as not found in the same way as an unknown id.
        TestRun testRun = testRunService.getByIdAndOrganizationId(testRunId, userService.retrieveOrganizationId());
        if (testRun == null) {
            throw new ApplicationException(String.format("Cannot find test run with id %s", testRunId));
        }
        // The report is read with the test run's own excel report id and organization; the payload
        // entry is loaded for every report type, not only for Excel reports.
        BlobStoreEntry payloadEntry = blobStoreEntryDao.getDecompressedEntry(testRun.getExcelReportId(), testRun.getOrganizationId());
        // Excel reports always get the "xlsx" extension; any other report type takes its extension
        // from the stored entry's additional data, so for example a title "Nightly" with extension
        // "pdf" downloads as Nightly.pdf.
        String extension = testRun.getReportType().equals(TestingReportType.EXCEL_REPORT)
            ? "xlsx"
            : payloadEntry.getDeserializedAdditionalData().getExtension();
        String headerKey = "Content-Disposition";
        // The entity title is placed inside the quoted filename as it is, so the downloaded file
        // name follows the test run title.
        String headerValue = String.format(
            "attachment; filename=\"%s.%s\"",
            testRun.getEntityTitle(),
            extension
        );
        // The header must be set before the body is returned, because the body is written once
        // this method returns.
        httpServletResponse.setHeader(headerKey, headerValue);
        return payloadEntry.getPayload();
    }

    /**
     * Endpoint which is responsible for processing of request to create new test case.
     *
     * @param testRunId        - test run id of test run which results will be used for creation of new test case.
     * @param testRunResultIds - ids of test run results which will be used for creation of new test case.
     * @return response dto with information about success or fail of operation of creation of new test case.
     * @throws Exception - thrown when can't create new test case.
     */
    @PostMapping(
        value = "/{id}/testcase",
        produces = MediaType.APPLICATION_JSON_VALUE,
        consumes = MediaType.APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager"})
    @ResponseBody
    public ResponseDto createNewTestCase(
        @PathVariable("id") String testRunId,
        @RequestBody List<String> testRunResultIds
    ) throws Exception {
        log.debug("POST /test-run/{}/testcase", testRunId);
        // Both the organization and the current user name are passed, so the new test case belongs
        // to the caller's organization and is created in the caller's name.
        testCaseCreationService.createTestCaseByTestRunResults(testRunId, testRunResultIds, userService.retrieveOrganizationId(), userService.retrieveCurrentUserName());
        return ResponseDto.create()
            .message("New testcase was successfully created");
    }

    /**
     * Endpoint responsible for update of test case based on test run results.
     *
     * @param updateTestCaseRequest - DTO request with information about test run result, based on which test case will be updated.
     * @return response dto with information about success or fail of operation of test case update based on test run result.
     */
    @PutMapping(
        value = "/update-test-case",
        produces = MediaType.APPLICATION_JSON_VALUE,
        consumes = MediaType.APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager"})
    @ResponseBody
    public ResponseDto updateTestCaseBasedOnTestRunResults(@RequestBody UpdateTestCaseRequest updateTestCaseRequest) {
        log.debug("PUT /test-run/update-test-case. Request body: {}", updateTestCaseRequest);
        // The update is done in the caller's organization and under the caller's user name, as
        // test case creation is above.
        testCaseService.updateTestCaseBasedOnTestRunResults(updateTestCaseRequest, userService.retrieveOrganizationId(), userService.retrieveCurrentUserName());
        return ResponseDto.create()
            .message("Testcase was successfully updated");
    }

    /**
     * All dependencies are passed through this constructor and kept in final fields, so each
     * controller instance always has the same services.
     */
    public TestRunController(
        final TestRunService testRunService,
        final TestCaseService testCaseService,
        final TestCaseCreationService testCaseCreationService,
        final UserService userService,
        final TestingResultsComparisonService testingResultsComparisonService,
        final RuntimeStatisticsService runtimeStatisticsService,
        final AgentService agentService,
        final ProducerTemplate producerTemplate, final BlobStoreEntryDao blobStoreEntryDao
    ) {
        this.testRunService = testRunService;
        this.testCaseService = testCaseService;
        this.testCaseCreationService = testCaseCreationService;
        this.userService = userService;
        this.testingResultsComparisonService = testingResultsComparisonService;
        this.runtimeStatisticsService = runtimeStatisticsService;
        this.agentService = agentService;
        this.producerTemplate = producerTemplate;
        this.blobStoreEntryDao = blobStoreEntryDao;
    }
}
