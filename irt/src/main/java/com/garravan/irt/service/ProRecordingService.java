/*
 * Starts and stops message recording for an agent through RecordingClient. startRecording receives
 * a Camel body and a batchMode header, and it acts only for agents whose retrieving way is
 * AGENT_COMPONENT. It turns every integration object of every item, except receiver
 * determinations, into a web-service RecordingRequest, then sends them all in one
 * activateRecording call. stopRecording passes the agent's connection properties and a list of
 * strings to deleteRecordingEntries, and logs any failure instead of rethrowing it.
 */
package com.garravan.irt.service;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.ProMessagesRetrievingWay;
import com.garravan.irt.common.model.util.WebApplicationIdSupplier;
import com.garravan.irt.pro.dto.recording.StartRecordingRequestEntry;
import com.garravan.irt.pro.dto.recording.StartRecordingRequestEntryItem;
import com.garravan.irt.pro.integration.recording.RecordingClient;
import com.garravan.irt.pro.integration.recording.ws.MessageObjectOut;
import com.garravan.irt.pro.integration.recording.ws.ObjectFactory;
import com.garravan.irt.pro.integration.recording.ws.RecordingRequest;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.camel.Body;
import org.apache.camel.Header;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ProRecordingService {

    private static final Logger log = LoggerFactory.getLogger(ProRecordingService.class);

    private final RecordingClient recordingClient;
    private final WebApplicationIdSupplier webApplicationIdSupplier;

    public ProRecordingService(RecordingClient recordingClient, WebApplicationIdSupplier webApplicationIdSupplier) {
        this.recordingClient = recordingClient;
        this.webApplicationIdSupplier = webApplicationIdSupplier;
    }

    @Transactional
    public void startRecording(@Body StartRecordingRequestEntry startRecordingRequestEntry, @Header("batchMode") boolean batchMode) {
        log.debug("#startRecording(StartRecordingRequestEntry startRecordingRequestEntry): {}", startRecordingRequestEntry);
        // A null agent, additional data or retrieving way throws here, before the try block, so
        // that exception reaches the caller unwrapped; any way other than AGENT_COMPONENT returns
        // without a remote call.
        if (!startRecordingRequestEntry.getAgent().getDeserializedAdditionalData().getProMessagesRetrievingWay().equals(ProMessagesRetrievingWay.AGENT_COMPONENT)) {
            return;
        }
        // Every failure inside, including the non-SUCCESS RuntimeException below, is logged and
        // rethrown wrapped, so its text appears after the "starting recording" prefix.
        try {
            List<RecordingRequest> recordingRequestsForWs = new ArrayList<>();
            ObjectFactory objectFactory = new ObjectFactory();

            // Each non-skipped object yields one request, and all requests from one item share
            // that item's recording request id and message count.
            for (StartRecordingRequestEntryItem startRecordingRequestEntryItem : startRecordingRequestEntry.getStartRecordingRequestEntryItems()) {
                for (IntegrationObject integrationObjectToRecord : startRecordingRequestEntryItem.getIntegrationObjectsToRecord()) {
                    if (IntegrationObjectType.RECEIVER_DETERMINATION.equals(integrationObjectToRecord.getObjectType())) {
                        continue;
                    }
                    RecordingRequest recordingRequestForWs = objectFactory.createRecordingRequest();
                    // The request is added to the list before its fields are set; the setters
                    // below fill the same instance.
                    recordingRequestsForWs.add(recordingRequestForWs);
                    ProIntegrationObjectData objectData = integrationObjectToRecord.getConcreteObjectData(ProIntegrationObjectData.class);
                    // A receiver party or component ID of "*" is set to null on the object's
                    // header; only the hash is copied from the object data into the web-service
                    // request.
                    if (("*").equals(objectData.getHeader().getReceiverPartyID())) {
                        objectData.getHeader().setReceiverPartyID(null);
                    }
                    if (("*").equals(objectData.getHeader().getReceiverComponentID())) {
                        objectData.getHeader().setReceiverComponentID(null);
                    }
                    recordingRequestForWs.setHash(objectData.getHash());
                    recordingRequestForWs.setMessageCount(startRecordingRequestEntryItem.getRecordingRequest().getMessageCount());
                    recordingRequestForWs.setRecordingRequestId(startRecordingRequestEntryItem.getRecordingRequest().getId());
                }
            }
            // If there are no items, or every object is a receiver determination, the list is
            // empty and no activation call is made.
            if (CollectionUtils.isNotEmpty(recordingRequestsForWs)) {
                MessageObjectOut recordingActivatingResponse = recordingClient.activateRecording(
                    IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(startRecordingRequestEntry.getAgent()),
                    recordingRequestsForWs,
                    webApplicationIdSupplier.getWebApplicationId(startRecordingRequestEntry.getAgent().getOrganizationId(), batchMode)
                );
                // Any response code other than "SUCCESS", including null, is treated as a failure.
                if (!"SUCCESS".equals(recordingActivatingResponse.getResponseCode())) {
                    throw new RuntimeException("Error occurred while activating recording. Cause: " + recordingActivatingResponse.getResponseCode() + " Original message: " + recordingActivatingResponse.getResponseMessage());
                }
            }
        } catch (Exception ex) {
            log.error("Error occurred while starting recording.", ex);
            throw new RuntimeException("Error occurred while starting recording: \n" + ex.getMessage(), ex);
        }
    }

    @Transactional
    public void stopRecording(Pair<Agent, List<String>> stopRecordingRequest) {
        log.debug("#stopRecording(Pair<Agent, List<String>> stopRecordingRequest): {}", stopRecordingRequest);
        try {
            recordingClient.deleteRecordingEntries(
                IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(stopRecordingRequest.getLeft()),
                stopRecordingRequest.getRight()
            );
        } catch (Exception ex) {
            // Failures are logged only at debug level and swallowed, so a caller stopping
            // recording for several agents continues even when one agent component cannot be
            // reached.
            log.debug("Couldn't stop recording for agent {} on the Agent Component side. " +
                "Possible reason - agent component is not available. " +
                "Cause: {}. Ignore that error if you are not using such integration type at all.", stopRecordingRequest.getLeft().getSystemId(), ex.getMessage());
        }
    }
}
