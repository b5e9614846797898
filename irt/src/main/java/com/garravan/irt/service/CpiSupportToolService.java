/*
 * Resends an integration message recorded in an alert, either on demand or as one step of a stored
 * retry record. reprocessMessage picks the first resendable alert sharing the record's correlation
 * id, hands its id to resendMessage, and then counts the attempt or deletes the record.
 * resendMessage rebuilds the original request from the alert's stored IRTSAVE attachment (a base64
 * body plus a header map). It finds the sender endpoint by parsing the latest tracked version of
 * the integration flow, then posts to an address chosen by the sender's component type.
 * executeRequest sends through the SOAP or HTTP sender and turns non-4xx error responses into an
 * ordinary result.
 */
package com.garravan.irt.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.cpi.client.HttpComponentMessageSender;
import com.garravan.integration.cpi.client.SoapComponentMessageSender;
import com.garravan.integration.cpi.entity.message_sender.MessageSendingAdditionalProperties;
import com.garravan.irt.common.dto.criteria.AlertSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.cpiobjectmodel.SenderMetadata;
import com.garravan.irt.common.model.supporttool.Alert;
import com.garravan.irt.common.model.supporttool.AlertReprocessingState;
import com.garravan.irt.common.model.supporttool.CpiAlertMetadata;
import com.garravan.irt.common.model.supporttool.Reprocess;
import com.garravan.irt.dao.AgentMapper;
import com.garravan.irt.dao.AlertMapper;
import com.garravan.irt.dao.BlobStoreEntryMapper;
import com.garravan.irt.dao.ReprocessMapper;
import com.garravan.irt.dao.TrackedObjectsMapper;
import com.garravan.irt.hcp.integration.dto.ResendCpiMessageResponse;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;
import com.garravan.irt.service.supporttool.AlertService;
import com.garravan.irt.util.MessageSendingUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Base64Utils;
import org.springframework.web.client.HttpStatusCodeException;

/**
 * All fields are final and set once by the constructor, so one instance can be shared across
 * calls.
 */
@Service
public class CpiSupportToolService {

    private static final Logger log = LoggerFactory.getLogger(CpiSupportToolService.class);

    private final AlertMapper alertMapper;
    private final AgentMapper agentMapper;
    private final BlobStoreEntryMapper blobStoreEntryMapper;
    private final TrackedObjectsMapper trackedObjectsMapper;
    private final ReprocessMapper reprocessMapper;
    private final AlertService alertService;
    private final CpiTestScenarioManagementService cpiTestScenarioManagementService;
    private final SoapComponentMessageSender soapComponentMessageSender;
    private final HttpComponentMessageSender httpComponentMessageSender;
    /**
     * Path appended after "/http" for ProcessDirect resends; with the default it becomes base +
     * "/http/IRT/HTTPtoProcessDirect".
     */
    private final String httpToDirectChannelUrl;
    /**
     * Path appended after "/http" for JMS resends; the target queue goes in a "jms" header instead
     * of the URL.
     */
    private final String httpToJmsChannelUrl;

    /**
     * The two channel paths come from irt.http-to-direct-channel-url and
     * irt.http-to-jms-channel-url, falling back to the defaults in the annotations when unset.
     */
    public CpiSupportToolService(
        AlertMapper alertMapper,
        BlobStoreEntryMapper blobStoreEntryMapper,
        AgentMapper agentMapper,
        TrackedObjectsMapper trackedObjectsMapper,
        ReprocessMapper reprocessMapper,
        AlertService alertService,
        CpiTestScenarioManagementService cpiTestScenarioManagementService,
        SoapComponentMessageSender soapComponentMessageSender,
        HttpComponentMessageSender httpComponentMessageSender,
        @Value("${irt.http-to-direct-channel-url:/IRT/HTTPtoProcessDirect}") String httpToDirectChannelUrl,
        @Value("${irt.http-to-jms-channel-url:/IRT/HTTPtoJMS}") String httpToJmsChannelUrl
    ) {
        this.alertMapper = alertMapper;
        this.blobStoreEntryMapper = blobStoreEntryMapper;
        this.agentMapper = agentMapper;
        this.trackedObjectsMapper = trackedObjectsMapper;
        this.reprocessMapper = reprocessMapper;
        this.alertService = alertService;
        this.cpiTestScenarioManagementService = cpiTestScenarioManagementService;
        this.soapComponentMessageSender = soapComponentMessageSender;
        this.httpComponentMessageSender = httpComponentMessageSender;
        this.httpToDirectChannelUrl = httpToDirectChannelUrl;
        this.httpToJmsChannelUrl = httpToJmsChannelUrl;
    }

    /**
     * REQUIRES_NEW runs each record in its own transaction, suspending any caller transaction, so
     * the retry count or deletion commits independently of the caller's work.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void reprocessMessage(Agent agent, Reprocess reprocess) {
        // Retry limit: with maxReprocessRetries 3, retries 0, 1 and 2 attempt a resend; at 3 the
        // else branch deletes the record.
        if (reprocess.getRetries() < reprocess.getMaxReprocessRetries()) {
            AlertSearchCriteria alertSearchCriteria = new AlertSearchCriteria(agent.getOrganizationId());
            alertSearchCriteria.setCorrelationId(reprocess.getCorrelationId());
            // The criteria match alerts that carry this correlation id; the root alert, whose own
            // id equals the correlation id, is looked up separately below and appended.
            List<Alert> alerts = alertMapper.searchByCriteria(alertSearchCriteria);

            Alert rootAlert = alertMapper.getByIdAndOrganizationId(reprocess.getCorrelationId(), agent.getOrganizationId());
            if (rootAlert != null) {
                alerts.add(rootAlert);
            }

            // With no alert at all there is nothing that could ever be resent, so the record is
            // removed.
            if (CollectionUtils.isEmpty(alerts)) {
                log.debug("deleting reprocess object {} because there is no alerts with corresponding correlationId", reprocess);
                reprocessMapper.deleteById(reprocess.getId());
                return;
            }

            // Keep only the alerts with status CAN_BE_SENT_AGAIN; the first of them is resent
            CollectionUtils.filter(alerts, alert -> {
                return AlertReprocessingState.CAN_BE_SENT_AGAIN.equals(alert.getReprocessingState());
            });

            // Nothing is resendable right now, so retries are left unchanged and the record is
            // kept; a later call with the same record runs the same checks again.
            if (CollectionUtils.isEmpty(alerts)) {
                log.debug("Alerts with correlationId {} having status 'CAN_BE_SENT_AGAIN' were not found", reprocess.getCorrelationId());
                return;
            }

            try {
                //try to resend CPI message
                ResendCpiMessageResponse resendCpiMessageResponse = resendMessage(alerts.get(0).getId(), agent.getOrganizationId());
                // A custom error message means resendMessage returned without sending (no sender
                // metadata, or an unsupported component type); both come from the flow definition
                // rather than the network, so the record is removed instead of retried.
                if (resendCpiMessageResponse.getCustomErrorMessage() != null) {
                    log.debug("deleting reprocess object because of the reason: {}", resendCpiMessageResponse.getCustomErrorMessage());
                    reprocessMapper.deleteById(reprocess.getId());
                } else {
                    // A successful send also counts as a retry; the resent alert is now
                    // WAS_SENT_AGAIN, so the filter above skips it on later calls.
                    reprocess.setRetries(reprocess.getRetries() + 1);
                    reprocessMapper.update(reprocess);
                    log.debug("Message was sent again. Reprocess finished for {}", reprocess);
                }
            } catch (Exception ex) {
                log.error(String.format("Cannot resend message %s: ", reprocess.toString()), ex);
                reprocess.setRetries(reprocess.getRetries() + 1);
                reprocessMapper.update(reprocess);
                log.debug("reprocess finished for {}", reprocess);
            }
        } else {
            log.debug("deleting reprocess object {} because there were already {} attempts", reprocess, reprocess.getRetries());
            reprocessMapper.deleteById(reprocess.getId());
        }
    }

    /**
     * Throws ApplicationException when the alert is not resendable, the tracked flow is missing or
     * ambiguous, or the IRTSAVE attachment id is absent. It returns a response carrying a custom
     * error message when sender metadata is missing or the component type is unsupported. The
     * alert's state changes only after a send returns.
     */
    public ResendCpiMessageResponse resendMessage(String alertId, String organizationId) throws Exception {
        log.debug("#resendMessage(String alertId, String organizationId): {}, {}", alertId, organizationId);

        ResendCpiMessageResponse resendCpiMessageResponse = new ResendCpiMessageResponse();
        Alert alert = alertService.getAlertById(alertId, organizationId, false);

        if (!AlertReprocessingState.CAN_BE_SENT_AGAIN.equals(alert.getReprocessingState())) {
            throw new ApplicationException(String.format(
                "Alert has processingState %s so it is impossible to send the message again",
                alert.getReprocessingState()
            ));
        }

        // The agent comes from the alert's additional data, not from the caller; organizationId
        // still scopes the tracked-object search.
        Agent agent = agentMapper.getById(alert.getDeserializedAdditionalData().getAgentId());

        // Assumes CPI alert metadata; any other metadata type fails here with a
        // ClassCastException.
        CpiAlertMetadata alertMetadata = (CpiAlertMetadata) alert.getConcreteAlertMetadata();
        String integrationFlowName = alertMetadata.getScenarioMetadata().getIntegrationFlowName();

        // Looks for the latest, non-deleted tracked object of this agent named after the
        // integration flow; exactly one match is required, and zero or several both throw.
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setAgentId(agent.getId());
        trackedObjectSearchCriteria.setIsLastObjects(true);
        trackedObjectSearchCriteria.setIsDeleted(false);
        trackedObjectSearchCriteria.setObjectNames(Collections.singletonList(integrationFlowName));

        List<TrackedObject> trackedObjects = trackedObjectsMapper.searchByCriteria(trackedObjectSearchCriteria);
        if (CollectionUtils.isEmpty(trackedObjects)) {
            throw new ApplicationException(String.format(
                "Cannot find the latest not deleted Tracked Object with name %s",
                integrationFlowName
            ));
        }

        if (CollectionUtils.size(trackedObjects) > 1) {
            throw new ApplicationException(String.format(
                "Found %d latest not deleted Tracked Objects with name %s, but only 1 was expected",
                CollectionUtils.size(trackedObjects),
                integrationFlowName
            ));
        }

        TrackedObject trackedObject = trackedObjects.get(0);

        // The IRTSAVE attachment holds the original payload and headers; without its id there is
        // nothing to rebuild the request from.
        if (alertMetadata.getMessageMetadata().getRestartPayloadAttachmentId() == null) {
            throw new ApplicationException("This alert doesn't have 'IRTSAVE' attachment. So it is impossible to resend a message");
        }

        //payload from 'IRTSAVE' attachment
        BlobStoreEntry irtSaveStoreEntry = blobStoreEntryMapper.getByIdAndOrganizationId(
            alertMetadata.getMessageMetadata().getRestartPayloadAttachmentId(),
            alert.getOrganizationId()
        );
        // The stored payload is compressed and must be decompressed before it is parsed as JSON.
        irtSaveStoreEntry.decompress();

        // The attachment is a flat JSON object of strings: "body" holds the base64 payload, every
        // other key is a header or property; for example
        // {"body":"aGVsbG8=","Content-Type":"text/plain"} gives the body "hello".
        Map<String, String> irtSaveAttachmentMap = new ObjectMapper().readValue(irtSaveStoreEntry.getPayload(), Map.class);
        String bodyBase64 = irtSaveAttachmentMap.get("body");
        String decodedBody = new String(Base64Utils.decodeFromString(bodyBase64), StandardCharsets.UTF_8);

        HttpHeaders httpHeaders = new HttpHeaders();
        for (Map.Entry<String, String> entry : irtSaveAttachmentMap.entrySet()) {
            String key = entry.getKey();
            // Skips the body and script fields of the attachment, Camel internals, and SAP_
            // headers. SAP_MplCorrelationId is let through, but a stored value is replaced by
            // the one set below.
            if (
                key.equals("body") ||
                    key.equals("functionName") ||
                    key.equals("scriptFile") ||
                    key.equals("scriptFileType") ||
                    key.startsWith("Camel") ||
                    (key.startsWith("SAP_") && !key.equals("SAP_MplCorrelationId"))
            ) {
                continue;
            }
            // Every remaining attachment entry is forwarded unchanged as a request header.
            httpHeaders.add(key, entry.getValue());
        }

        // The correlation header points at the root alert when the alert's correlation id resolves
        // to one, otherwise at the alert itself; set replaces any value copied from the
        // attachment.
        Alert rootAlert = alertMapper.getById(alert.getCorrelationId());
        if (rootAlert != null) {
            httpHeaders.set("SAP_MplCorrelationId", rootAlert.getId());
        } else {
            httpHeaders.set("SAP_MplCorrelationId", alert.getId());
        }

        //sender metadata for Tracked Object
        BlobStoreEntry payload = blobStoreEntryMapper.getById(trackedObject.getPayloadId());
        payload.decompress();
        List<SenderMetadata> senderMetadataList = new ArrayList<>();
        cpiTestScenarioManagementService.parseAndCheckSenderSideInTheSourceIFlow(
            payload.getPayload(),
            trackedObject.getName(),
            senderMetadataList,
            new ArrayList<>()
        );

        // Returned as a soft error rather than thrown, so reprocessMessage deletes its record
        // instead of retrying.
        if (CollectionUtils.isEmpty(senderMetadataList)) {
            resendCpiMessageResponse.setCustomErrorMessage(String.format(
                "Cannot find senderMetadata for Tracked Object %s",
                trackedObject.getName()
            ));
            return resendCpiMessageResponse;
        }

        //finally send a message
        String iflmapUrl = Agent.buildUrl(
            agent.getProtocol(),
            agent.getDeserializedAdditionalData().getMessageProcessingHost(),
            agent.getPort()
        );
        // The base URL is built from the agent's protocol, message processing host and port, and
        // the connection properties depend on the agent's platform type.
        ConnectionProperties connectionProperties = IntegrationDirectoryUtils.extractConnectionPropertiesFromAgentUsingPlatformType(agent);

        // Only the first sender found in the flow is used for the resend.
        SenderMetadata senderMetadata = senderMetadataList.get(0);
        boolean csrfProtected = senderMetadata.isCsrfProtected();

        // The component type picks the URL prefix and sender: for a base B and sender path
        // /orders, SOAP and IDOC post to B/cxf/orders, HTTPS to B/http/orders, while ProcessDirect
        // and JMS post to the fixed channel paths.
        switch (senderMetadata.getComponentType()) {
            case "SOAP": {
                String url = String.format("%s/cxf%s", iflmapUrl, senderMetadata.getUrl());
                // The decoded body is inserted as-is inside the SOAP Body, so it must already be
                // an XML fragment.
                String requestBody = String.format(
                    "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
                        "\t<soapenv:Body>\n" +
                        "%s" +
                        "\t</soapenv:Body>\n" +
                        "</soapenv:Envelope>",
                    decodedBody
                );
                HttpEntity<byte[]> request = new HttpEntity<>(requestBody.getBytes(StandardCharsets.UTF_8), httpHeaders);
                resendCpiMessageResponse = executeRequest(url, connectionProperties, request, agent, true, csrfProtected);
                break;
            }
            case "IDOC": {
                String url = String.format("%s/cxf%s", iflmapUrl, senderMetadata.getUrl());

                // Left empty when the attachment has no SapMessageIdEx, which yields an empty SOAP
                // Header element.
                String messageIdHeader = "";
                if (irtSaveAttachmentMap.containsKey("SapMessageIdEx")) {
                    // The stored message id is lowercased and prefixed with "uuid:" inside a
                    // messageId header element.
                    messageIdHeader = String.format(
                        "\t\t<msgID:messageId xmlns:msgID=\"http://www.sap.com/webas/640/soap/features/messageId/\">uuid:%s</msgID:messageId>%n",
                        irtSaveAttachmentMap.get("SapMessageIdEx").toLowerCase()
                    );
                }

                String requestBody = String.format(
                    "<soap-env:Envelope xmlns:soap-env=\"http://schemas.xmlsoap.org/soap/envelope/\">%n" +
                        "\t<soap-env:Header>%n" +
                        "%s" +
                        "\t</soap-env:Header>%n" +
                        "\t<soap-env:Body>%n" +
                        "%s" +
                        "\t</soap-env:Body>%n" +
                        "</soap-env:Envelope>",
                    messageIdHeader,
                    decodedBody
                );
                HttpEntity<byte[]> request = new HttpEntity<>(requestBody.getBytes(StandardCharsets.UTF_8), httpHeaders);
                resendCpiMessageResponse = executeRequest(url, connectionProperties, request, agent, true, csrfProtected);
                break;
            }
            case "HTTPS": {
                String url = String.format("%s/http%s", iflmapUrl, senderMetadata.getUrl());
                HttpEntity<byte[]> request = new HttpEntity<>(decodedBody.getBytes(StandardCharsets.UTF_8), httpHeaders);
                // Passing false routes the request through the plain HTTP sender instead of the
                // SOAP sender.
                resendCpiMessageResponse = executeRequest(url, connectionProperties, request, agent, false, csrfProtected);
                break;
            }
            case "ProcessDirect": {
                String url = String.format("%s/http%s", iflmapUrl, httpToDirectChannelUrl);
                // ProcessDirect endpoints are reached through one HTTP channel; the target address
                // travels in the directuri header.
                httpHeaders.add("directuri", senderMetadata.getUrl());
                HttpEntity<byte[]> request = new HttpEntity<>(decodedBody.getBytes(StandardCharsets.UTF_8), httpHeaders);
                resendCpiMessageResponse = executeRequest(url, connectionProperties, request, agent, false, csrfProtected);
                break;
            }
            case "JMS": {
                String url = String.format("%s/http%s", iflmapUrl, httpToJmsChannelUrl);
                // The JMS queue address is passed in the "jms" header to the fixed HTTP-to-JMS
                // channel.
                httpHeaders.add("jms", senderMetadata.getUrl());
                HttpEntity<byte[]> request = new HttpEntity<>(decodedBody.getBytes(StandardCharsets.UTF_8), httpHeaders);
                resendCpiMessageResponse = executeRequest(url, connectionProperties, request, agent, false, csrfProtected);
                break;
            }
            // The alert's state is left unchanged because nothing was sent.
            default: {
                resendCpiMessageResponse.setCustomErrorMessage(String.format(
                    "It is not possible to resend a message for ComponentType %s",
                    senderMetadata.getComponentType()
                ));
                return resendCpiMessageResponse;
            }
        }

        // Reached only when executeRequest returned, which includes 5xx responses folded into the
        // result, so the alert is marked WAS_SENT_AGAIN whenever a response came back.
        alert.setReprocessingState(AlertReprocessingState.WAS_SENT_AGAIN);
        alertMapper.update(alert);

        return resendCpiMessageResponse;
    }

    /**
     * Posts the request and copies the body, status and two message-tracking headers from the
     * response into a new result object.
     */
    private ResendCpiMessageResponse executeRequest(
        String url,
        ConnectionProperties connectionProperties,
        HttpEntity<byte[]> request,
        Agent agent,
        boolean soapRequest,
        boolean csrfProtected
    ) {
        ResendCpiMessageResponse resendCpiMessageResponse = new ResendCpiMessageResponse();
        // Sending options are derived from the agent together with the sender's CSRF flag.
        MessageSendingAdditionalProperties additionalProperties = MessageSendingUtils.createMessageSendingAdditionalPropertiesByAgent(agent, csrfProtected);

        ResponseEntity<String> responseEntity;
        HttpHeaders responseHeaders;
        String responseBody;
        HttpStatus httpStatus;

        try {
            // Both senders share one signature; only the component handling differs.
            if (soapRequest) {
                responseEntity = soapComponentMessageSender.sendMessage(connectionProperties, url, HttpMethod.POST, request, additionalProperties);
            } else {
                responseEntity = httpComponentMessageSender.sendMessage(connectionProperties, url, HttpMethod.POST, request, additionalProperties);
            }
            responseHeaders = responseEntity.getHeaders();
            responseBody = responseEntity.getBody();
            httpStatus = responseEntity.getStatusCode();
        } catch (HttpStatusCodeException ex) {
            // Client errors propagate to the caller; other status errors, such as a 500, are kept
            // as a normal result carrying that status and body.
            if (ex.getStatusCode().is4xxClientError()) {
                throw ex;
            }
            responseHeaders = ex.getResponseHeaders();
            responseBody = ex.getResponseBodyAsString();
            httpStatus = ex.getStatusCode();
        }

        resendCpiMessageResponse.setBody(responseBody);
        // getFirst returns null when the response lacks the header, so both ids may be null.
        resendCpiMessageResponse.setCorrelationId(responseHeaders.getFirst("SAP_MplCorrelationId"));
        resendCpiMessageResponse.setMessageProcessingLogId(responseHeaders.getFirst("SAP_MessageProcessingLogID"));
        resendCpiMessageResponse.setHttpStatus(httpStatus);

        return resendCpiMessageResponse;
    }
}
