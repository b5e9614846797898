/*
 * Supplies the sender-agreement specifics to a shared transport configuration service. It declares
 * which tracked object type it handles. It loads the agreement either from the stored payload blob
 * or from an agent system's directory. It lists the configurable parameters an agreement exposes:
 * the name properties of its message header ID plus its description. Building those parameters is
 * done by base-class helpers with a caller-supplied metadata creator. All other dependencies and
 * behaviour are handed to the base class.
 */
package com.garravan.irt.devops.transport.transportconfiguration.pi;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.SenderAgreementClient;
import com.garravan.integration.directory.dto.SenderAgreement;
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
public class ProSenderAgreementTransportConfigurationService extends ProIcoOrSaOrRaAbstractTransportConfigurationService {

    private static final Logger log = LoggerFactory.getLogger(ProSenderAgreementTransportConfigurationService.class);

    /**
     * Used only to read agreements directly from an agent system.
     */
    private final SenderAgreementClient senderAgreementClient;

    /**
     * Every dependency except the client goes to the base class. report.url must be set, while
     * parameter trimming defaults to true when its property is absent.
     */
    public ProSenderAgreementTransportConfigurationService(
        TrackedObjectDao trackedObjectDao,
        BlobStoreEntryDao blobStoreEntryDao,
        TransportConfigurationDao transportConfigurationDao,
        TrackedObjectNameMappingDao trackedObjectNameMappingDao,
        AgentDao agentDao,
        LandscapeSearchService landscapeSearchService,
        @Qualifier("jsonObjectMapper")
            ObjectMapper jsonObjectMapper,
        @Value("${report.url}")
            String serverUrl,
        @Value("${irt.devops.trim-parameters-in-transport-configuration:true}")
            boolean trimParametersInTransportConfiguration,
        ScenarioMappingServiceFacade scenarioMappingServiceFacade,
        ProBusinessComponentTransportConfigurationService proBusinessComponentTransportConfigurationService,
        ProBusinessSystemTransportConfigurationService proBusinessSystemTransportConfigurationService,
        @Qualifier("trackedObjectsService")
            TrackedObjectsServiceFacade trackedObjectsServiceFacade,
        ChildObjectNameMappingInitializationService childObjectNameMappingInitializationService,
        SenderAgreementClient senderAgreementClient
    ) {
        super(
                trackedObjectDao, blobStoreEntryDao, transportConfigurationDao, trackedObjectNameMappingDao, agentDao,
                landscapeSearchService, jsonObjectMapper, serverUrl, trimParametersInTransportConfiguration,
                scenarioMappingServiceFacade, proBusinessComponentTransportConfigurationService, proBusinessSystemTransportConfigurationService,
                trackedObjectsServiceFacade, childObjectNameMappingInitializationService
        );
        this.senderAgreementClient = senderAgreementClient;
    }

    @Override
    public List<TrackedObjectType> relatedObjectTypes() {
        // Ties this service to sender agreements only; the list is immutable.
        return Collections.singletonList(TrackedObjectType.SENDER_AGREEMENT);
    }

    /**
     * Returns a mutable list that is empty for null input. Otherwise it holds the ID's name
     * parameters followed by exactly one description parameter. A non-null argument of any other
     * type fails with ClassCastException at the cast.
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
        SenderAgreement senderAgreement = (SenderAgreement) objectWhichContainsParameters;
        transportConfigurationParameters.addAll(
            prepareTransportConfigurationParametersForIcoOrSaOrRaNameProperties(senderAgreement.getSenderAgreementID(), parameterMetadataCreator)
        );
        transportConfigurationParameters.add(
            createTransportConfigurationParameterForDescription(senderAgreement.getDescription(), parameterMetadataCreator)
        );
        return transportConfigurationParameters;
    }

    /**
     * Looks up the payload blob by the tracked object's payload ID within its organization and
     * deserializes the decompressed bytes into the agreement.
     */
    @Override
    public SenderAgreement getObjectWhichContainsParameters(TrackedObject saTrackedObject, boolean batchMode) {
        BlobStoreEntry payloadEntry = blobStoreEntryDao.getByIdAndOrganizationId(saTrackedObject.getPayloadId(), saTrackedObject.getOrganizationId(), batchMode);
        return IntegrationDirectoryUtils.deserializeSenderAgreement(payloadEntry.getDecompressedPayload());
    }

    /**
     * Turns the object name into a message header ID and reads that single agreement from the
     * agent's directory. An empty read becomes an ApplicationException naming the SA and the agent
     * system ID.
     */
    @Override
    public SenderAgreement getObjectWhichContainsParametersFromAgentSystem(String objectName, Agent agent, boolean batchMode) {
        try {
            ConnectionProperties connectionProperties = IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(agent);
            return senderAgreementClient.read(
                    connectionProperties,
                    Collections.singletonList(
                            TrackedObject.getMessageHeaderIdFromName(objectName)
                    )
            ).stream().findFirst().orElseThrow(
                    () -> new ApplicationException(String.format("Couldn't find SA %s on agent system %s", objectName, agent.getSystemId()))
            );
        } catch (DirectoryOperationException ex) {
            // Directory errors are converted through ExceptionHandler with context naming the
            // agreement and agent system, so callers see only ApplicationException.
            throw new ApplicationException(
                    ExceptionHandler.handleDirectoryOperationException(ex,
                            String.format(
                                    "Cannot fetch sender agreement %s. Agent system id: %s:",
                                    objectName,
                                    agent.getSystemId()
                            )
                    )
            );
        }
    }
}
