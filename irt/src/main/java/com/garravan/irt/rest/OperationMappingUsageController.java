/*
 * Exposes per-agent operation mapping usage reports: listing them, starting a report build,
 * downloading a finished report and deleting one. Both build endpoints only assemble a
 * GenerateOperationMappingUsageReportRequest and hand it to a Camel route through the
 * ProducerTemplate, so they reply as soon as sendBody returns rather than when a report exists.
 * Listing and deletion use the organization of the current user, while the download endpoint takes
 * the organization and report id from a validated temporary token instead. Stored reports are
 * BlobStoreEntry rows read through BlobStoreEntryMapper.
 */
package com.garravan.irt.rest;

import com.garravan.irt.changetracking.OperationMappingUsageService;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.jobs.Constants;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.enumeration.TemporaryTokenType;
import com.garravan.irt.dao.BlobStoreEntryMapper;
import com.garravan.irt.pro.synchronization.dto.GenerateOperationMappingUsageReportRequest;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.rest.token.OrganizationIdAndObjectIdTemporaryToken;
import com.garravan.irt.service.UserService;
import com.garravan.irt.service.token.TemporaryTokenService;

import javax.servlet.http.HttpServletResponse;

import lombok.extern.slf4j.Slf4j;
import org.apache.camel.ProducerTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@Slf4j
@RestController
@RequestMapping("/api/ctt/agent/{agentId}/operation-mapping-usage")
public class OperationMappingUsageController {

    /**
     * Lists and deletes reports; the lookups for download and delete go to blobStoreEntryMapper
     * directly instead.
     */
    private final OperationMappingUsageService operationMappingUsageService;

    private final BlobStoreEntryMapper blobStoreEntryMapper;

    private final UserService userService;

    /**
     * Hands build requests to the report preparing route; the controller itself never builds a
     * report.
     */
    private final ProducerTemplate producerTemplate;

    /**
     * Resolves the tokenId of the download URL into the organization id and the report id.
     */
    private final TemporaryTokenService temporaryTokenService;

    @GetMapping(value = "/reports", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getOperationMappingUsageReports(
        @PathVariable("agentId") String agentId
    ) {
        log.debug("GET /api/ctt/agent/{}/operation-mapping-usage/reports", agentId);
        // The report list is requested for the caller's organization together with the agent id
        // from the path.
        String organizationId = userService.retrieveOrganizationId();
        return ResponseDto.create().data(operationMappingUsageService.getOperationMappingUsageReports(organizationId, agentId));
    }

    @PostMapping(value = "/build-report", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto buildOperationMappingUsageReport(
        @PathVariable("agentId") String agentId,
        @RequestPart("payload") MultipartFile payload,
        HttpServletResponse httpServletResponse
    ) throws Exception {
        log.debug("POST /api/ctt/agent/{}/operation-mapping-usage/build-report", agentId);
        // payload.getBytes reads the whole uploaded file into memory and stores it as the messages
        // statistic; the organization comes from the current user, never from the request.
        GenerateOperationMappingUsageReportRequest generateOperationMappingUsageReportRequest = new GenerateOperationMappingUsageReportRequest();
        generateOperationMappingUsageReportRequest.setOrganizationId(userService.retrieveOrganizationId());
        generateOperationMappingUsageReportRequest.setAgentId(agentId);
        generateOperationMappingUsageReportRequest.setMessagesStatistic(payload.getBytes());
        // Whatever the route does with the request happens behind this call; the message below
        // only says the request was handed over, not that a report was produced.
        producerTemplate.sendBody(Constants.CoreRoutes.OPERATION_MAPPING_USAGE_REPORT_PREPARING_ROUTE.sourceChannel, generateOperationMappingUsageReportRequest);
        return ResponseDto.create().message("Operation mapping report building was successfully started");
    }

    @PostMapping(value = "/build-report-by-current-month-statistic", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto buildOperationMappingUsageReportByCurrentMonthStatistic(
        @PathVariable("agentId") String agentId
    ) throws Exception {
        log.debug("POST /api/ctt/agent/{}/operation-mapping-usage/build-report-by-current-month-statistic", agentId);
        GenerateOperationMappingUsageReportRequest generateOperationMappingUsageReportRequest = new GenerateOperationMappingUsageReportRequest();
        generateOperationMappingUsageReportRequest.setOrganizationId(userService.retrieveOrganizationId());
        generateOperationMappingUsageReportRequest.setAgentId(agentId);
        // Leaving the statistic null instead of uploaded bytes is the only thing that separates
        // this request from the one build-report sends.
        generateOperationMappingUsageReportRequest.setMessagesStatistic(null);
        producerTemplate.sendBody(Constants.CoreRoutes.OPERATION_MAPPING_USAGE_REPORT_PREPARING_ROUTE.sourceChannel, generateOperationMappingUsageReportRequest);
        return ResponseDto.create().message("Operation mapping report building was successfully started");
    }

    @GetMapping(
        value = "/report/{tokenId}",
        produces = MediaType.APPLICATION_OCTET_STREAM_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    public byte[] getOperationMappingUsageReport(
        @PathVariable("agentId") String agentId,
        @PathVariable(value = "tokenId") String tokenId,
        HttpServletResponse httpServletResponse
    ) throws Exception {
        // getAndValidateTemporaryToken checks the token against the
        // ORGANIZATION_ID_AND_OBJECT_ID_TOKEN type; the cast then expects an
        // OrganizationIdAndObjectIdTemporaryToken, and any other class would fail with
        // ClassCastException.
        OrganizationIdAndObjectIdTemporaryToken temporaryToken = (OrganizationIdAndObjectIdTemporaryToken) temporaryTokenService.getAndValidateTemporaryToken(
            tokenId,
            TemporaryTokenType.ORGANIZATION_ID_AND_OBJECT_ID_TOKEN
        );
        String reportId = temporaryToken.getObjectId();
        // The organization comes from the token, not from userService, so this endpoint never
        // consults the current user to pick the organization.
        String organizationId = temporaryToken.getOrganizationId();

        // Looking up by both id and organization means a report of another organization is
        // reported as not found.
        BlobStoreEntry report = blobStoreEntryMapper.getByIdAndOrganizationId(reportId, organizationId);
        if (report == null) {
            throw new ApplicationException(String.format("Cannot find operation mapping usage report id %s", reportId));
        }
        // Decompression runs before the payload and the additional data are read below, and both
        // are taken from the entry after this call.
        report.decompress();
        String headerKey = "Content-Disposition";
        // For additional data named "monthly" the header becomes attachment;
        // filename="monthly.xlsx", so the client saves the raw bytes under that name.
        String headerValue = String.format("attachment; filename=\"%s.xlsx\"", report.getDeserializedAdditionalData().getName());
        // The header must be set before returning, because Spring writes the returned byte array
        // as the response body after this method ends.
        httpServletResponse.setHeader(headerKey, headerValue);
        return report.getPayload();
    }

    @DeleteMapping(value = "/report/{reportId}/delete", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto deleteOperationMappingUsageReport(
        @PathVariable("agentId") String agentId,
        @PathVariable("reportId") String reportId
    ) {
        log.debug("DELETE /api/ctt/agent/{}/operation-mapping-usage/delete/{}, Request body: {}, {}", agentId, reportId);
        String organizationId = userService.retrieveOrganizationId();
        // Checks that the report belongs to the caller's organization before deleting; the service
        // call below receives only the report id, so this lookup is what ties the deletion to the
        // organization.
        BlobStoreEntry report = blobStoreEntryMapper.getByIdAndOrganizationId(reportId, organizationId);
        if (report == null) {
            throw new ApplicationException(String.format("Cannot find operation mapping usage report id %s", reportId));
        }
        operationMappingUsageService.deleteOperationMappingUsage(reportId);
        return ResponseDto.create().message("Operation mapping usage report was successfully deleted!");
    }

    /**
     * Constructor injection of all five collaborators; every field is final and assigned only
     * here.
     */
    public OperationMappingUsageController(
        final OperationMappingUsageService operationMappingUsageService,
        final BlobStoreEntryMapper blobStoreEntryMapper,
        final UserService userService,
        final ProducerTemplate producerTemplate,
        final TemporaryTokenService temporaryTokenService
    ) {
        this.operationMappingUsageService = operationMappingUsageService;
        this.blobStoreEntryMapper = blobStoreEntryMapper;
        this.userService = userService;
        this.producerTemplate = producerTemplate;
        this.temporaryTokenService = temporaryTokenService;
    }
}
