/*
 * Serves CSV reports as downloadable byte arrays. In most endpoints the flow is the same: log the
 * request, turn the request body or path values into inputs scoped to the caller's organization
 * via UserService, get the finished bytes from CsvReportService, then set a Content-Disposition
 * header before returning the bytes as the response body. The endpoints differ only in which
 * request type they convert, which service method builds the report, and which base file name the
 * header uses. The two injected services are the only state, and they are shared across requests.
 */
package com.garravan.irt.rest;

import com.garravan.irt.common.dto.request.CttObjectSearchRequest;
import com.garravan.irt.common.dto.request.GetMessageProcessingLogsRequest;
import com.garravan.irt.devops.integrationsuitemigration.dto.GetMigrationOverviewRequest;
import com.garravan.irt.devops.ticket.rest.request.TicketFilterRequest;
import com.garravan.irt.devops.transport.transportconfiguration.pi.dto.TransportChangesOverviewResult;
import com.garravan.irt.monitoring.dto.MonitoredMessageFilter;
import com.garravan.irt.monitoring.dto.request.MonitoredMessageFilterRequest;
import com.garravan.irt.rest.publicapi.v1.dto.testingtemplate.TestingTemplatesSearchRequestV1;
import com.garravan.irt.rest.publicapi.v1.dto.testingtemplaterun.TestingTemplateRunsSearchRequestV1;
import com.garravan.irt.rest.request.TestCaseFilterRequest;
import com.garravan.irt.rest.request.TestRunFilterRequest;
import com.garravan.irt.rest.request.TestRunResultFilterRequest;
import com.garravan.irt.rest.request.TestSuiteFilterRequest;
import com.garravan.irt.service.CsvReportService;
import com.garravan.irt.service.UserService;

import java.util.Date;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;
import static org.springframework.http.MediaType.APPLICATION_OCTET_STREAM_VALUE;

@RestController
@RequestMapping("/api/csv-export")
public class CsvExportController {

    private static final Logger log = LoggerFactory.getLogger(CsvExportController.class);

    /**
     * Produces every report's bytes. This controller only prepares the service's inputs and the
     * download headers.
     */
    private final CsvReportService csvReportService;
    /**
     * Supplies the caller's organization id. Every endpoint except the message-processing-logs
     * export passes it on to scope its report.
     */
    private final UserService userService;

    /**
     * The request body goes to the service unchanged. This is the one endpoint that neither
     * fetches nor adds an organization id.
     */
    @PostMapping(value = "/message-processing-logs", consumes = APPLICATION_JSON_VALUE, produces = APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] exportMessageProcessingLogsBySearchCriteria(@RequestBody GetMessageProcessingLogsRequest getMessageProcessingLogsRequest,
                                                              HttpServletResponse httpServletResponse) {
        log.debug("POST /api/csv-export/message-processing-logs. Request body: {}", getMessageProcessingLogsRequest);

        byte[] bytes = csvReportService.exportMessageProcessingLogsBySearchCriteria(getMessageProcessingLogsRequest);

        // The header has to be set on the response before the method returns, because Spring
        // writes the returned bytes as the body right afterwards.
        setContentDispositionHeader("message-processing-logs", httpServletResponse);

        return bytes;
    }

    @PostMapping(value = "/monitored-messages", consumes = APPLICATION_JSON_VALUE, produces = APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] exportMonitoredMessagesBySearchCriteria(@RequestBody MonitoredMessageFilterRequest filterRequest,
                                                          HttpServletResponse httpServletResponse) {
        log.debug("POST /api/csv-export/monitored-messages. Request body: {}", filterRequest);

        // The organization id is folded into the converted filter, so the service receives a
        // single filter object rather than a separate id.
        MonitoredMessageFilter monitoredMessageFilter = filterRequest.toMonitoredMessagesFilter(userService.retrieveOrganizationId());
        byte[] csvReport = csvReportService.exportMonitoredMessages(monitoredMessageFilter);

        setContentDispositionHeader("monitored-messages", httpServletResponse);

        return csvReport;
    }

    @PostMapping(value = "/tracked-objects/last-objects", consumes = APPLICATION_JSON_VALUE, produces = APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] exportLastTrackedObjectsBySearchCriteria(@RequestBody CttObjectSearchRequest searchRequest,
                                                           HttpServletResponse httpServletResponse) {
        log.debug("POST /api/csv-export/tracked-objects/last-objects. Request body: {}", searchRequest);

        // Unlike the filter-based exports, the raw search request is passed on, with the
        // organization id as a separate argument. The base file name is tracked-objects even
        // though the path ends in last-objects.
        byte[] csvReport = csvReportService.exportTrackedObjects(searchRequest, userService.retrieveOrganizationId());

        setContentDispositionHeader("tracked-objects", httpServletResponse);

        return csvReport;
    }

    @PostMapping(value = "/tickets", consumes = APPLICATION_JSON_VALUE, produces = APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] exportTicketsBySearchCriteria(@RequestBody TicketFilterRequest ticketFilterRequest,
                                                @RequestParam(name = "skipAttachedObjectsInformation") boolean skipAttachedObjectsInformation,
                                                HttpServletResponse httpServletResponse) {
        // skipAttachedObjectsInformation is a required query parameter. If it is absent, Spring
        // rejects the request before this line runs.
        log.debug("POST /api/csv-export/tickets?skipAttachedObjectsInformation={}. Request body: {}", skipAttachedObjectsInformation, ticketFilterRequest);

        byte[] csvReport = csvReportService.exportTickets(
            ticketFilterRequest.toTicketFilter(userService.retrieveOrganizationId()),
            skipAttachedObjectsInformation
        );

        // The suffix is the inverse of the flag. With true the base name is tickets, and with
        // false it is tickets-with-attached-objects, because the full report includes attached
        // objects.
        setContentDispositionHeader(String.format("tickets%s", skipAttachedObjectsInformation ? "" : "-with-attached-objects"), httpServletResponse);

        return csvReport;
    }

    @PostMapping(value = "/transports", consumes = APPLICATION_JSON_VALUE, produces = APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] exportTransports(@RequestParam(name = "addTransportItemsToReport") boolean addTransportItemsToReport,
                                   HttpServletResponse httpServletResponse) {
        // This export reads no request body. The whole report is selected by the caller's
        // organization and the items flag.
        log.debug("POST /api/csv-export/transports?addTransportItemsToReport={}", addTransportItemsToReport);

        byte[] csvReport = csvReportService.exportTransports(
            userService.retrieveOrganizationId(),
            addTransportItemsToReport
        );

        // Gives transports-with-items when items are included and plain transports otherwise.
        setContentDispositionHeader(String.format("transports%s", addTransportItemsToReport ? "-with-items" : ""), httpServletResponse);

        return csvReport;
    }

    @PostMapping(value = "/{transportTechnicalId}/changes-overview", consumes = APPLICATION_JSON_VALUE, produces = APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] exportChangesOverview(@PathVariable("transportTechnicalId") String transportTechnicalId,
                                        @RequestBody TransportChangesOverviewResult transportChangesOverviewResult,
                                        HttpServletResponse httpServletResponse) {
        log.debug("POST /api/csv-export/changes-overview. Request body: {}", transportChangesOverviewResult);

        // The path id, the organization id and the posted overview are all handed over, so the
        // service gets the overview content from the client rather than loading it here.
        byte[] csvReport = csvReportService.exportChangesOverview(
            transportTechnicalId,
            userService.retrieveOrganizationId(),
            transportChangesOverviewResult
        );

        // The base name embeds the path value and contains spaces. For example, id T1 yields a
        // file named "Changes Overview of T1 transport" followed by the timestamp and .csv, which
        // stays a single value because setContentDispositionHeader quotes it.
        setContentDispositionHeader(String.format("Changes Overview of %s transport", transportTechnicalId), httpServletResponse);

        return csvReport;
    }

    @PostMapping(value = "/test-cases/filter", consumes = APPLICATION_JSON_VALUE, produces = APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] exportTestCasesBySearchCriteria(@RequestBody TestCaseFilterRequest testCaseFilterRequest,
                                                  HttpServletResponse httpServletResponse) {
        log.debug("POST /api/csv-export/test-cases/filter. Request body: {}", testCaseFilterRequest);

        // The filter export and the linked export below take the same request type and conversion
        // and use the same test-cases file name. Only the service method differs.
        byte[] csvReport = csvReportService.exportTestCases(
            testCaseFilterRequest.toTestCaseFilter(userService.retrieveOrganizationId())
        );

        setContentDispositionHeader("test-cases", httpServletResponse);

        return csvReport;
    }

    @PostMapping(value = "/test-cases/linked", consumes = APPLICATION_JSON_VALUE, produces = APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] exportLinkedTestCases(@RequestBody TestCaseFilterRequest testCaseFilterRequest,
                                        HttpServletResponse httpServletResponse) {
        log.debug("POST /api/csv-export/test-cases/linked. Request body: {}", testCaseFilterRequest);

        // Sends the same converted filter as the filter export but asks for the linked-test-case
        // report instead.
        byte[] csvReport = csvReportService.exportLinkedTestCases(
            testCaseFilterRequest.toTestCaseFilter(userService.retrieveOrganizationId())
        );

        setContentDispositionHeader("test-cases", httpServletResponse);

        return csvReport;
    }

    @PostMapping(value = "/test-runs/filter", consumes = APPLICATION_JSON_VALUE, produces = APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] exportTestRuns(@RequestBody TestRunFilterRequest testRunFilterRequest,
                                 HttpServletResponse httpServletResponse) {
        log.debug("POST /api/csv-export/test-runs/filter. Request body: {}", testRunFilterRequest);

        byte[] csvReport = csvReportService.exportTestRuns(
            testRunFilterRequest.toTestRunFilter(userService.retrieveOrganizationId())
        );

        setContentDispositionHeader("test-runs", httpServletResponse);

        return csvReport;
    }

    @PostMapping(value = "/test-run-results/search", consumes = APPLICATION_JSON_VALUE, produces = APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] exportTestRunResults(@RequestBody TestRunResultFilterRequest testRunResultFilterRequest,
                                       HttpServletResponse httpServletResponse) {
        log.debug("POST /api/csv-export/test-run-results/search. Request body: {}", testRunResultFilterRequest);

        // Fetched once into a local because it is needed twice: inside the converted filter and
        // again as a separate service argument.
        String organizationId = userService.retrieveOrganizationId();

        byte[] csvReport = csvReportService.exportTestRunResults(
            testRunResultFilterRequest.toTestRunResultFilter(organizationId),
            organizationId
        );

        setContentDispositionHeader("test-run-results", httpServletResponse);

        return csvReport;
    }

    @PostMapping(value = "/test-suites/search", consumes = APPLICATION_JSON_VALUE, produces = APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] exportTestSuites(@RequestBody TestingTemplatesSearchRequestV1 testingTemplatesSearchRequestV1,
                                   HttpServletResponse httpServletResponse) {
        log.debug("POST /api/csv-export/test-suites/search. Request body: {}", testingTemplatesSearchRequestV1);

        // Converts the public search request into search criteria and shares the test-suites file
        // name with the filter endpoint below.
        byte[] csvReport = csvReportService.exportTestSuites(
            testingTemplatesSearchRequestV1.toTestingTemplateSearchCriteria(userService.retrieveOrganizationId())
        );

        setContentDispositionHeader("test-suites", httpServletResponse);

        return csvReport;
    }

    @PostMapping(value = "/test-suites/filter", consumes = APPLICATION_JSON_VALUE, produces = APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] exportTestSuitesByFilter(@RequestBody TestSuiteFilterRequest testSuiteFilterRequest,
                                   HttpServletResponse httpServletResponse) {
        // Calls a service method of the same name as the search endpoint, but with the output of a
        // different conversion. Unlike its neighbours, this endpoint writes no debug log.
        byte[] csvReport = csvReportService.exportTestSuites(
            testSuiteFilterRequest.toTestSuiteFilter(userService.retrieveOrganizationId())
        );

        setContentDispositionHeader("test-suites", httpServletResponse);

        return csvReport;
    }

    @PostMapping(value = "/test-suites/{testSuiteId}/last-result", consumes = APPLICATION_JSON_VALUE, produces = APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] exportTestRunsOfLastTestSuiteRun(@PathVariable(name = "testSuiteId") String testSuiteId,
                                                   HttpServletResponse httpServletResponse) {
        log.debug("POST /api/csv-export/test-suite-runs/{}/last-result", testSuiteId);

        // No body is read. The suite id from the path and the organization id are the only inputs,
        // and the file is named test-runs because the report covers that suite's runs.
        byte[] csvReport = csvReportService.exportTestRunsOfLastTestSuiteRun(
            testSuiteId,
            userService.retrieveOrganizationId()
        );

        setContentDispositionHeader("test-runs", httpServletResponse);

        return csvReport;
    }

    @PostMapping(value = "/test-suite-runs/search", consumes = APPLICATION_JSON_VALUE, produces = APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] exportTestSuiteRuns(@RequestBody TestingTemplateRunsSearchRequestV1 testingTemplateRunsSearchRequestV1,
                                      HttpServletResponse httpServletResponse) {
        log.debug("POST /api/csv-export/test-suite-runs/search. Request body: {}", testingTemplateRunsSearchRequestV1);

        // The search request is converted into run-search criteria that carry the organization id.
        byte[] csvReport = csvReportService.exportTestSuiteRuns(
            testingTemplateRunsSearchRequestV1.toTestingTemplateRunSearchCriteria(userService.retrieveOrganizationId())
        );

        setContentDispositionHeader("test-suite-runs", httpServletResponse);

        return csvReport;
    }

    @PostMapping(value = "/test-suite-runs/{testSuiteRunId}", consumes = APPLICATION_JSON_VALUE, produces = APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] exportTestSuiteRun(@PathVariable(name = "testSuiteRunId") String testSuiteRunId,
                                     HttpServletResponse httpServletResponse) {
        log.debug("POST /api/csv-export/test-suite-runs/{}", testSuiteRunId);

        // Exports a single suite run picked by its path id, under the same test-suite-runs base
        // name as the search export.
        byte[] csvReport = csvReportService.exportTestSuiteRun(
            testSuiteRunId,
            userService.retrieveOrganizationId()
        );

        setContentDispositionHeader("test-suite-runs", httpServletResponse);

        return csvReport;
    }

    @PostMapping(value = "/test-suite-runs/{testSuiteRunId}/test-runs", consumes = APPLICATION_JSON_VALUE, produces = APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] exportTestRunsRelatedToTestSuiteRun(@PathVariable(name = "testSuiteRunId") String testSuiteRunId,
                                                      HttpServletResponse httpServletResponse) {
        log.debug("POST /api/csv-export/test-suite-runs/{}/test-runs", testSuiteRunId);

        // Lists the test runs belonging to one suite run. The base name test-runs matches the
        // other run exports.
        byte[] csvReport = csvReportService.exportTestRunsRelatedToTestSuiteRun(
            testSuiteRunId,
            userService.retrieveOrganizationId()
        );

        setContentDispositionHeader("test-runs", httpServletResponse);

        return csvReport;
    }

    @PostMapping(value = "/composite-landscape-overview/{compositeLandscapeId}", consumes = APPLICATION_JSON_VALUE, produces = APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] exportCompositeLandscapeOverview(@PathVariable(name = "compositeLandscapeId") String compositeLandscapeId,
                                                   HttpServletResponse httpServletResponse) {
        log.debug("POST /api/csv-export/composite-landscape-overview/{}", compositeLandscapeId);

        // The landscape id from the path and the organization id are the only inputs.
        byte[] csvReport = csvReportService.exportCompositeLandscapeOverview(
            compositeLandscapeId,
            userService.retrieveOrganizationId()
        );

        setContentDispositionHeader("composite-landscape-overview", httpServletResponse);

        return csvReport;
    }

    @PostMapping(value = "/integration-suite-migration-entities", consumes = APPLICATION_JSON_VALUE, produces = APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] exportIntegrationSuiteMigrationEntities(@RequestBody GetMigrationOverviewRequest request,
                                                   HttpServletResponse httpServletResponse) {
        log.debug("POST /api/csv-export/integration-suite-migration-entities. Request body: {}", request);

        // Only two landscape ids are taken from the request body and forwarded; any other fields
        // of the request are not passed to the service.
        byte[] csvReport = csvReportService.exportIntegrationSuiteMigrationEntities(
            request.getMigrationCompositeLandscapeId(),
            request.getTargetCompositeLandscapeId(),
            userService.retrieveOrganizationId()
        );

        setContentDispositionHeader("migration-to-integration-suite-overview", httpServletResponse);

        return csvReport;
    }


    /**
     * Builds the attachment header from the base name and the current server time, formatted as
     * yyyyMMdd-HHmmss in the default time zone because no zone is given. For example, base
     * test-runs becomes test-runs-<date>-<time>.csv with the digits filled in. The quotes keep
     * base names that contain spaces in one filename value.
     */
    private void setContentDispositionHeader(String baseFileName, HttpServletResponse httpServletResponse) {
        FastDateFormat dateFormat = FastDateFormat.getInstance("yyyyMMdd-HHmmss");
        String headerKey = "Content-Disposition";
        String headerValue = String.format("attachment; filename=\"%s-%s.csv\"", baseFileName, dateFormat.format(new Date()));
        // setHeader replaces any earlier Content-Disposition value rather than adding a second
        // one.
        httpServletResponse.setHeader(headerKey, headerValue);
    }

    /**
     * Spring injects both services through this constructor.
     */
    public CsvExportController(final CsvReportService csvReportService,
                               final UserService userService) {
        this.csvReportService = csvReportService;
        this.userService = userService;
    }
}
