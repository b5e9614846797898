/*
 * Serves the REST endpoints under /api/testing-template-run for reading, searching, downloading
 * reports for, deleting, exporting and resending messages for testing template runs. Each handler
 * first gets the caller's organization id from UserService and passes it to
 * TestingTemplateRunService or the other collaborators, so every lookup is limited to that
 * organization. The two single-run reads add runtime statistics to the run's test runs. The read
 * and search endpoints turn a license check into an exportToPitIsAvailable flag. Downloads set a
 * Content-Disposition header and return raw bytes. Resending hands unfinished test run ids to a
 * Camel route.
 */
package com.garravan.irt.rest;

import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TestingTemplateRun;
import com.garravan.irt.common.model.enumeration.TestingReportType;
import com.garravan.irt.common.model.stats.TestRunStatistics;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.rest.publicapi.v1.dto.testingtemplaterun.TestingTemplateRunsSearchRequestV1;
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

import lombok.extern.slf4j.Slf4j;
import org.apache.camel.ProducerTemplate;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.time.FastDateFormat;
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

/**
 * Holds no state of its own beyond the final collaborators set in the constructor, so each request
 * depends only on the current user's organization and the services.
 */
@Slf4j
@RestController
@RequestMapping("/api/testing-template-run")
public class TestingTemplateRunController {

    private final TestingTemplateRunService testingTemplateRunService;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final UserService userService;
    private final LicenseService licenseService;
    /**
     * Used only by the two single-run GET endpoints to load per-organization statistics that are
     * merged into test runs.
     */
    private final RuntimeStatisticsService runtimeStatisticsService;
    /**
     * Used only by resendMessages, to push test run ids into a Camel direct endpoint.
     */
    private final ProducerTemplate producerTemplate;

    @GetMapping(
        value = "/{id}/last-result",
        produces = "application/json;charset=UTF-8"
    )
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getLastTestingTemplateRunByTestingTemplateId(@PathVariable("id") String testingTemplateId) {
        log.debug("GET /api/testing-template-run/{}/last-result", testingTemplateId);
        String organizationId = userService.retrieveOrganizationId();
        // Starts true and is cleared only when the license check throws, so an expired or invalid
        // testing license never fails this request; it only hides export to PIT.
        boolean exportToPitIsAvailable = true;
        try {
            licenseService.validateTestingLicenseEndDate(organizationId, false);
        } catch (LicenseException ex) {
            exportToPitIsAvailable = false;
        }
        // The final false argument is passed through to the service unchanged; the result may be
        // null when the template has no run.
        TestingTemplateRun testingTemplateRun = testingTemplateRunService.getLastTestingTemplateRunByTestingTemplateId(
            testingTemplateId,
            organizationId,
            false
        );
        // Statistics are fetched only when there are test runs to enrich, which avoids an
        // organization-wide statistics lookup for a null or empty run.
        if (testingTemplateRun != null && CollectionUtils.isNotEmpty(testingTemplateRun.getTestRuns())) {
            Map<String, TestRunStatistics> testRunStatistics = runtimeStatisticsService.getTestRunStatistics(organizationId);
            // Takes the whole organization's statistics map and applies it to the run's test runs.
            TestRunStatistics.enrichTestRunsWithStatistics(testingTemplateRun.getTestRuns(), testRunStatistics);
        }
        // The flag travels as the string "true" or "false" in a custom property next to the data,
        // which is null when no run was found.
        return ResponseDto.create()
            .data(testingTemplateRun)
            .customProperty("exportToPitIsAvailable", Boolean.toString(exportToPitIsAvailable));
    }

    @GetMapping(
        value = "/{id}",
        produces = "application/json;charset=UTF-8"
    )
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getTestingSuiteRunByTestingSuiteId(@PathVariable("id") String testingSuiteRunId) {
        log.debug("GET /api/testing-template-run/{}", testingSuiteRunId);
        String organizationId = userService.retrieveOrganizationId();
        TestingTemplateRun testSuiteRun = testingTemplateRunService.getTestingSuiteRunByTestingSuiteRunId(
            testingSuiteRunId,
            organizationId
        );
        // Same enrichment as the last-result endpoint, but there is no license check, so this
        // response carries no exportToPitIsAvailable property.
        if (testSuiteRun != null && CollectionUtils.isNotEmpty(testSuiteRun.getTestRuns())) {
            Map<String, TestRunStatistics> testRunStatistics = runtimeStatisticsService.getTestRunStatistics(organizationId);
            TestRunStatistics.enrichTestRunsWithStatistics(testSuiteRun.getTestRuns(), testRunStatistics);
        }
        return ResponseDto.create().data(testSuiteRun);
    }

    @PostMapping(
        value = "/search",
        produces = "application/json;charset=UTF-8",
        consumes = "application/json;charset=UTF-8"
    )
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto searchTestingTemplateRuns(@RequestBody TestingTemplateRunsSearchRequestV1 testingTemplateRunsRequest) {
        log.debug("GET /api/testing-template-run/search, Request body: {}", testingTemplateRunsRequest);
        String organizationId = userService.retrieveOrganizationId();
        // Same license-to-flag conversion as the last-result endpoint: a LicenseException sets the
        // flag to false instead of failing the search.
        boolean exportToPitIsAvailable = true;
        try {
            licenseService.validateTestingLicenseEndDate(organizationId, false);
        } catch (LicenseException ex) {
            exportToPitIsAvailable = false;
        }
        // The request DTO is turned into search criteria bound to the organization id, and
        // hasAtLeastOneProTestRun is set to the constant string "true".
        return ResponseDto.create()
            .data(testingTemplateRunService.getTestingTemplateRuns(
                testingTemplateRunsRequest.toTestingTemplateRunSearchCriteria(userService.retrieveOrganizationId()), false)
            ).customProperty("exportToPitIsAvailable", Boolean.toString(exportToPitIsAvailable))
            .customProperty("hasAtLeastOneProTestRun", "true");
    }

    @GetMapping(
        value = "/report/{testingTemplateRunId}/download",
        produces = MediaType.APPLICATION_OCTET_STREAM_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    public byte[] getTestingTemplateRunReport(@PathVariable("testingTemplateRunId") String testingTemplateRunId,
        HttpServletResponse httpServletResponse) throws IOException {

        log.debug("GET /api/testing-template-run/report/{}/download", testingTemplateRunId);
        String organizationId = userService.retrieveOrganizationId();
        // The run is loaded by both id and organization id, so another organization's run id does
        // not resolve here.
        TestingTemplateRun testingTemplateRun = testingTemplateRunService.getTestingTemplateRunWithTestingTemplateByIdAndOrganizationId(
            testingTemplateRunId,
            organizationId
        );
        // The run's excelReportId names the blob entry that holds the report, and the entry is
        // read decompressed under the run's own organization id.
        BlobStoreEntry payloadEntry = blobStoreEntryDao.getDecompressedEntry(
            testingTemplateRun.getExcelReportId(),
            testingTemplateRun.getOrganizationId()
        );
        // EXCEL_REPORT runs always get "xlsx". Any other report type takes its extension from the
        // blob entry's additional data, so a run titled "Nightly" with an Excel report downloads
        // as "Nightly.xlsx".
        String extension = testingTemplateRun.getReportType().equals(TestingReportType.EXCEL_REPORT) ? "xlsx" : payloadEntry.getDeserializedAdditionalData().getExtension();

        String headerKey = "Content-Disposition";
        String headerValue = String.format(
            "attachment; filename=\"%s.%s\"",
            testingTemplateRun.getEntityTitle(),
            extension
        );
        // The header is set before the body bytes are returned, because the servlet response
        // cannot take new headers once the body has been written.
        httpServletResponse.setHeader(headerKey, headerValue);

        return payloadEntry.getPayload();
    }

    @PostMapping(
        value = "/diff-report",
        produces = MediaType.APPLICATION_OCTET_STREAM_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    public byte[] buildAndDownloadDiffReport(@RequestBody List<String> testingTemplateRunIds,
        HttpServletResponse httpServletResponse) throws IOException {
        log.debug("POST /api/testing-template-run/diff-report, request body: {}", testingTemplateRunIds);
        // The service builds the CSV for the given run ids within the caller's organization; the
        // controller only names and returns the bytes.
        byte[] diffReport = testingTemplateRunService.buildDiffReport(
            testingTemplateRunIds,
            userService.retrieveOrganizationId()
        );

        // FastDateFormat is thread-safe and uses the JVM default time zone, so the filename stamp
        // shows the server's local time to the second.
        FastDateFormat dateFormat = FastDateFormat.getInstance("yyyyMMdd-HHmmss");
        String headerKey = "Content-Disposition";
        String headerValue = String.format(
            "attachment; filename=\"consolidated-diff-report-%s.csv\"",
            dateFormat.format(new Date())
        );
        httpServletResponse.setHeader(headerKey, headerValue);
        return diffReport;
    }

    @PostMapping(
        value = "/processed-messages-report",
        produces = MediaType.APPLICATION_OCTET_STREAM_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    public byte[] buildAndDownloadProcessedMessagesReport(@RequestBody List<String> testingTemplateRunIds,
        HttpServletResponse httpServletResponse) throws IOException {
        log.debug("POST /api/testing-template-run/processed-messages-report, request body: {}", testingTemplateRunIds);
        // Mirrors the diff report: the service builds the CSV bytes, and this method adds only a
        // timestamped consolidated-processed-messages-report filename.
        byte[] processedMessagesReportReport = testingTemplateRunService.buildProcessedMessagesReport(
            testingTemplateRunIds,
            userService.retrieveOrganizationId()
        );

        FastDateFormat dateFormat = FastDateFormat.getInstance("yyyyMMdd-HHmmss");
        String headerKey = "Content-Disposition";
        String headerValue = String.format(
            "attachment; filename=\"consolidated-processed-messages-report-%s.csv\"",
            dateFormat.format(new Date())
        );
        httpServletResponse.setHeader(headerKey, headerValue);
        return processedMessagesReportReport;
    }

    @PostMapping(
        value = "/report/check",
        produces = "application/json;charset=UTF-8",
        consumes = "application/json;charset=UTF-8"
    )
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto checkBeforeBuildingReport(@RequestBody List<String> testingTemplateRunIds) {
        log.debug("GET /api/testing-template-run/report/check, request body: {}", testingTemplateRunIds);
        String organizationId = userService.retrieveOrganizationId();
        // Returns whatever the service's pre-report check yields for these run ids, so clients can
        // call it before requesting a report download.
        return ResponseDto.create().data(
            testingTemplateRunService.checkBeforeBuildingReport(
                testingTemplateRunIds,
                organizationId
            )
        );
    }

    @DeleteMapping(
        value = "/delete",
        produces = "application/json;charset=UTF-8"
    )
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTManager"})
    public ResponseDto deleteTestingTemplateRuns(@RequestBody List<String> testingTemplateRunIds) {
        // The @Secured roles limit this endpoint to IRT admins and managers; other users are
        // refused before the method body runs.
        log.debug("DELETE /api/testing-template-run/delete, Request body: {}", testingTemplateRunIds);
        // Passes true as the third argument to the service delete; the success message is returned
        // whenever the call does not throw.
        testingTemplateRunService.delete(testingTemplateRunIds, userService.retrieveOrganizationId(), true);
        return ResponseDto.create().message("Test Suite Runs were successfully deleted!");
    }

    @PostMapping(
        value = "/{id}/export-to-pit",
        consumes = "application/json;charset=UTF-8",
        produces = "application/json;charset=UTF-8"
    )
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto exportToPit(@PathVariable("id") String testingTemplateRunId) throws LicenseException {
        log.debug("/api/testing-template-run/{}/export-to-pit", testingTemplateRunId);
        // Unlike the read endpoints, this handler does not catch LicenseException; it leaves the
        // method as declared, so a license problem fails the export.
        String testCaseName = testingTemplateRunService.createTestCaseInPit(
            testingTemplateRunId,
            userService.retrieveOrganizationId()
        );
        return ResponseDto.create()
            .message(String.format("Test Case with name %s was created in PIT", testCaseName));
    }

    @PostMapping(value = "/resend-messages", produces = "application/json;charset=UTF-8", consumes = "application/json;charset=UTF-8")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto resendMessages(@RequestParam(value = "disableAutomaticPolling", defaultValue = "false") String disableAutomaticPolling,
                                      @RequestBody Set<String> testSuiteRunIds) {
        log.debug("POST /api/testing-template-run/resend-messages?disableAutomaticPolling={}, request body: {}", disableAutomaticPolling, testSuiteRunIds);
        String organizationId = userService.retrieveOrganizationId();

        String message;
        // Only test runs of the given suites that the service reports as unfinished are resent; an
        // empty or null result sends nothing.
        List<String> testRunIds = testingTemplateRunService.getUnfinishedTestRunIds(organizationId, testSuiteRunIds);
        if (CollectionUtils.isNotEmpty(testRunIds)) {
            // These headers go with the ids into the route: organization scope, non-batch mode,
            // and a marker that this is a resend.
            Map<String, Object> headers = new HashMap<>();
            headers.put("organizationId", organizationId);
            headers.put("batchMode", false);
            headers.put("resendingMessages", true);
            // Boolean.parseBoolean yields true only for "true" in any letter case, so values such
            // as "yes" or "1" leave automatic polling enabled.
            headers.put("disableAutomaticPolling", Boolean.parseBoolean(disableAutomaticPolling));

            // A direct endpoint runs the route synchronously in this request thread, so the route
            // has finished, or its exception has surfaced, before the message is chosen.
            producerTemplate.sendBodyAndHeaders(
                "direct:testing/sendRegressionTestMessageForTestRunsAndSubstituteBeReceiverChannelsIfNecessary",
                testRunIds,
                headers
            );

            message = "Not sent messages were successfully sent";
        } else {
            message = "Not sent messages weren't found";
        }

        return ResponseDto.create()
            .message(message);
    }

    /**
     * The only constructor, so Spring injects all six collaborators through it.
     */
    public TestingTemplateRunController(final TestingTemplateRunService testingTemplateRunService,
                                        final BlobStoreEntryDao blobStoreEntryDao,
                                        final UserService userService,
                                        final LicenseService licenseService,
                                        final RuntimeStatisticsService runtimeStatisticsService,
                                        final ProducerTemplate producerTemplate) {
        this.testingTemplateRunService = testingTemplateRunService;
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.userService = userService;
        this.licenseService = licenseService;
        this.runtimeStatisticsService = runtimeStatisticsService;
        this.producerTemplate = producerTemplate;
    }
}
