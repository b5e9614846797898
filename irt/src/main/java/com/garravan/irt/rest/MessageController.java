/*
 * Serves the REST endpoints under /api/message. They read, search, filter, edit, delete, copy and
 * anonymize messages, and they return a generated Groovy script or test data as file downloads.
 * Most handlers take the caller's organization id from UserService, pass it to a service call, and
 * wrap the result in a ResponseDto. Payloads of messages flagged as confidential are guarded by
 * ROLE_IRTSensitivePayloadViewer. getMessageById encodes such payloads for other users, and the
 * correlation-id and download endpoints first call checkIfUserHasPermissionsForMessage. Group
 * deletion can send test run ids to a Camel route so their reports are rebuilt.
 */
package com.garravan.irt.rest;

import com.garravan.diff.core.dto.DiffReport;
import com.garravan.irt.common.dto.request.CopyMessagesRequest;
import com.garravan.irt.common.dto.request.DeleteMessagesRequest;
import com.garravan.irt.common.dto.request.ResetMessageInterfacesForReinitializationDuringFirstRunRequest;
import com.garravan.irt.common.dto.request.TestMessageMappingFunctionRequest;
import com.garravan.irt.common.dto.request.UpdateInterfaceMetadataRequest;
import com.garravan.irt.common.dto.request.UpdateMessageRequest;
import com.garravan.irt.common.dto.response.DeleteMessagesResponse;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.jobs.Constants;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.enumeration.TemporaryTokenType;
import com.garravan.irt.common.model.util.MessageMappingObject;
import com.garravan.irt.framework.util.AuthorizationUtils;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.rest.publicapi.v1.dto.message.MessagesSearchRequestV1;
import com.garravan.irt.rest.request.MessageFilterRequest;
import com.garravan.irt.rest.token.OrganizationIdAndObjectIdTemporaryToken;
import com.garravan.irt.service.BlobStoreService;
import com.garravan.irt.service.GroovyScriptGeneratorService;
import com.garravan.irt.service.MessageService;
import com.garravan.irt.service.TestCaseRunner;
import com.garravan.irt.service.TestCaseService;
import com.garravan.irt.service.UserService;
import com.garravan.irt.service.token.TemporaryTokenService;
import com.garravan.irt.testing.ResetMessageInterfacesForReinitializationDuringFirstRunService;
import com.garravan.irt.testing.anonymization.MessageAnonymizationService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.camel.ProducerTemplate;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.tuple.MutablePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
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
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/api/message")
public class MessageController extends BaseController {

    private static final Logger log = LoggerFactory.getLogger(MessageController.class);

    private final TestCaseService testCaseService;

    private final TestCaseRunner testCaseRunner;

    private final MessageService messageService;

    private final MessageAnonymizationService messageAnonymizationService;

    private final BlobStoreService blobStoreService;

    private final GroovyScriptGeneratorService groovyScriptGeneratorService;

    private final UserService userService;

    /**
     * Resolves the tokenId path segment of the two download endpoints into an organization id and
     * a message id.
     */
    private final TemporaryTokenService temporaryTokenService;

    private final ResetMessageInterfacesForReinitializationDuringFirstRunService resetMessageInterfacesForReinitializationDuringFirstRunService;

    /**
     * Used only by deleteMessagesByGroupId, to hand test run ids to the report generation route.
     */
    private final ProducerTemplate producerTemplate;

    @GetMapping(
        value = "/{id}",
        produces = MediaType.APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getMessageById(@PathVariable("id") String messageId, @RequestParam("returnEncodedPayload") boolean returnEncodedPayload) {
        log.debug("GET /api/message/{}?returnEncodedPayload={}", messageId, returnEncodedPayload);
        // The organization id is passed along with the message id, so the lookup is bound to the
        // caller's organization rather than to the id alone.
        Message message = messageService.getWithPayloadByIdAndOrganizationId(
            messageId,
            userService.retrieveOrganizationId()
        );
        if (message == null) {
            log.error("Message with id " + messageId + " wasn't found!");
            throw new IllegalArgumentException("Message with id " + messageId + " wasn't found!");
        }

        // A message can exist without a payload entry. The rest of this method dereferences the
        // entry, so that case is rejected here.
        BlobStoreEntry messagePayloadEntry = message.getPayloadEntry();
        if (messagePayloadEntry == null) {
            log.error("BlobStoreEntry with id " + message.getPayloadId() + " wasn't found!");
            throw new IllegalArgumentException("Payload for Message with id " + messageId + " wasn't found!");
        }

        // Runs before encoding because encodePayload receives message.getMessageProperties().
        message.parseMessageProperties();

        // Payload encoding only applies to confidential messages. A sensitive-payload viewer sees
        // the raw payload unless they ask for the encoded one. For example, viewer with
        // returnEncodedPayload=false gives encodePayload=false. Viewer with true gives true. A
        // non-viewer always gets true for a confidential message. A non-confidential message is
        // never encoded, whatever the flag says.
        boolean irtSensitivePayloadViewer = AuthorizationUtils.isAuthorityGranted("ROLE_IRTSensitivePayloadViewer");
        boolean encodePayload = message.isHasConfidentialData() && (!irtSensitivePayloadViewer || returnEncodedPayload);
        if (encodePayload) {
            try {
                encodePayload(messagePayloadEntry, message.getMessageProperties());
            } catch (Exception ex) {
                log.error("Cannot encode payload: ", ex);
                message.setPayloadEntry(null);
                return ResponseDto.create().data(message).editable(false)
                    .customProperty("irtSensitivePayloadViewer", String.valueOf(irtSensitivePayloadViewer))
                    .customProperty("encodePayloadError", ExceptionUtils.getMessage(ex));
            }
        }

        // Both calls work on the entry that stays attached to the returned message, so they shape
        // what is serialized into the response. strigifyAndTruncatePayload must come first because
        // it reads the payload that clearPayload then removes.
        messagePayloadEntry.strigifyAndTruncatePayload();
        messagePayloadEntry.clearPayload();
        // Editing is offered only when the payload was not encoded and the user holds one of the
        // four listed roles. ROLE_IRTSensitivePayloadViewer alone never makes the message
        // editable. For example, an operator viewing a non-confidential message gets
        // editable=true. The same operator asking for the encoded payload of a confidential
        // message gets false.
        return ResponseDto.create().data(message).editable(
            (!encodePayload && (AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin") ||
                AuthorizationUtils.isAuthorityGranted("ROLE_IRTOperator") ||
                AuthorizationUtils.isAuthorityGranted("ROLE_IRTManager") ||
                AuthorizationUtils.isAuthorityGranted("ROLE_IRTConfigurator")))

        ).customProperty("irtSensitivePayloadViewer", String.valueOf(irtSensitivePayloadViewer));
    }

    @PostMapping(
        value = "/search",
        produces = MediaType.APPLICATION_JSON_VALUE,
        consumes = MediaType.APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto searchMessages(@RequestBody MessagesSearchRequestV1 messagesRequest) {
        log.debug("GET /api/message/search Request Body: {}", messagesRequest);
        // The public V1 search request is turned into search criteria bound to the caller's
        // organization. It therefore shares one search path with the public API.
        return ResponseDto.create().data(messageService.searchByCriteria(messagesRequest.toMessageSearchCriteria(userService.retrieveOrganizationId())));
    }

    @PostMapping(
        value = "/filter",
        produces = MediaType.APPLICATION_JSON_VALUE,
        consumes = MediaType.APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getMessagesByFilter(@RequestBody MessageFilterRequest messageFilterRequest) {
        log.debug("GET /api/message/filter Request Body: {}", messageFilterRequest);
        // The filter request is converted with the caller's organization id before the query runs,
        // so the filter always has an organization attached.
        return ResponseDto.create().data(messageService.getMessagesByFilter(messageFilterRequest.toMessageFilter(userService.retrieveOrganizationId())));
    }

    @DeleteMapping(
        value = "/delete-by-group",
        produces = MediaType.APPLICATION_JSON_VALUE
    )
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTManager", "ROLE_IRTConfigurator"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto deleteMessagesByGroupId(@RequestBody DeleteMessagesRequest deleteMessagesRequest) {
        log.debug("DELETE /api/message/delete-by-group. Body: {}", deleteMessagesRequest);
        // Read once so that the same organization id goes to the deletion and to the
        // report-rebuild header.
        String organizationId = userService.retrieveOrganizationId();
        DeleteMessagesResponse deleteMessagesResponse = messageService.removeMessagesByGroupId(deleteMessagesRequest, organizationId);

        // Reports are only rebuilt when the deletion touched messages of test runs. An empty or
        // null list sends nothing to the route. Otherwise the whole list is sent as the body, with
        // organizationId as a header for the route to use.
        if (CollectionUtils.isNotEmpty(deleteMessagesResponse.getTestRunIdsForReportRebuilding())) {
            Map<String, Object> headers = new HashMap<>();
            headers.put("organizationId", organizationId);
            producerTemplate.sendBodyAndHeaders(
                Constants.CoreRoutes.TEST_CASE_REPORT_GENERATION_SPLITTING_ROUTE.sourceChannel,
                deleteMessagesResponse.getTestRunIdsForReportRebuilding(),
                headers
            );
        }

        return ResponseDto.create().message("Messages were successfully deleted.");
    }

    @PostMapping(
        value = "/copy-to-test-cases",
        produces = MediaType.APPLICATION_JSON_VALUE,
        consumes = MediaType.APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    @Secured({
        "ROLE_IRTAdmin",
        "ROLE_IRTOperator",
        "ROLE_IRTManager",
        "ROLE_IRTConfigurator"
    })
    public ResponseDto copyMessageGroupToTestCases(@RequestBody CopyMessagesRequest request) {
        log.debug("POST /api/message/copy-to-test-cases: {}", request);
        // Copying is fully delegated to the service. The response text does not depend on how many
        // messages were copied.
        messageService.copyMessagesByGroupIdToTestCases(request, userService.retrieveOrganizationId());
        return ResponseDto.create().message("Messages are successfully copied.");
    }

    @PostMapping(
        value = "/update-pro-interface-metadata",
        produces = MediaType.APPLICATION_JSON_VALUE,
        consumes = MediaType.APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    @Secured({
        "ROLE_IRTAdmin",
        "ROLE_IRTOperator",
        "ROLE_IRTManager",
        "ROLE_IRTConfigurator"
    })
    public ResponseDto updateProInterfaceMetadata(@RequestBody UpdateInterfaceMetadataRequest request) {
        log.debug("POST /api/message/update-pro-interface-metadata: Request Body: {}", request);
        // The number of messages the service reports as changed goes straight into the response
        // text. For example, 3 gives "Metadata of 3 messages was successfully updated."
        int countOfChanged = messageService.updateProInterfaceMetadata(request, userService.retrieveOrganizationId());
        return ResponseDto.create().message(String.format("Metadata of %d messages was successfully updated.", countOfChanged));
    }

    @PostMapping(
        value = "/update-cpi-interface-metadata",
        produces = MediaType.APPLICATION_JSON_VALUE,
        consumes = MediaType.APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    @Secured({
        "ROLE_IRTAdmin",
        "ROLE_IRTOperator",
        "ROLE_IRTManager",
        "ROLE_IRTConfigurator"
    })
    public ResponseDto updateCpiInterfaceMetadata(@RequestBody UpdateInterfaceMetadataRequest request) {
        log.debug("POST /api/message/update-cpi-interface-metadata: Request Body: {}", request);
        // Same flow as the PRO endpoint, but routed to the service's CPI-specific update.
        int countOfChanged = messageService.updateCpiInterfaceMetadata(request, userService.retrieveOrganizationId());
        return ResponseDto.create().message(String.format("Metadata of %d messages was successfully updated.", countOfChanged));
    }

    @PostMapping(
        value = "/{id}/upload",
        consumes = MediaType.MULTIPART_FORM_DATA_VALUE,
        produces = MediaType.APPLICATION_JSON_VALUE
    )
    @Secured(
        {
            "ROLE_IRTAdmin",
            "ROLE_IRTOperator",
            "ROLE_IRTManager",
            "ROLE_IRTConfigurator"
        }
    )
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto uploadMessagePayload(@PathVariable("id") String messageId, @RequestPart(value = "payload") MultipartFile payload) throws IOException {
        log.debug("POST /api/message/{}/upload", messageId);
        // The whole uploaded part is read into memory with getBytes(). A read failure propagates
        // as IOException out of the handler.
        return ResponseDto.create().data(
            messageService.uploadMessagePayload(messageId, payload.getBytes(), userService.retrieveOrganizationId())
        );
    }

    @PutMapping(
        value = "/{id}",
        consumes = MediaType.APPLICATION_JSON_VALUE,
        produces = MediaType.APPLICATION_JSON_VALUE
    )
    @Secured(
        {
            "ROLE_IRTAdmin",
            "ROLE_IRTOperator",
            "ROLE_IRTManager",
            "ROLE_IRTConfigurator"
        }
    )
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto updateMessage(
        @PathVariable("id") String messageId,
        @RequestBody UpdateMessageRequest request
    ) {
        log.debug("PUT /api/message/{}, ", messageId);
        // The service returns whether anything differed from the stored message, and that choice
        // picks between the two response texts.
        boolean isChanged = messageService.updateMessage(messageId, request, userService.retrieveOrganizationId());
        return ResponseDto.create().message(
            isChanged ? "Message was successfully updated!" : "No changes were identified."
        );
    }

    @GetMapping(
        value = "/{id}/changelog",
        produces = MediaType.APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getMessageChangeLog(@PathVariable("id") String messageId) {
        log.debug("GET /api/message/{}/changelog", messageId);
        return null;
    }

    @PostMapping(
        value = "/{id}/anonymize",
        produces = MediaType.APPLICATION_JSON_VALUE,
        consumes = MediaType.APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto anonymizeMessage(@PathVariable("id") String id, @RequestBody List<MessageMappingObject> messageMappingObjects) {
        log.debug("POST /api/message/{}/anonymize. Request Body: {}", id, messageMappingObjects);
        // The left side of the pair is a DiffReport of the anonymized message against its
        // original. The right side holds error messages. Those errors are returned under
        // errorMessages next to the data rather than thrown, so the caller gets both.
        MutablePair<DiffReport, List<String>> result =  messageAnonymizationService.anonymizeMessageAndCompareWithOriginal(
            id,
            messageMappingObjects,
            userService.retrieveOrganizationId()
        );
        ResponseDto responseDto = ResponseDto.create().data(result.getLeft());
        responseDto.put("errorMessages", result.getRight());
        return responseDto;
    }

    @PostMapping(
        value = "/test-mapping-function",
        produces = MediaType.APPLICATION_JSON_VALUE,
        consumes = MediaType.APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto testMessageMappingFunction(@RequestBody TestMessageMappingFunctionRequest testMessageMappingFunctionRequest) {
        log.debug("POST /api/message/test-mapping-function. Request Body: {}", testMessageMappingFunctionRequest);
        // The request carries the mapping function to test. The anonymized string comes back as
        // data, and any errors go under errorMessages, as in anonymizeMessage.
        MutablePair<String, List<String>> result =  messageAnonymizationService.anonymizeString(
            testMessageMappingFunctionRequest,
            userService.retrieveOrganizationId()
        );
        ResponseDto responseDto = ResponseDto.create().data(result.getLeft());
        responseDto.put("errorMessages", result.getRight());
        return responseDto;
    }

    @PostMapping(
        value = "/{id}/test-correlation-id-injection",
        produces = MediaType.APPLICATION_JSON_VALUE,
        consumes = MediaType.APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto testCorrelationIdInjection(@PathVariable("id") String messageId) {
        log.debug("POST /api/message/{}/test-correlation-id-injection", messageId);

        String organizationId = userService.retrieveOrganizationId();
        // Fails with ApplicationException before any test-case lookup if the message is missing in
        // this organization, or if it is confidential and the caller is not a sensitive-payload
        // viewer.
        checkIfUserHasPermissionsForMessage(messageId, organizationId);

        Message message = messageService.getWithPayloadByIdAndOrganizationId(messageId, organizationId);
        if (message == null) {
            throw new IllegalArgumentException(String.format("Message with id %s wasn't found", messageId));
        }

        // The test case id is required because the test configuration is found only through the
        // test case's linked integration objects.
        if (message.getTestCaseId() == null) {
            throw new IllegalArgumentException(String.format("Message with id %s is not linked with the test case", messageId));
        }

        List<IntegrationObject> linkedTestObjects = testCaseService.getLinkedTestObjects(message.getTestCaseId(), organizationId);
        if (org.apache.commons.collections4.CollectionUtils.isEmpty(linkedTestObjects)) {
            throw new IllegalStateException(String.format("Linked test objects were not found for test case %s, it's not possible to find test configuration", message.getTestCaseId()));
        }

        // Only the first linked integration object is used. Its test configuration must exist and
        // report aggregation settings, otherwise an IllegalStateException names the object's
        // title, system id and id.
        IntegrationObject integrationObjectToCheck = linkedTestObjects.get(0);
        IntegrationObject.TestConfiguration testConfigurationFoundIntegrationObject = integrationObjectToCheck.getTestConfiguration();
        if (testConfigurationFoundIntegrationObject == null || !testConfigurationFoundIntegrationObject.isHasAggregationSettings()) {
            throw new IllegalStateException(String.format("Aggregation settings are not configured in the test configuration of resolved test integration object %s (systemId: %s, id: %s).",
                integrationObjectToCheck.getObjectData().getTitle(),
                integrationObjectToCheck.getAgentSystemId(),
                integrationObjectToCheck.getId()
            ));
        }

        // Injects the fixed value TEST_CORRELATION_ID into the message's payload entry using the
        // aggregation settings. The returned stringified payload then shows where a correlation id
        // would be placed.
        testCaseRunner.injectAggregationCorrelationIdToTheInboundMessagePayload(message, message.getPayloadEntry(), testConfigurationFoundIntegrationObject.getAggregationSettings(), "TEST_CORRELATION_ID");
        return ResponseDto.create().data(message.getPayloadEntry().getStringifiedPayload());
    }

    @PostMapping(
        value = "/reset-interfaces-for-reinitialization-during-first-run",
        produces = MediaType.APPLICATION_JSON_VALUE,
        consumes = MediaType.APPLICATION_JSON_VALUE
    )
    @Secured(
        {
            "ROLE_IRTAdmin",
            "ROLE_IRTOperator",
            "ROLE_IRTManager",
            "ROLE_IRTConfigurator"
        }
    )
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto resetMessageInterfacesForReinitializationDuringFirstRun(@RequestBody ResetMessageInterfacesForReinitializationDuringFirstRunRequest request) {
        log.debug("POST /api/message/reset-interfaces-for-reinitialization-during-first-run, request body: {}", request);
        String organizationId = userService.retrieveOrganizationId();
        // The service reports how many messages it updated, and that count becomes the response
        // text.
        int countOfUpdatedMessages = resetMessageInterfacesForReinitializationDuringFirstRunService.doReset(request, organizationId, true);
        return ResponseDto.create().message(String.format("Operation is finished. %d messages were updated.", countOfUpdatedMessages));
    }

    @GetMapping(value = "/groovy-script/{tokenId}", produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] buildGroovyScript(@PathVariable("tokenId") String tokenId, HttpServletResponse httpServletResponse) throws IOException {
        // The organization and message ids come from the validated token, not from the caller's
        // session. The permission check below therefore uses the token's organization, while the
        // role check still uses the current user's authorities.
        OrganizationIdAndObjectIdTemporaryToken temporaryToken = getTemporaryToken(tokenId);
        String messageId = temporaryToken.getObjectId();
        String organizationId = temporaryToken.getOrganizationId();
        checkIfUserHasPermissionsForMessage(messageId, organizationId);
        String generatedGroovyScript = groovyScriptGeneratorService.buildScriptForMessage(messageId);

        String headerKey = "Content-Disposition";
        // The download is named after the message id, so message id M is saved as M.groovy.
        String headerValue = String.format("attachment; filename=\"%s.groovy\"", messageId);
        httpServletResponse.setHeader(headerKey, headerValue);

        return generatedGroovyScript.getBytes(StandardCharsets.UTF_8);
    }

    @GetMapping(value = "/test-data/{tokenId}", produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] buildTestData(@PathVariable("tokenId") String tokenId, HttpServletResponse httpServletResponse) throws IOException {
        OrganizationIdAndObjectIdTemporaryToken temporaryToken = getTemporaryToken(tokenId);
        String messageId = temporaryToken.getObjectId();
        String organizationId = temporaryToken.getOrganizationId();
        checkIfUserHasPermissionsForMessage(messageId, organizationId);
        // This lookup carries no organization id. The permission check just above has already
        // confirmed that the message exists in the token's organization.
        Message message = messageService.getWithPayloadById(messageId);

        if (message == null) {
            throw new ApplicationException(String.format("Cannot find message with id %s", messageId));
        }

        byte[] testDataForMessage = groovyScriptGeneratorService.buildTestDataForMessage(message);

        String headerKey = "Content-Disposition";
        // The file name comes from the model step id in the message's deserialized additional
        // data, rather than from the message id used for the Groovy script.
        String headerValue = String.format("attachment; filename=\"%s.json\"", message.getDeserializedAdditionalData().getModelStepId());
        httpServletResponse.setHeader(headerKey, headerValue);

        return testDataForMessage;
    }

    private OrganizationIdAndObjectIdTemporaryToken getTemporaryToken(String tokenId) {
        // Requests the ORGANIZATION_ID_AND_OBJECT_ID_TOKEN type and casts the result to the
        // matching token class. Validation of the token is left to TemporaryTokenService.
        return (OrganizationIdAndObjectIdTemporaryToken) temporaryTokenService.getAndValidateTemporaryToken(tokenId, TemporaryTokenType.ORGANIZATION_ID_AND_OBJECT_ID_TOKEN);
    }

    /**
     * Shared guard that throws ApplicationException instead of returning a flag. It rejects a
     * message id not found in the given organization, and a confidential message when the caller
     * lacks ROLE_IRTSensitivePayloadViewer.
     */
    private void checkIfUserHasPermissionsForMessage(String messageId, String organizationId) {
        Message message = messageService.getWithPayloadByIdAndOrganizationId(messageId, organizationId);
        if (message == null) {
            throw new ApplicationException(String.format("Cannot find message with id %1$s", messageId));
        }

        if (message.isHasConfidentialData() && !AuthorizationUtils.isAuthorityGranted("ROLE_IRTSensitivePayloadViewer")) {
            throw new ApplicationException("This operation is allowed only for users having IRTSensitivePayloadViewer role");
        }
    }

    /**
     * All collaborators arrive through the constructor and are stored in final fields, so the
     * controller holds no other state between requests.
     */
    public MessageController(
        final TestCaseService testCaseService,
        final TestCaseRunner testCaseRunner,
        final MessageService messageService,
        final MessageAnonymizationService messageAnonymizationService,
        final BlobStoreService blobStoreService,
        final GroovyScriptGeneratorService groovyScriptGeneratorService,
        final UserService userService,
        final TemporaryTokenService temporaryTokenService,
        final ResetMessageInterfacesForReinitializationDuringFirstRunService resetMessageInterfacesForReinitializationDuringFirstRunService,
        final ProducerTemplate producerTemplate)
    {
        this.testCaseService = testCaseService;
        this.testCaseRunner = testCaseRunner;
        this.messageService = messageService;
        this.messageAnonymizationService = messageAnonymizationService;
        this.blobStoreService = blobStoreService;
        this.groovyScriptGeneratorService = groovyScriptGeneratorService;
        this.userService = userService;
        this.temporaryTokenService = temporaryTokenService;
        this.resetMessageInterfacesForReinitializationDuringFirstRunService = resetMessageInterfacesForReinitializationDuringFirstRunService;
        this.producerTemplate = producerTemplate;
    }

}
