/*
 * Exposes REST endpoints under /api/testing-template-run for reading, searching, reporting on,
 * deleting, exporting and resending test suite runs. Each handler works in the organization that
 * userService resolves for the current caller. Most handlers log the request, resolve that
 * organization id and delegate to TestingTemplateRunService, then wrap the result in a ResponseDto
 * or return raw bytes with a Content-Disposition attachment header. The two read handlers attach
 * per-test-run statistics from RuntimeStatisticsService. Two handlers add an
 * exportToPitIsAvailable flag, which depends on whether the testing license check throws, and
 * resending hands unfinished test run ids to a Camel direct route.
 */
package com.garravan.irt.rest;

import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TestingTemplateRun;
import com.garravan.irt.common.model.enumeration.TestingReportType;
import com.garravan.irt.common.model.stats.TestRunStatistics;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.rest.publicapi.v1.dto.testingtemplaterun.TestingTemplateRunsSearchRequestV1;
import com.garravan.irt.service.BlobStoreService;
import com.garravan.irt.service.LicenseService;
import com.garravan.irt.service.TestingTemplateRunService;
import com.garravan.irt.service.UserService;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

import org.apache.camel.ProducerTemplate;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/api/testing-template-run")
public class TestingTemplateRunController {

    private static final Logger log = LoggerFactory.getLogger(TestingTemplateRunController.class);

    private final TestingTemplateRunService testingTemplateRunService;
    private final BlobStoreService blobStoreService;
    private final UserService userService;
    private final LicenseService licenseService;
    /**
     * Supplies an organization-wide map of TestRunStatistics keyed by string, which both
     * single-run read handlers use to enrich test runs.
     */
    private final RuntimeStatisticsService runtimeStatisticsService;
    /**
     * Used only by resendMessages, to pass test run ids and headers into a Camel route.
     */
    private final ProducerTemplate producerTemplate;

    public TestingTemplateRunController(final TestingTemplateRunService testingTemplateRunService,
                                        final BlobStoreService blobStoreService,
                                        final UserService userService,
                                        final LicenseService licenseService,
                                        final RuntimeStatisticsService runtimeStatisticsService,
                                        final ProducerTemplate producerTemplate) {
        this.testingTemplateRunService = testingTemplateRunService;
        this.blobStoreService = blobStoreService;
        this.userService = userService;
        this.licenseService = licenseService;
        this.runtimeStatisticsService = runtimeStatisticsService;
        this.producerTemplate = producerTemplate;
    }

    /**
     * The path id is a testing template id, not a run id. The handler returns that template's
     * latest run together with the string "true" or "false" as the exportToPitIsAvailable custom
     * property.
     */
    @GetMapping(value = "/{id}/last-result", produces = MediaType.APPLICATION_JSON_VALUE + ";charset=UTF-8")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getLastTestingTemplateRunByTestingTemplateId(@PathVariable(value = "id") String testingTemplateId) {
        log.debug("GET /api/testing-template-run/{}/last-result", testingTemplateId);
        String organizationId = userService.retrieveOrganizationId();
        boolean exportToPitIsAvailable;
        // The license check serves only as a yes/no probe. Returning normally means export is
        // available, while a LicenseException means it is not. Any other exception still
        // propagates and fails the request.
        try {
            licenseService.validateTestingLicenseEndDate(organizationId, false);
            exportToPitIsAvailable = true;
        } catch (LicenseException ex) {
            exportToPitIsAvailable = false;
        }
        // A null result is tolerated: the check below skips enrichment, and the response data is
        // then null.
        TestingTemplateRun testingTemplateRun = testingTemplateRunService.getLastTestingTemplateRunByTestingTemplateId(testingTemplateId, organizationId, false);
        if (testingTemplateRun != null && CollectionUtils.isNotEmpty(testingTemplateRun.getTestRuns())) {
            // Statistics for the whole organization are fetched only when there are test runs to
            // enrich, so a missing run or an empty run list costs no statistics lookup.
            Map<String, TestRunStatistics> testRunStatistics = runtimeStatisticsService.getTestRunStatistics(organizationId);
            // Any return value of this call is ignored, so the enrichment has to act on the test
            // run objects themselves, which are then returned inside testingTemplateRun.
            TestRunStatistics.enrichTestRunsWithStatistics(testingTemplateRun.getTestRuns(), testRunStatistics);
        }
        return ResponseDto
            .create()
            .data(testingTemplateRun)
            .customProperty("exportToPitIsAvailable", Boolean.toString(exportToPitIsAvailable))
            ;
    }

    /**
     * Follows the same lookup-then-enrich flow as the last-result endpoint, but looks the run up
     * by its own id and adds no license flag.
     */
    @GetMapping(value = "/{id}", produces = MediaType.APPLICATION_JSON_VALUE + ";charset=UTF-8")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getTestingSuiteRunByTestingSuiteId(@PathVariable(value = "id") String testingSuiteRunId) {
        log.debug("GET /api/testing-template-run/{}", testingSuiteRunId);
        String organizationId = userService.retrieveOrganizationId();
        TestingTemplateRun testSuiteRun = testingTemplateRunService.getTestingSuiteRunByTestingSuiteRunId(testingSuiteRunId, organizationId);
        if (testSuiteRun != null && CollectionUtils.isNotEmpty(testSuiteRun.getTestRuns())) {
            Map<String, TestRunStatistics> testRunStatistics = runtimeStatisticsService.getTestRunStatistics(organizationId);
            TestRunStatistics.enrichTestRunsWithStatistics(testSuiteRun.getTestRuns(), testRunStatistics);
        }
        return ResponseDto.create().data(testSuiteRun);
    }

    /**
     * Turns the request body into search criteria scoped to the caller's organization and returns
     * the matching runs with two custom properties.
     */
    @PostMapping(value = "/search", produces = MediaType.APPLICATION_JSON_VALUE + ";charset=UTF-8", consumes = MediaType.APPLICATION_JSON_VALUE + ";charset=UTF-8")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto searchTestingTemplateRuns(@RequestBody TestingTemplateRunsSearchRequestV1 testingTemplateRunsRequest) {
        log.debug("GET /api/testing-template-run/search, Request body: {}", testingTemplateRunsRequest);
        String organizationId = userService.retrieveOrganizationId();
        boolean exportToPitIsAvailable;
        try {
            licenseService.validateTestingLicenseEndDate(organizationId, false);
            exportToPitIsAvailable = true;
        } catch (LicenseException ex) {
            exportToPitIsAvailable = false;
        }
        return ResponseDto
            .create()
            .data(testingTemplateRunService.getTestingTemplateRuns(
                testingTemplateRunsRequest.toTestingTemplateRunSearchCriteria(userService.retrieveOrganizationId()),
                false
            ))
            .customProperty("exportToPitIsAvailable", Boolean.toString(exportToPitIsAvailable))
            .customProperty("hasAtLeastOneProTestRun", "true");
    }

    /**
     * Loads the run together with its template, fetches its stored report from the blob store in
     * decompressed form, and returns the payload bytes as a file download.
     */
    @GetMapping(value = "/report/{testingTemplateRunId}/download", produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] getTestingTemplateRunReport(@PathVariable(value = "testingTemplateRunId") String testingTemplateRunId, HttpServletResponse httpServletResponse) throws IOException {
        log.debug("GET /api/testing-template-run/report/{}/download", testingTemplateRunId);
        String organizationId = userService.retrieveOrganizationId();
        TestingTemplateRun testingTemplateRun = testingTemplateRunService.getTestingTemplateRunWithTestingTemplateByIdAndOrganizationId(testingTemplateRunId, organizationId);

        // The blob is keyed by the run's excelReportId whatever its report type, and it is looked
        // up under the organization id stored on the run.
        BlobStoreEntry payloadEntry = blobStoreService.getDecompressedEntry(testingTemplateRun.getExcelReportId(), testingTemplateRun.getOrganizationId());
        // An EXCEL_REPORT is named with xlsx. Any other type takes its extension from the blob
        // entry's additional data; for example, an entry that records csv yields a .csv file.
        String extension = testingTemplateRun.getReportType().equals(TestingReportType.EXCEL_REPORT) ? "xlsx" : payloadEntry.getDeserializedAdditionalData().getExtension();

        String headerKey = "Content-Disposition";
        // The entity title is inserted verbatim between the quotes, so a title Smoke with
        // extension xlsx gives attachment; filename="Smoke.xlsx".
        String headerValue = String.format("attachment; filename=\"%s.%s\"", testingTemplateRun.getEntityTitle(), extension);
        // The header has to be set before returning, because Spring writes the returned byte array
        // as the response body after the handler completes.
        httpServletResponse.setHeader(headerKey, headerValue);

        return payloadEntry.getPayload();
    }

    /**
     * Builds one consolidated CSV diff report across all given run ids and names the file after
     * the server's current time.
     */
    @PostMapping(value = "/diff-report", produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] buildAndDownloadDiffReport(@RequestBody List<String> testingTemplateRunIds, HttpServletResponse httpServletResponse) throws IOException {
        log.debug("POST /api/testing-template-run/diff-report, request body: {}", testingTemplateRunIds);
        byte[] diffReport = testingTemplateRunService.buildDiffReport(testingTemplateRunIds, userService.retrieveOrganizationId());
        // FastDateFormat.getInstance with only a pattern uses the JVM default time zone, so a
        // request at 14:07:09 local time produces a file name ending in -140709.csv.
        FastDateFormat dateFormat = FastDateFormat.getInstance("yyyyMMdd-HHmmss");
        String headerKey = "Content-Disposition";
        String headerValue = String.format("attachment; filename=\"consolidated-diff-report-%s.csv\"", dateFormat.format(new Date()));
        httpServletResponse.setHeader(headerKey, headerValue);
        return diffReport;
    }

    /**
     * Mirrors the diff-report endpoint and differs only in the service call and the file name
     * prefix.
     */
    @PostMapping(value = "/processed-messages-report", produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] buildAndDownloadProcessedMessagesReport(@RequestBody List<String> testingTemplateRunIds, HttpServletResponse httpServletResponse) throws IOException {
        log.debug("POST /api/testing-template-run/processed-messages-report, request body: {}", testingTemplateRunIds);
        byte[] processedMessagesReportReport = testingTemplateRunService.buildProcessedMessagesReport(testingTemplateRunIds, userService.retrieveOrganizationId());
        FastDateFormat dateFormat = FastDateFormat.getInstance("yyyyMMdd-HHmmss");
        String headerKey = "Content-Disposition";
        String headerValue = String.format("attachment; filename=\"consolidated-processed-messages-report-%s.csv\"", dateFormat.format(new Date()));
        httpServletResponse.setHeader(headerKey, headerValue);
        return processedMessagesReportReport;
    }

    /**
     * Lets a client check a set of run ids before it asks for a report. The service result is
     * returned unchanged as data.
     */
    @PostMapping(value = "/report/check", produces = MediaType.APPLICATION_JSON_VALUE + ";charset=UTF-8", consumes = MediaType.APPLICATION_JSON_VALUE + ";charset=UTF-8")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto checkBeforeBuildingReport(@RequestBody List<String> testingTemplateRunIds) {
        log.debug("GET /api/testing-template-run/report/check, request body: {}", testingTemplateRunIds);
        String organizationId = userService.retrieveOrganizationId();
        return ResponseDto.create().data(
            testingTemplateRunService.checkBeforeBuildingReport(testingTemplateRunIds, organizationId)
        );
    }

    @DeleteMapping(value = "/delete", produces = MediaType.APPLICATION_JSON_VALUE + ";charset=UTF-8")
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTManager"})
    public ResponseDto deleteTestingTemplateRuns(@RequestBody List<String> testingTemplateRunIds) {
        log.debug("DELETE /api/testing-template-run/delete, Request body: {}", testingTemplateRunIds);
        testingTemplateRunService.delete(testingTemplateRunIds, userService.retrieveOrganizationId(), true);
        // This message is reached only if the service call above returns without throwing.
        return ResponseDto.create().message("Test Suite Runs were successfully deleted!");
    }

    /**
     * LicenseException is declared and not caught here, unlike in the read endpoints, so one
     * raised during export propagates to the caller.
     */
    @PostMapping(value = "/{id}/export-to-pit", consumes = MediaType.APPLICATION_JSON_VALUE + ";charset=UTF-8", produces = MediaType.APPLICATION_JSON_VALUE + ";charset=UTF-8")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto exportToPit(@PathVariable(value = "id") String testingTemplateRunId) throws LicenseException {
        log.debug("/api/testing-template-run/{}/export-to-pit", testingTemplateRunId);
        String testCaseName = testingTemplateRunService.createTestCaseInPit(testingTemplateRunId, userService.retrieveOrganizationId());
        // The test case name returned by the service is embedded in the success message.
        return ResponseDto.create().message(String.format("Test Case with name %s was created in PIT", testCaseName));
    }


    /**
     * Collects the test runs that the service reports as unfinished within the given suite runs
     * and resends their messages through a Camel route. Nothing is sent when none are found.
     */
    @PostMapping(value = "/resend-messages", produces = MediaType.APPLICATION_JSON_VALUE + ";charset=UTF-8", consumes = MediaType.APPLICATION_JSON_VALUE + ";charset=UTF-8")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto resendMessages(@RequestParam(value = "disableAutomaticPolling", defaultValue = "false") String disableAutomaticPolling,
                                      @RequestBody Set<String> testSuiteRunIds) {
        log.debug("POST /api/testing-template-run/resend-messages?disableAutomaticPolling={}, request body: {}", disableAutomaticPolling, testSuiteRunIds);
        String organizationId = userService.retrieveOrganizationId();
        List<String> testRunIds = testingTemplateRunService.getUnfinishedTestRunIds(organizationId, testSuiteRunIds);
        String message;
        if (CollectionUtils.isNotEmpty(testRunIds)) {
            // The headers give the route the organization id and mark this as a non-batch resend,
            // together with the caller's polling choice.
            Map<String, Object> headers = new HashMap<>();
            headers.put("organizationId", organizationId);
            headers.put("batchMode", false);
            headers.put("resendingMessages", true);
            headers.put("disableAutomaticPolling", Boolean.parseBoolean(disableAutomaticPolling));
            // With a direct: endpoint, sendBodyAndHeaders runs the route on the request thread.
            // The success message is therefore reached only if the route does not throw.
            producerTemplate.sendBodyAndHeaders(
                "direct:testing/sendRegressionTestMessageForTestRunsAndSubstituteBeReceiverChannelsIfNecessary",
                testRunIds,
                headers
            );
            message = "Not sent messages were successfully sent";
        } else {
            message = "Not sent messages weren't found";
        }
        return ResponseDto.create().message(message);
    }

}
