/*
 * Serves the REST endpoints under /api/test-run-result that filter, search, fetch, compare and
 * export test run results, handing the real work to the injected services. Most endpoints pass the
 * caller's organization id from userService along with the request. Several endpoints follow one
 * confidentiality rule. When a result has confidential data, a caller without
 * ROLE_IRTSensitivePayloadViewer gets an encoded view or a refusal. A caller with that role gets
 * the encoded view only when returnEncodedPayload is true. The Groovy script download takes its
 * organization and object id from a temporary token checked by
 * checkIfUserHasPermissionsForTestRunResult, not from the caller's organization.
 */
package com.garravan.irt.rest;

import com.garravan.diff.core.enumeration.FileType;
import com.garravan.irt.common.dto.request.ChangeInterfaceMetadataRequest;
import com.garravan.irt.common.dto.request.GetUnexpectedTestRunResultsRequest;
import com.garravan.irt.common.dto.response.GetUnexpectedTestRunResultsResponse;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.enumeration.TemporaryTokenType;
import com.garravan.irt.common.model.report.ReceivedReportEntryItem;
import com.garravan.irt.common.util.encoding.PayloadEncoder;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.framework.util.AuthorizationUtils;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.rest.publicapi.v1.dto.testrunresult.TestRunResultsSearchRequestV1;
import com.garravan.irt.rest.request.TestRunResultFilterRequest;
import com.garravan.irt.rest.token.OrganizationIdAndObjectIdTemporaryToken;
import com.garravan.irt.service.GroovyScriptGeneratorService;
import com.garravan.irt.service.TestRunResultService;
import com.garravan.irt.service.TestRunService;
import com.garravan.irt.service.UserService;
import com.garravan.irt.service.token.TemporaryTokenService;
import com.garravan.irt.testing.comparison.TestingResultsRuntimeComparisonService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/test-run-result")
public class TestRunResultController extends BaseController {

    private static final Logger log = LoggerFactory.getLogger(TestRunResultController.class);

    /**
     * Collaborators are set once by the constructor below; the controller keeps no other state
     * between requests.
     */
    private final TestRunResultService testRunResultService;
    private final TestRunService testRunService;
    private final TestingResultsRuntimeComparisonService testingResultsRuntimeComparisonService;
    private final GroovyScriptGeneratorService groovyScriptGeneratorService;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final UserService userService;
    private final TemporaryTokenService temporaryTokenService;

    @PostMapping(value = "/filter", produces = "application/json", consumes = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getTestRunResultsByFilter(@RequestBody TestRunResultFilterRequest testRunResultFilterRequest) {
        log.debug("GET /api/test-run-result/filter Request Body: {}", testRunResultFilterRequest);
        // The request body is turned into a filter together with the caller's organization id
        // before the service runs the query.
        return ResponseDto.create()
                .data(this.testRunResultService.getTestRunResultsByFilter(testRunResultFilterRequest.toTestRunResultFilter(userService.retrieveOrganizationId())));
    }

    @PostMapping(value = "/search", produces = "application/json", consumes = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto searchTestRunResults(@RequestBody TestRunResultsSearchRequestV1 testRunResultsSearchRequestV1) {
        log.debug("GET /api/test-run-result/search Request Body: {}", testRunResultsSearchRequestV1);
        // Same pattern as the filter endpoint: the search criteria are built from the request body
        // plus the caller's organization id.
        return ResponseDto.create()
                .data(this.testRunResultService.searchTestRunResults(testRunResultsSearchRequestV1.toTestRunResultSearchCriteria(userService.retrieveOrganizationId())));
    }

    @GetMapping(value = "/{id}", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getTestRunResultById(
            @PathVariable("id") String testRunResultId,
            @RequestParam("returnEncodedPayload") boolean returnEncodedPayload
    ) {
        log.debug("GET /api/test-run/result/{}?returnEncodedPayload={}", testRunResultId, returnEncodedPayload);
        // The result is loaded with its payload and by the caller's organization; a null result
        // ends the request with IllegalArgumentException.
        TestRunResult testRunResult = testRunService.getTestRunResultWithPayloadByIdAndOrganizationId(testRunResultId, userService.retrieveOrganizationId());
        if (testRunResult == null) {
            String errorMessage = String.format("Test Run Result with id %s wasn't found!", testRunResultId);
            throw new IllegalArgumentException(errorMessage);
        }
        BlobStoreEntry testRunResultPayloadEntry = testRunResult.getPayloadEntry();
        // A result without a payload entry is treated as an error too, because every later step
        // works on that entry.
        if (testRunResultPayloadEntry == null) {
            String errorMessage = String.format("Payload for Test Run Result with id %s wasn't found!", testRunResultId);
            throw new IllegalArgumentException(errorMessage);
        }
        // Message properties are parsed here because encodePayload below reads them from
        // getMessageProperties().
        testRunResult.parseMessageProperties();
        boolean irtSensitivePayloadViewer = AuthorizationUtils.isAuthorityGranted("ROLE_IRTSensitivePayloadViewer");
        // Worked cases: confidential and no viewer role gives encode whatever the flag is;
        // confidential with viewer role and flag false gives no encoding; confidential with viewer
        // role and flag true gives encode; non-confidential gives no encoding.
        boolean encodePayload = testRunResult.isHasConfidentialData() && (!irtSensitivePayloadViewer || returnEncodedPayload);
        if (encodePayload) {
            try {
                encodePayload(testRunResultPayloadEntry, testRunResult.getMessageProperties());
            } catch (Exception ex) {
                log.error("Cannot encode payload: ", ex);
                // If encoding fails, the payload entry is dropped from the result, so unencoded
                // confidential content is not returned. The response is marked not editable and
                // carries the exception message in encodePayloadError, so the client still
                // receives the metadata.
                testRunResult.setPayloadEntry(null);
                return ResponseDto.create()
                        .data(testRunResult)
                        .editable(false)
                        .customProperty("irtSensitivePayloadViewer", String.valueOf(irtSensitivePayloadViewer))
                        .customProperty("encodePayloadError", ExceptionUtils.getMessage(ex));
            }
        }
        // The entry is stringified and truncated first and its payload cleared after, in that
        // order, before the result is put into the response.
        testRunResultPayloadEntry.strigifyAndTruncatePayload();
        testRunResultPayloadEntry.clearPayload();
        // Editing is offered only for an unencoded view and only to ROLE_IRTAdmin or
        // ROLE_IRTConfigurator. For example, a configurator without the viewer role looking at a
        // confidential result gets editable false.
        return ResponseDto.create()
                .data(testRunResult)
                .editable(
                        !encodePayload && (
                                AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin") ||
                                        AuthorizationUtils.isAuthorityGranted("ROLE_IRTConfigurator")
                        )
                )
                .customProperty("irtSensitivePayloadViewer", String.valueOf(irtSensitivePayloadViewer));
    }

    @PostMapping(value = "/unexpected-test-run-results", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getUnexpectedTestRunResultsForGroup(@RequestBody GetUnexpectedTestRunResultsRequest getUnexpectedTestRunResultsRequest) {
        log.debug("POST /api/test-run-result/unexpected-test-run-results. Request body: {}", getUnexpectedTestRunResultsRequest);
        // The request body and the caller's organization id go to the service unchanged; its
        // response object is returned as the data.
        GetUnexpectedTestRunResultsResponse getUnexpectedTestRunResultsResponse =
                testRunResultService.getUnexpectedTestRunResultsByGroupId(getUnexpectedTestRunResultsRequest, userService.retrieveOrganizationId());
        return ResponseDto.create().data(getUnexpectedTestRunResultsResponse);
    }

    @PostMapping(value = "/change-interface-metadata-for-test-case-messages", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager", "ROLE_IRTConfigurator"})
    public ResponseDto changeInterfaceMetadataForTestCaseMessages(
            @RequestBody ChangeInterfaceMetadataRequest changeInterfaceMetadataRequest
    ) {
        log.debug("POST /api/test-run-result/change-interface-metadata-for-test-case-messages. Request body: {}", changeInterfaceMetadataRequest);
        testRunResultService.changeInterfaceMetadataForTestCaseMessages(changeInterfaceMetadataRequest, userService.retrieveOrganizationId());
        return ResponseDto.create().message("Message interface metadata was successfully updated");
    }

    //returnEncodedPayload - means we want to return encoded values even for users with IRTSensitivePayloadViewer role
    @GetMapping(value = "{id}/comparison-result", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getComparisonResult(
            @PathVariable("id") String testRunResultId,
            @RequestParam("returnEncodedPayload") boolean returnEncodedPayload
    ) throws IOException {
        log.debug("GET /api/test-run-result/{}/comparison-result?returnEncodedPayload={}", testRunResultId, returnEncodedPayload);
        // The test run result is loaded by id and the caller's organization to obtain the id of
        // its stored comparison report.
        TestRunResult testRunResult = testRunResultService.getTestRunResultById(testRunResultId, userService.retrieveOrganizationId());
        String compareResultId = testRunResult.getCompareResultId();
        // The report is read as a decompressed blob in the same organization; a missing blob
        // raises ApplicationException naming the compare result id.
        BlobStoreEntry comparisonResult = blobStoreEntryDao.getDecompressedEntry(compareResultId, userService.retrieveOrganizationId());
        if (comparisonResult == null) {
            throw new ApplicationException("Comparison result with id " + compareResultId + " wasn't found!");
        }
        ReceivedReportEntryItem receivedReportEntryItem = TestRunResult.deserializeCompareResult(comparisonResult.getPayload());
        // The old-version and new-version difference lists are emptied before any encoding, so the
        // response never contains them.
        receivedReportEntryItem.getDifferences().getOldVersionDifferences().clear();
        receivedReportEntryItem.getDifferences().getNewVersionDifferences().clear();
        boolean irtSensitivePayloadViewer = AuthorizationUtils.isAuthorityGranted("ROLE_IRTSensitivePayloadViewer");
        // Same decision as in getTestRunResultById: confidential data is encoded unless the caller
        // has the viewer role and did not ask for encoding.
        boolean encodePayload = testRunResult.isHasConfidentialData() && (!irtSensitivePayloadViewer || returnEncodedPayload);
        if (encodePayload) {
            // Encoding is supported only for XML and JSON reports. Any other message type with
            // confidential data is refused with an error naming the type, not returned unencoded.
            if (!(FileType.XML.equals(receivedReportEntryItem.getMessageType()) || FileType.JSON.equals(receivedReportEntryItem.getMessageType()))) {
                throw new ApplicationException(
                        String.format(
                                "Requested message contains sensitive data. Encoded preview is not available for documents of type %s", receivedReportEntryItem.getMessageType()
                        )
                );
            }
            // Both the diff report and the dynamic configuration differences are encoded on the
            // deserialized item that is returned below.
            PayloadEncoder.encodeDiffReport(receivedReportEntryItem.getDifferences());
            PayloadEncoder.encodeDynamicConfigurationDifferences(receivedReportEntryItem.getDynamicConfigurationDifferences());
        }
        return ResponseDto.create().data(receivedReportEntryItem);
    }

    @PostMapping(
            value = "/{id}/compare-as-binary",
            consumes = "application/json",
            produces = "application/json"
    )
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto comparePayloadsAsBinary(@PathVariable("id") String testRunResultId) {
        log.debug("POST /api/test-run-result/{}/compare-as-binary", testRunResultId);
        // The organization id is read once and passed to the binary comparison. This method does
        // not check the result for confidential data itself.
        String organizationId = userService.retrieveOrganizationId();
        return ResponseDto.create()
                .data(testingResultsRuntimeComparisonService.compareUsingBinaryDiff(testRunResultId, organizationId));
    }

    @PostMapping(
            value = "/{id}/compare-using-diff-utils",
            consumes = "application/json",
            produces = "application/json"
    )
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto comparePayloadsUsingDiffUtils(@PathVariable("id") String testRunResultId) {
        log.debug("POST /api/test-run-result/{}/compare-using-diff-utils", testRunResultId);
        String organizationId = userService.retrieveOrganizationId();
        // The result is loaded first only to check its confidentiality flag before the comparison
        // runs.
        TestRunResult testRunResult = testRunResultService.getTestRunResultById(testRunResultId, organizationId);
        boolean irtSensitivePayloadViewer = AuthorizationUtils.isAuthorityGranted("ROLE_IRTSensitivePayloadViewer");
        // Unlike the endpoints above, there is no encoded fallback here: a confidential result and
        // a caller without the viewer role always give an error.
        if (testRunResult.isHasConfidentialData() && !irtSensitivePayloadViewer) {
            throw new ApplicationException("Requested message contains sensitive data. Diff2Html viewer is not available");
        }
        return ResponseDto.create()
                .data(testingResultsRuntimeComparisonService.compareUsingJavaDiffUtils(testRunResultId, organizationId));
    }

    @GetMapping(value = "/groovy-script/{tokenId}", produces = "application/octet-stream")
    @ResponseStatus(HttpStatus.OK)
    public byte[] buildGroovyScript(
            @PathVariable("tokenId") String tokenId,
            HttpServletResponse httpServletResponse) throws IOException
    {
        // The token is looked up by id and by type ORGANIZATION_ID_AND_OBJECT_ID_TOKEN, then cast
        // to the matching token class to read its organization and object ids.
        OrganizationIdAndObjectIdTemporaryToken temporaryToken = (OrganizationIdAndObjectIdTemporaryToken)
                temporaryTokenService.getAndValidateTemporaryToken(tokenId, TemporaryTokenType.ORGANIZATION_ID_AND_OBJECT_ID_TOKEN);
        // The permission check runs before the script is built, so a missing or forbidden result
        // stops the request before any script is generated.
        checkIfUserHasPermissionsForTestRunResult(temporaryToken);
        String testRunResultId = temporaryToken.getObjectId();
        String generatedGroovyScript = groovyScriptGeneratorService.buildScriptForTestRunResult(testRunResultId);
        String headerKey = "Content-Disposition";
        // The script is sent as a download named after the result id; for id abc the header is
        // attachment; filename="abc.groovy".
        String headerValue = String.format("attachment; filename=\"%s.groovy\"", testRunResultId);
        httpServletResponse.setHeader(headerKey, headerValue);
        // The script text is returned as UTF-8 bytes to match the octet-stream response type.
        return generatedGroovyScript.getBytes(StandardCharsets.UTF_8);
    }

    private void checkIfUserHasPermissionsForTestRunResult(
            OrganizationIdAndObjectIdTemporaryToken temporaryToken
    ) {
        String testRunResultId = temporaryToken.getObjectId();
        String organizationId = temporaryToken.getOrganizationId();
        // The lookup uses the organization stored in the token, not the caller's organization from
        // userService.
        TestRunResult testRunResult = testRunService.getTestRunResultWithPayloadByIdAndOrganizationId(testRunResultId, organizationId);
        if (testRunResult == null) {
            throw new ApplicationException(String.format("Cannot find test run result with id %s", testRunResultId));
        }
        // A confidential result may be exported only by a caller holding
        // ROLE_IRTSensitivePayloadViewer; otherwise ApplicationException stops the download.
        if (testRunResult.isHasConfidentialData() && !AuthorizationUtils.isAuthorityGranted("ROLE_IRTSensitivePayloadViewer")) {
            throw new ApplicationException("This operation is allowed only for users having IRTSensitivePayloadViewer role");
        }
    }

    /**
     * Constructor injection assigns every final field exactly once.
     */
    public TestRunResultController(
            final TestRunResultService testRunResultService,
            final TestRunService testRunService,
            final TestingResultsRuntimeComparisonService testingResultsRuntimeComparisonService,
            final GroovyScriptGeneratorService groovyScriptGeneratorService,
            final BlobStoreEntryDao blobStoreEntryDao,
            final UserService userService,
            final TemporaryTokenService temporaryTokenService
    ) {
        this.testRunResultService = testRunResultService;
        this.testRunService = testRunService;
        this.testingResultsRuntimeComparisonService = testingResultsRuntimeComparisonService;
        this.groovyScriptGeneratorService = groovyScriptGeneratorService;
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.userService = userService;
        this.temporaryTokenService = temporaryTokenService;
    }
}
