/*
 * Exposes the testing-template (test suite) operations under /api/testing-template: reading one
 * template with its runs, listing its recording requests and test cases, searching and filtering,
 * creating and updating, running suites, rerunning test cases, cleaning or deleting, and
 * downloading CSV reports for the latest runs. Each handler first resolves the caller's
 * organization through UserService and passes that id down with the request, so the service and
 * DAO calls receive the tenant explicitly rather than reading it themselves. Most handlers wrap
 * their result in a ResponseDto with data and an optional user-facing message; the two report
 * handlers return raw bytes instead. The test-case rerun handler is the one place that hands work
 * straight to a Camel route after the service has prepared the runs.
 */
package com.garravan.irt.rest;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.TestingTemplateRunSearchCriteria;
import com.garravan.irt.common.dto.request.CreateOrUpdateTestingTemplateRequest;
import com.garravan.irt.common.dto.request.RerunTestCaseRequest;
import com.garravan.irt.common.dto.response.TestCaseRunningResult;
import com.garravan.irt.common.facade.dto.TemplateRunningResult;
import com.garravan.irt.common.model.AuthorizedUser;
import com.garravan.irt.dao.daowrapper.TestingTemplateRunDao;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.rest.publicapi.v1.dto.testingtemplate.RunTestingTemplatesRequestV1;
import com.garravan.irt.rest.publicapi.v1.dto.testingtemplate.TestingTemplatesSearchRequestV1;
import com.garravan.irt.rest.publicapi.v1.dto.testingtemplaterun.TestingTemplateRunsSearchRequestV1;
import com.garravan.irt.rest.request.TestSuiteFilterRequest;
import com.garravan.irt.service.RecordingRequestService;
import com.garravan.irt.service.TestCaseService;
import com.garravan.irt.service.TestingTemplateRunService;
import com.garravan.irt.service.TestingTemplateService;
import com.garravan.irt.service.UserService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

import lombok.extern.slf4j.Slf4j;
import org.apache.camel.ProducerTemplate;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.apache.commons.lang3.tuple.MutablePair;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;
import static org.springframework.http.MediaType.APPLICATION_OCTET_STREAM_VALUE;

/**
 * Every field is final and set only in the constructor, so concurrent requests share only the
 * injected collaborators and one read-only flag.
 */
@Slf4j
@RestController
@RequestMapping("/api/testing-template")
public class TestingTemplateController {

    private final TestingTemplateService testingTemplateService;
    private final RecordingRequestService recordingRequestService;
    private final TestCaseService testCaseService;
    private final UserService userService;
    private final TestingTemplateRunDao testingTemplateRunDao;
    private final TestingTemplateRunService testingTemplateRunService;
    /**
     * Read from irt.testing.use-only-alphanumeric-order-numbers and false when the property is
     * absent; only the recording-requests handler uses it, passing it back to the client unchanged
     * as a custom response property.
     */
    private final boolean forciblyUseOnlyAlphanumericOrderNumbers;
    /**
     * Sends test run ids into a direct: Camel endpoint when test cases are rerun; no other handler
     * uses it.
     */
    private final ProducerTemplate producerTemplate;

    public TestingTemplateController(
        TestingTemplateService testingTemplateService,
        RecordingRequestService recordingRequestService,
        TestCaseService testCaseService,
        UserService userService,
        TestingTemplateRunDao testingTemplateRunDao,
        TestingTemplateRunService testingTemplateRunService,
        @Value("${irt.testing.use-only-alphanumeric-order-numbers:false}") boolean forciblyUseOnlyAlphanumericOrderNumbers,
        ProducerTemplate producerTemplate
    ) {
        this.testingTemplateService = testingTemplateService;
        this.recordingRequestService = recordingRequestService;
        this.testCaseService = testCaseService;
        this.userService = userService;
        this.testingTemplateRunDao = testingTemplateRunDao;
        this.testingTemplateRunService = testingTemplateRunService;
        this.forciblyUseOnlyAlphanumericOrderNumbers = forciblyUseOnlyAlphanumericOrderNumbers;
        this.producerTemplate = producerTemplate;
    }

    /**
     * Mapped as POST so the client can send run search criteria in the body; those criteria, bound
     * to the caller's organization, decide which runs come back together with the template.
     */
    @PostMapping(value = "/{id}", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getTestingTemplateById(
        @PathVariable("id") String testingTemplateId,
        @RequestBody TestingTemplateRunsSearchRequestV1 testingTemplateRunsRequest
    ) {
        log.debug("GET /api/testing-template/{}", testingTemplateId);
        // Fetched once and used both to build the criteria and to scope the lookup, so both refer
        // to the same organization.
        String organizationId = userService.retrieveOrganizationId();
        TestingTemplateRunSearchCriteria testingTemplateRunSearchCriteria =
            testingTemplateRunsRequest.toTestingTemplateRunSearchCriteria(organizationId);
        return ResponseDto.create().data(
            testingTemplateService.getTestingTemplate(
                testingTemplateId,
                testingTemplateRunSearchCriteria,
                organizationId
            )
        );
    }

    @GetMapping(value = "/{id}/recording-requests", produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getRecordingRequestsByTestingTemplateId(
        @PathVariable("id") String testingTemplateId
    ) {
        log.debug("GET /api/testing-template/{}/recording-requests", testingTemplateId);
        // The flag travels beside the data, not inside it, so the client can apply it when it
        // shows or edits these recording requests.
        return ResponseDto.create()
            .data(testingTemplateService.getRecordingRequestsByTestingTemplateId(testingTemplateId, userService.retrieveOrganizationId()))
            .customProperty("forciblyUseOnlyAlphanumericOrderNumbers", forciblyUseOnlyAlphanumericOrderNumbers);
    }

    @GetMapping(value = "/{id}/test-cases", produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getTestCasesByTestingTemplateId(
        @PathVariable("id") String testingTemplateId
    ) {
        log.debug("GET /api/testing-template/{}/test-cases", testingTemplateId);
        // Lookup is scoped by the caller's organization, not by the template id alone.
        return ResponseDto.create().data(
            testingTemplateService.getTestCasesByTestingTemplateId(
                testingTemplateId,
                userService.retrieveOrganizationId()
            )
        );
    }

    @PostMapping(value = "/search", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto searchTestingTemplates(
        @RequestBody TestingTemplatesSearchRequestV1 testingTemplatesRequest
    ) {
        log.debug("POST /api/testing-template/search");
        // The public v1 search request is converted into internal criteria with the organization
        // id attached before the service sees it.
        return ResponseDto.create().data(testingTemplateService.searchTestingTemplates(
            testingTemplatesRequest.toTestingTemplateSearchCriteria(userService.retrieveOrganizationId())
        ));
    }

    @PostMapping(value = "/filter", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto searchTestingSuitesByFilter(
        @RequestBody TestSuiteFilterRequest testSuiteFilterRequest
    ) {
        // Same pattern as search, but the filter request builds a test-suite filter and the
        // service answers through getTestSuitesByFilter.
        return ResponseDto.create().data(testingTemplateService.getTestSuitesByFilter(
            testSuiteFilterRequest.toTestSuiteFilter(userService.retrieveOrganizationId())
        ));
    }

    /**
     * Creation is open to admins, operators and managers; the result of the service call is
     * returned as data so the client gets whatever the new template's representation is.
     */
    @PostMapping(produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager"})
    public ResponseDto createTestingTemplate(
        @RequestBody CreateOrUpdateTestingTemplateRequest request
    ) {
        log.debug("POST /api/testing-template");
        // The full user is needed here, unlike other handlers, because the user's technical id is
        // passed along with the organization.
        AuthorizedUser authorizedUser = userService.retrieveCurrentUser();
        return ResponseDto.create()
            .message("New Test Suite was successfully created!")
            .data(testingTemplateService.createTestingTemplate(
                request,
                authorizedUser.getOrganizationId(),
                authorizedUser.getTechnicalId()
            ));
    }

    /**
     * Update also admits the configurator role, which create does not; it returns only a message,
     * with no data.
     */
    @PutMapping(produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager", "ROLE_IRTConfigurator"})
    public ResponseDto updateTestingTemplate(
        @RequestBody CreateOrUpdateTestingTemplateRequest request
    ) {
        log.debug("PUT /api/testing-template. Request: {}", request);
        testingTemplateService.updateTestingTemplate(request, userService.retrieveOrganizationId());
        log.debug("PUT /api/testing-template successfully done");
        return ResponseDto.create().message("Test Suite was successfully updated!");
    }

    /**
     * The polling switch arrives as a string and is parsed with Boolean.parseBoolean, so only
     * "true" in any letter case turns it on; "yes", "1" or an empty value all mean false, and an
     * absent parameter uses the default "false".
     */
    @PostMapping(value = "/run", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto runTestingTemplates(
        @RequestParam(value = "disableAutomaticPolling", defaultValue = "false") String disableAutomaticPolling,
        @RequestBody RunTestingTemplatesRequestV1 runTestingTemplatesRequest
    ) {
        log.debug("POST /api/testing-template/run?disableAutomaticPolling={}, Request body: {}", disableAutomaticPolling, runTestingTemplatesRequest);
        TemplateRunningResult templateRunningResult = testingTemplateService.runTestingTemplates(runTestingTemplatesRequest, userService.retrieveOrganizationId(), Boolean.parseBoolean(disableAutomaticPolling));
        String message;
        // Preparation warnings do not fail the call; they are joined one per line into the
        // message, e.g. warnings ["a", "b"] give "Test Suites were run successfully with warnings:
        // \n a\nb", while the created run ids are still returned as data.
        if (CollectionUtils.isNotEmpty(templateRunningResult.getTestCasePreparationWarnings())) {
            message = String.format("Test Suites were run successfully with warnings: \n %s", StringUtils.join(templateRunningResult.getTestCasePreparationWarnings(), "\n"));
        } else {
            message = "Test Suites were run successfully.";
        }
        return ResponseDto.create().message(message).data(templateRunningResult.getCreatedTestingTemplateRunIds());
    }

    @PostMapping(value = "/rerun-testcase", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto rerunTestCase(
        @RequestParam(value = "disableAutomaticPolling", defaultValue = "false") String disableAutomaticPolling,
        @RequestBody RerunTestCaseRequest request
    ) {
        log.debug("POST /api/testing-template/rerun-testcase?disableAutomaticPolling={}, Request body: {}", disableAutomaticPolling, request);
        String organizationId = userService.retrieveOrganizationId();
        // The service prepares the reruns and returns their run ids plus any preparation warnings;
        // this handler then starts the runs itself.
        TestCaseRunningResult testCaseRunningResult = testCaseService.rerunTestCase(request, organizationId);
        // The route is called only when at least one run was created; an empty or null id list
        // skips it and only the message is built.
        if (CollectionUtils.isNotEmpty(testCaseRunningResult.getTestRunIds())) {
            // Headers carry the context the route needs: the organization, batchMode fixed to
            // false for a single rerun, and the polling switch, where Boolean.valueOf treats the
            // string exactly as parseBoolean does in the run handler.
            Map<String, Object> headers = new HashMap<>();
            headers.put("organizationId", organizationId);
            headers.put("batchMode", false);
            headers.put("disableAutomaticPolling", Boolean.valueOf(disableAutomaticPolling));

            // A direct: endpoint runs the route synchronously in this request thread by default,
            // so an exception thrown there reaches this handler before any response is built.
            producerTemplate.sendBodyAndHeaders(
                    "direct:testing/sendRegressionTestMessageForTestRunsAndSubstituteBeReceiverChannelsIfNecessary",
                    testCaseRunningResult.getTestRunIds(),
                    headers
            );
        }
        String message;
        if (CollectionUtils.isNotEmpty(testCaseRunningResult.getTestCasePreparationWarnings())) {
            // The wording depends on the run count: more than one id gives "Test cases were run",
            // while one or zero gives "Test case was run"; e.g. 3 ids with warnings ["x"] produce
            // "Test cases were run with warnings: \n x".
            message = String.format(
                "Test case%s run with warnings: \n %s", (testCaseRunningResult.getTestRunIds().size() > 1 ? "s were" : " was"),
                StringUtils.join(testCaseRunningResult.getTestCasePreparationWarnings(), "\n")
            );
        } else {
            message = String.format("Test case%s run.", (testCaseRunningResult.getTestRunIds().size() > 1 ? "s were" : " was"));
        }
        // The whole running result, including run ids and warnings, is returned so the client can
        // follow the new runs.
        return ResponseDto.create().message(message).data(testCaseRunningResult);
    }

    /**
     * The ids come in a request body on a DELETE; this and delete are limited to admins and
     * managers.
     */
    @DeleteMapping(value = "/clean", produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTManager"})
    public ResponseDto cleanTestingTemplates(
        @RequestBody List<String> testingTemplateIds
    ) {
        log.debug("DELETE /api/testing-template/clean, Request body: {}", testingTemplateIds);
        testingTemplateService.cleanTestingTemplates(testingTemplateIds, userService.retrieveOrganizationId());
        log.debug("DELETE /api/testing-template/clean successfully done");
        return ResponseDto.create().message("Test Suites were successfully cleaned!");
    }

    /**
     * Same shape and roles as clean, but the ids go to deleteTestingTemplates.
     */
    @DeleteMapping(value = "/delete", produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTManager"})
    public ResponseDto deleteTestingTemplates(
        @RequestBody List<String> testingTemplateIds
    ) {
        log.debug("DELETE /api/testing-template/delete, Request body: {}", testingTemplateIds);
        testingTemplateService.deleteTestingTemplates(testingTemplateIds, userService.retrieveOrganizationId());
        log.debug("DELETE /api/testing-template/delete successfully done");
        return ResponseDto.create().message("Test Suites were successfully deleted!");
    }

    @PostMapping(value = "/last-result/diff-report", produces = APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] buildAndDownloadDiffReport(
        @RequestBody List<String> testingTemplateIds,
        HttpServletResponse httpServletResponse
    ) throws IOException {
        log.debug("POST /api/testing-template/last-result/diff-report, request body: {}", testingTemplateIds);
        // For each template the DAO yields pairs whose right side is a last-run id; collecting the
        // right sides into a Set merges duplicate run ids before they are copied into a list for
        // the report builder.
        Set<String> testingTemplateRunIds = Utils.getValuesSet(testingTemplateRunDao.selectLastRunResultIdsByTestingTemplateIds(testingTemplateIds, false), MutablePair::getRight);
        byte[] diffReport = testingTemplateRunService.buildDiffReport(new ArrayList<>(testingTemplateRunIds), userService.retrieveOrganizationId());
        // The pattern yyyyMMdd-HHmmss puts a per-second timestamp in the file name, formatted in
        // the server's default time zone.
        FastDateFormat dateFormat = FastDateFormat.getInstance("yyyyMMdd-HHmmss");
        String headerKey = "Content-Disposition";
        String headerValue = String.format("attachment; filename=\"consolidated-diff-report-%s.csv\"", dateFormat.format(new Date()));
        // The header must be set before the byte array is returned as the body; the attachment
        // disposition makes browsers save the CSV under the generated name instead of showing it.
        httpServletResponse.setHeader(headerKey, headerValue);
        return diffReport;
    }

    @PostMapping(value = "/last-result/processed-messages-report", produces = APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] buildAndDownloadProcessedMessagesReport(
        @RequestBody List<String> testingTemplateIds,
        HttpServletResponse httpServletResponse
    ) throws IOException {
        log.debug("POST /api/testing-template/last-result/processed-messages-report, request body: {}", testingTemplateIds);
        // Same run id resolution as the diff report, so both reports cover the same latest runs
        // for a given list of templates.
        Set<String> testingTemplateRunIds = Utils.getValuesSet(testingTemplateRunDao.selectLastRunResultIdsByTestingTemplateIds(testingTemplateIds, false), MutablePair::getRight);
        byte[] processedMessagesReportReport = testingTemplateRunService.buildProcessedMessagesReport(new ArrayList<>(testingTemplateRunIds), userService.retrieveOrganizationId());
        FastDateFormat dateFormat = FastDateFormat.getInstance("yyyyMMdd-HHmmss");
        String headerKey = "Content-Disposition";
        String headerValue = String.format("attachment; filename=\"consolidated-processed-messages-report-%s.csv\"", dateFormat.format(new Date()));
        // Only the file-name prefix differs from the diff report; the header is set the same way
        // before the bytes are returned.
        httpServletResponse.setHeader(headerKey, headerValue);
        return processedMessagesReportReport;
    }

}
