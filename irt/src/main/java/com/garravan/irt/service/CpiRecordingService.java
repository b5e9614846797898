/*
 * Puts every iflow that a recording start touches into TRACE log level on the CPI agent.
 * startRecording is called from a Camel route with the request entry as the message body. It
 * collects the technical names of each request's integration object, and also of that object's
 * subsequent iflows when the recording configuration records the iflow chain. It adds any
 * integration object on the same agent whose technical name matches the configured HTTP-to-direct
 * channel. The names are then sent to the CPI client in a single call with a request context for
 * the agent.
 */
package com.garravan.irt.service;

import com.garravan.integration.cpi.client.CpiIntegrationFlowClient;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.CpiObjectShortInfo;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.dao.IntegrationObjectMapper;
import com.garravan.irt.pro.dto.recording.StartRecordingRequestEntry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.camel.Body;
import org.apache.camel.Header;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class CpiRecordingService {

    private static final Logger log = LoggerFactory.getLogger(CpiRecordingService.class);

    private final CpiIntegrationFlowClient cpiIntegrationFlowClient;
    private final IntegrationObjectMapper batchIntegrationObjectMapper;
    private final RequestContextCreationService requestContextCreationService;
    /**
     * Technical name of the channel iflow, taken from irt.http-to-direct-channel.name with the
     * default IRTHTTPtoProcessDirect; it is added to the traced iflows whenever such an object
     * exists on the agent.
     */
    private final String httpToDirectChannelName;

    public CpiRecordingService(
            CpiIntegrationFlowClient cpiIntegrationFlowClient,
            @Qualifier("batchIntegrationObjectMapper") IntegrationObjectMapper batchIntegrationObjectMapper,
            RequestContextCreationService requestContextCreationService,
            @Value("${irt.http-to-direct-channel.name:IRTHTTPtoProcessDirect}") String httpToDirectChannelName
    ) {
        this.cpiIntegrationFlowClient = cpiIntegrationFlowClient;
        this.batchIntegrationObjectMapper = batchIntegrationObjectMapper;
        this.requestContextCreationService = requestContextCreationService;
        this.httpToDirectChannelName = httpToDirectChannelName;
    }

    @Transactional
    public void startRecording(@Body StartRecordingRequestEntry startRecordingRequestEntry, @Header("batchMode") boolean batchMode) {
        log.debug("#startRecording(StartRecordingRequestEntry startRecordingRequestEntry, boolean batchMode): {}, {}", startRecordingRequestEntry, batchMode);
        Agent agent = startRecordingRequestEntry.getAgent();
        // A set, so an iflow named by several requests or chains is sent only once.
        Set<String> technicalNames = new HashSet<>();
        List<RecordingRequest> recordingRequests = new ArrayList<>();
        startRecordingRequestEntry.getStartRecordingRequestEntryItems().forEach(startRecordingRequestEntryItem -> recordingRequests.add(startRecordingRequestEntryItem.getRecordingRequest()));
        for (RecordingRequest recordingRequest : recordingRequests) {
            IntegrationObject integrationObject = recordingRequest.getAgentObject();
            technicalNames.add(integrationObject.getCpiIntegrationObjectData().getTechnicalName());
            // With chain recording on, an object whose additional data lists two subsequent iflows
            // adds three names: its own and those two.
            if (recordingRequest.getDeserializedAdditionalData().getUsedRecordingConfiguration().isRecordIFlowChain()) {
                for (CpiObjectShortInfo subsequentIflow : integrationObject.getCpiIntegrationObjectData().getDeserializedAdditionalData().getSubsequentIflows()) {
                    technicalNames.add(subsequentIflow.getTechnicalName());
                }
            }
        }
        // Looks up the channel iflow among the objects of this organization and agent through the
        // batch mapper; if none is found, only the recorded iflows are traced.
        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(agent.getOrganizationId());
        integrationObjectSearchCriteria.setAgentId(agent.getId());
        integrationObjectSearchCriteria.setTechnicalName(httpToDirectChannelName);
        List<IntegrationObject> integrationObjects = batchIntegrationObjectMapper.selectHcpObjectsByCriteria(integrationObjectSearchCriteria);
        if (CollectionUtils.isNotEmpty(integrationObjects)) {
            integrationObjects.forEach(integrationObject -> technicalNames.add(integrationObject.getCpiIntegrationObjectData().getTechnicalName()));
        }
        // All names go out in one call, inside the method's transaction.
        cpiIntegrationFlowClient.setTraceLogLevelForIFlows(
                requestContextCreationService.createRequestContext(agent),
                technicalNames
        );
    }

    @Transactional
    public void stopRecording(@Body Pair<Agent, List<String>> stopRecordingRequest) {
        log.debug("#stopRecording(Pair<Agent, List<String>> stopRecordingRequest): {}", stopRecordingRequest);
    }
}
