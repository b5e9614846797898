/*
 * Supplies transport configuration parameters for receiver agreements. An agreement is obtained
 * either from the stored, compressed payload of a tracked object or by reading it live from an
 * agent system's directory. The parameter list is then built from the agreement's ID name
 * properties and its description, using helpers of the shared base class. Directory read failures
 * and agreements missing on the agent surface as ApplicationException.
 */
package com.garravan.irt.devops.transport.transportconfiguration.pi;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.ReceiverAgreementClient;
import com.garravan.integration.directory.dto.ReceiverAgreement;
import com.garravan.integration.directory.exception.DirectoryOperationException;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.ScenarioMappingServiceFacade;
import com.garravan.irt.common.facade.TrackedObjectsServiceFacade;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.transport.TransportConfigurationParameterMetadata;
import com.garravan.irt.common.model.transport.TransportConfigurationParameterMetadataAndValue;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectNameMappingDao;
import com.garravan.irt.dao.daowrapper.TransportConfigurationDao;
import com.garravan.irt.devops.landscape.LandscapeSearchService;
import com.garravan.irt.devops.transport.ChildObjectNameMappingInitializationService;
import com.garravan.irt.devops.transport.dto.TransportConfigurationParameterMetadataCreatorInputData;
import com.garravan.irt.pro.integration.util.ExceptionHandler;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class ProReceiverAgreementTransportConfigurationService extends ProIcoOrSaOrRaAbstractTransportConfigurationService {

    private static final Logger log = LoggerFactory.getLogger(ProReceiverAgreementTransportConfigurationService.class);

    private final ReceiverAgreementClient receiverAgreementClient;

    /**
     * Every argument except the receiver agreement client is forwarded to the base class; the
     * client is used only for live reads from agent systems.
     */
    public ProReceiverAgreementTransportConfigurationService(
        TrackedObjectDao trackedObjectDao,
        BlobStoreEntryDao blobStoreEntryDao,
        TransportConfigurationDao transportConfigurationDao,
        TrackedObjectNameMappingDao trackedObjectNameMappingDao,
        AgentDao agentDao,
        LandscapeSearchService landscapeSearchService,
        @Qualifier("jsonObjectMapper") ObjectMapper jsonObjectMapper,
        @Value("${report.url}") String serverUrl,
        @Value("${irt.devops.trim-parameters-in-transport-configuration:true}") boolean trimParametersInTransportConfiguration,
        ScenarioMappingServiceFacade scenarioMappingServiceFacade,
        ProBusinessComponentTransportConfigurationService proBusinessComponentTransportConfigurationService,
        ProBusinessSystemTransportConfigurationService proBusinessSystemTransportConfigurationService,
        @Qualifier("trackedObjectsService") TrackedObjectsServiceFacade trackedObjectsServiceFacade,
        ChildObjectNameMappingInitializationService childObjectNameMappingInitializationService,
        ReceiverAgreementClient receiverAgreementClient
    ) {
        super(
            trackedObjectDao,
            blobStoreEntryDao,
            transportConfigurationDao,
            trackedObjectNameMappingDao,
            agentDao,
            landscapeSearchService,
            jsonObjectMapper,
            serverUrl,
            trimParametersInTransportConfiguration,
            scenarioMappingServiceFacade,
            proBusinessComponentTransportConfigurationService,
            proBusinessSystemTransportConfigurationService,
            trackedObjectsServiceFacade,
            childObjectNameMappingInitializationService
        );
        this.receiverAgreementClient = receiverAgreementClient;
    }

    /**
     * Ties this service to the RECEIVER_AGREEMENT type alone.
     */
    @Override
    public List<TrackedObjectType> relatedObjectTypes() {
        return Collections.singletonList(TrackedObjectType.RECEIVER_AGREEMENT);
    }

    /**
     * Returns a new, mutable list even for null input, so callers may add to it. Otherwise the
     * argument must be a ReceiverAgreement, as the cast throws for any other type. The list holds
     * the parameters derived from the ID's name properties first, followed by exactly one
     * description parameter, each built through the given metadata creator.
     */
    @Override
    public List<TransportConfigurationParameterMetadataAndValue> fetchActualTransportConfigurationParameters(
        Object objectWhichContainsParameters,
        Function<TransportConfigurationParameterMetadataCreatorInputData, TransportConfigurationParameterMetadata> parameterMetadataCreator
    ) {
        List<TransportConfigurationParameterMetadataAndValue> transportConfigurationParameters = new ArrayList<>();
        if (objectWhichContainsParameters == null) {
            return transportConfigurationParameters;
        }
        ReceiverAgreement receiverAgreement = (ReceiverAgreement) objectWhichContainsParameters;
        transportConfigurationParameters.addAll(
            prepareTransportConfigurationParametersForIcoOrSaOrRaNameProperties(receiverAgreement.getReceiverAgreementID(), parameterMetadataCreator)
        );
        transportConfigurationParameters.add(
            createTransportConfigurationParameterForDescription(
                receiverAgreement.getDescription(),
                parameterMetadataCreator
            )
        );
        return transportConfigurationParameters;
    }

    /**
     * Loads the payload blob by the tracked object's payload ID scoped to its organization, then
     * deserializes the decompressed bytes; the batch flag is passed through to the lookup
     * unchanged.
     */
    @Override
    public ReceiverAgreement getObjectWhichContainsParameters(TrackedObject raTrackedObject, boolean batchMode) {
        BlobStoreEntry payloadEntry = blobStoreEntryDao.getByIdAndOrganizationId(raTrackedObject.getPayloadId(), raTrackedObject.getOrganizationId(), batchMode);
        return IntegrationDirectoryUtils.deserializeReceiverAgreement(payloadEntry.getDecompressedPayload());
    }

    @Override
    public ReceiverAgreement getObjectWhichContainsParametersFromAgentSystem(String objectName, Agent agent, boolean batchMode) {
        try {
            // Connection details come from the agent itself, and the object name is turned into a
            // message header ID before a single-ID read.
            ConnectionProperties connectionProperties = IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(agent);
            // An empty read means the agreement does not exist on that agent and becomes an
            // ApplicationException naming the object and the agent's system ID.
            return receiverAgreementClient.read(connectionProperties, Collections.singletonList(TrackedObject.getMessageHeaderIdFromName(objectName)))
                .stream()
                .findFirst()
                .orElseThrow(() -> new ApplicationException(String.format("Couldn't find RA %s on agent system %s", objectName, agent.getSystemId())));
        } catch (DirectoryOperationException ex) {
            // Directory failures are converted by the shared handler with the same object name and
            // agent system ID as context.
            throw new ApplicationException(
                ExceptionHandler.handleDirectoryOperationException(ex, String.format("Cannot fetch receiver agreement %s. Agent system id: %s:", objectName, agent.getSystemId()))
            );
        }
    }

}
