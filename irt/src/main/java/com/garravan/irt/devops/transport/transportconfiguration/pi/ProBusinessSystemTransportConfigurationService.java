/*
 * Supplies transport configuration for business systems, which are tracked as SYSTEM objects, and
 * plugs into the hooks of the shared business system or component base service. A business system
 * is read either from the stored payload of a tracked object or live from an agent's directory
 * through the business system client. Its party ID, component ID and description become three
 * configuration parameters. Building configuration data runs in two steps:
 * getObjectUsedToBuildObjectNamesMappingBetweenSystems produces a list of name-mapping parameter
 * data, and buildTransportConfigurationData receives it back as a plain Object and casts it, so
 * both methods must keep that list type. The secret-encryption hooks are empty for this object
 * type.
 */
package com.garravan.irt.devops.transport.transportconfiguration.pi;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.commons.Utils;
import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.BusinessSystemClient;
import com.garravan.integration.directory.dto.BusinessSystem;
import com.garravan.integration.directory.exception.DirectoryOperationException;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.ScenarioMappingServiceFacade;
import com.garravan.irt.common.facade.TrackedObjectsServiceFacade;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.transport.ProAbstractTransportConfigurationData;
import com.garravan.irt.common.model.transport.ProBusinessSystemTransportConfigurationData;
import com.garravan.irt.common.model.transport.TransportConfiguration;
import com.garravan.irt.common.model.transport.TransportConfigurationData;
import com.garravan.irt.common.model.transport.TransportConfigurationParameterData;
import com.garravan.irt.common.model.transport.TransportConfigurationParameterMetadata;
import com.garravan.irt.common.model.transport.TransportConfigurationParameterMetadataAndValue;
import com.garravan.irt.common.model.transport.TransportConfigurationValidationError;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectNameMappingDao;
import com.garravan.irt.dao.daowrapper.TransportConfigurationDao;
import com.garravan.irt.devops.landscape.LandscapeSearchService;
import com.garravan.irt.devops.transport.dto.TransportConfigurationObjectMetadata;
import com.garravan.irt.devops.transport.dto.TransportConfigurationParameterMetadataCreatorInputData;
import com.garravan.irt.pro.integration.util.ExceptionHandler;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;
import com.garravan.irt.util.ProTransportsEnvironmentConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Object Transport Configuration Service for PI/PO Business System
 */
@Service
public class ProBusinessSystemTransportConfigurationService extends ProBusinessSystemOrComponentAbstractTransportConfigurationService {

    private static final Logger log = LoggerFactory.getLogger(ProBusinessSystemTransportConfigurationService.class);

    /**
     * Used only for live reads from an agent system; every other dependency is held by the base
     * class.
     */
    private final BusinessSystemClient businessSystemClient;

    public ProBusinessSystemTransportConfigurationService(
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
        ProPartyTransportConfigurationService proPartyTransportConfigurationService,
        @Qualifier("trackedObjectsService") TrackedObjectsServiceFacade trackedObjectsServiceFacade,
        BusinessSystemClient businessSystemClient) {
        // Hands all shared dependencies to the base class unchanged; the business system client is
        // the only one this subclass keeps for itself.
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
            proPartyTransportConfigurationService,
            trackedObjectsServiceFacade
        );
        this.businessSystemClient = businessSystemClient;
    }

    @Override
    public List<TrackedObjectType> relatedObjectTypes() {
        // Only SYSTEM tracked objects map to this service, so it is selected for business systems
        // and for no other type.
        return Collections.singletonList(TrackedObjectType.SYSTEM);
    }

    @Override
    public List<TransportConfigurationParameterMetadataAndValue> fetchActualTransportConfigurationParameters(
        Object objectWhichContainsParameters,
        Function<TransportConfigurationParameterMetadataCreatorInputData, TransportConfigurationParameterMetadata> parameterMetadataCreator) {
        List<TransportConfigurationParameterMetadataAndValue> transportConfigurationParameters = new ArrayList<>();
        // A null source object yields an empty, mutable list rather than null, so callers can
        // iterate or append without a null check.
        if (objectWhichContainsParameters == null) {
            return transportConfigurationParameters;
        }
        // The cast relies on the caller passing the BusinessSystem returned by one of the two
        // getObjectWhichContainsParameters methods below; any other type fails here with a
        // ClassCastException.
        BusinessSystem businessSystem = (BusinessSystem) objectWhichContainsParameters;
        // Parameters are added in a fixed order: party name, then component name, then
        // description. All three are built through the caller's metadata creator function.
        transportConfigurationParameters
            .add(createTransportConfigurationParameterForPartyName(businessSystem.getBusinessSystemID().getPartyID(), parameterMetadataCreator));
        transportConfigurationParameters
            .add(createTransportConfigurationParameterForComponentName(businessSystem.getBusinessSystemID().getComponentID(), parameterMetadataCreator));
        transportConfigurationParameters.add(createTransportConfigurationParameterForDescription(businessSystem.getDescription(), parameterMetadataCreator));
        return transportConfigurationParameters;
    }

    @Override
    public BusinessSystem getObjectWhichContainsParameters(TrackedObject businessSystemTrackedObject, boolean batchMode) {
        // The payload is looked up by both payload ID and organization ID, so the blob is read
        // only within the tracked object's organization; batchMode is passed straight to the DAO.
        BlobStoreEntry payloadEntry = blobStoreEntryDao.getByIdAndOrganizationId(businessSystemTrackedObject.getPayloadId(), businessSystemTrackedObject.getOrganizationId(), batchMode);
        // The stored payload is decompressed and then deserialized into the business system model.
        return IntegrationDirectoryUtils.deserializeBusinessSystem(payloadEntry.getDecompressedPayload());
    }

    @Override
    public BusinessSystem getObjectWhichContainsParametersFromAgentSystem(String objectName, Agent agent, boolean batchMode) {
        try {
            // The connection to the agent's directory is derived from the agent itself, so no
            // separate target settings are needed.
            ConnectionProperties connectionProperties = IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(agent);
            // The object name is turned into a communication component ID and sent as a
            // one-element read request. The first result is used, and an empty result becomes an
            // ApplicationException naming the object and the agent's system ID.
            return businessSystemClient.read(
                    connectionProperties,
                    Collections.singletonList(TrackedObject.getCommunicationComponentIDFromName(objectName))
                )
                .stream()
                .findFirst()
                .orElseThrow(() -> new ApplicationException(String.format(
                    "Couldn't find business system %s on agent system %s",
                    objectName,
                    agent.getSystemId()
                )));
        } catch (DirectoryOperationException ex) {
            // Directory failures are rewrapped as ApplicationException, with a message built by
            // ExceptionHandler from the exception and this context text.
            throw new ApplicationException(ExceptionHandler.handleDirectoryOperationException(ex,
                    String.format("Cannot fetch business system %s. Agent system id: %s:", objectName, agent.getSystemId())));
        }
    }

    @Override
    protected Object getObjectUsedToBuildObjectNamesMappingBetweenSystems(
        Landscape landscape,
        List<TransportConfigurationParameterMetadataAndValue> sourceLandscapeItemParameters,
        TransportConfigurationData existingTransportConfigurationData,
        List<String> landscapeItemIdsProjection,
        TrackedObject sourceTrackedObject,
        List<TransportConfigurationValidationError> transportConfigurationValidationErrors,
        boolean batchMode
    ) {
        // Default when no configuration exists yet: use scenario mapping only if the landscape is
        // not binary and the environment flag enables it. For example, a binary landscape always
        // starts with false.
        boolean useScenarioMapping = (!landscape.isBinary() && ProTransportsEnvironmentConfig.USE_SCENARIO_MAPPING_BY_DEFAULT);
        Map<String, TransportConfigurationParameterData> objectNameMappingParameterNameToExistingParameterDataMap = null;
        // An existing configuration overrides that default with its own stored flag and supplies
        // its previous name-mapping values. Without one, the map stays null and is passed on as
        // null.
        if (existingTransportConfigurationData != null) {
            ProAbstractTransportConfigurationData existingProTransportConfigurationData
                    = existingTransportConfigurationData.as(ProAbstractTransportConfigurationData.class);
            useScenarioMapping = existingProTransportConfigurationData.isUseScenarioMapping();
            objectNameMappingParameterNameToExistingParameterDataMap
                = existingProTransportConfigurationData.buildObjectNameMappingParametersMap();
        }
        // Combines the source item's parameters with any previously stored mapping values, keyed
        // by parameter name, for the two builder steps below.
        Map<String, TransportConfigurationParameterMetadataAndValue> parameterNameToTransportConfigurationParameterMetadataAndValueMap
            = createParameterNameToTransportConfigurationParameterMetadataAndValueMap(
                sourceLandscapeItemParameters,
                objectNameMappingParameterNameToExistingParameterDataMap
        );
        // Builds the communication component ID mapping parameters for the landscape items in the
        // projection, using the scenario-mapping choice made above.
        List<TransportConfigurationParameterData> transportConfigurationParameterDataList = buildTransportConfigurationParameterDataListForCommunicationComponentId(
            landscape,
            landscapeItemIdsProjection,
            objectNameMappingParameterNameToExistingParameterDataMap,
            parameterNameToTransportConfigurationParameterMetadataAndValueMap,
            useScenarioMapping,
            batchMode
        );
        // Checks and adjusts the built directory object name parameters in place. Any problems are
        // appended to the caller's validation error list rather than thrown.
        compareAndUpdateDirectoryObjectNameParameters(
            useScenarioMapping,
            landscape,
            landscapeItemIdsProjection,
            parameterNameToTransportConfigurationParameterMetadataAndValueMap,
            transportConfigurationParameterDataList,
            transportConfigurationValidationErrors,
            batchMode
        );
        // The list is returned as Object and is cast back to List of
        // TransportConfigurationParameterData in buildTransportConfigurationData.
        return transportConfigurationParameterDataList;
    }

    @Override
    protected TransportConfigurationData buildTransportConfigurationData(
        Landscape landscape,
        List<TransportConfigurationParameterMetadataAndValue> sourceLandscapeItemParameters,
        Map<String, TransportConfigurationObjectMetadata> landscapeItemToTransportConfigurationObjectMetadataMap,
        Object objectUsedToBuildObjectNamesMappingBetweenSystems,
        TransportConfigurationData existingTransportConfigurationData,
        List<String> landscapeItemIdsProjection,
        TrackedObject sourceTrackedObject,
        List<TransportConfigurationValidationError> transportConfigurationValidationErrors,
        Function<TransportConfigurationParameterMetadataCreatorInputData, TransportConfigurationParameterMetadata> transportConfigurationParameterMetadataCreator,
        boolean batchMode
    ) {
        ProBusinessSystemTransportConfigurationData response = new ProBusinessSystemTransportConfigurationData();
        // Only the transport-denied flag and the scenario-mapping flag carry over from an existing
        // configuration. The cast assumes the existing data is business system configuration data.
        // With no existing data, both flags keep their defaults in the new object.
        if (existingTransportConfigurationData != null) {
            response.setTransportDenied(existingTransportConfigurationData.isTransportDenied());
            response.setUseScenarioMapping(((ProBusinessSystemTransportConfigurationData) existingTransportConfigurationData).isUseScenarioMapping());
        }
        // Unchecked cast of the list produced by
        // getObjectUsedToBuildObjectNamesMappingBetweenSystems.
        response.setObjectNameMappingParameters((List<TransportConfigurationParameterData>) objectUsedToBuildObjectNamesMappingBetweenSystems);
        // Parameter values come from the base class initialization, which works from the source
        // parameters, the per-item object metadata and any existing configuration.
        List<TransportConfigurationParameterData> transportConfigurationParameters = initializeTransportConfigurationParameters(
            landscape,
            sourceLandscapeItemParameters,
            landscapeItemToTransportConfigurationObjectMetadataMap,
            existingTransportConfigurationData,
            landscapeItemIdsProjection,
            sourceTrackedObject,
            transportConfigurationValidationErrors,
            transportConfigurationParameterMetadataCreator,
            batchMode
        );
        // Only parameters of the directory-object-property metadata type go into the object
        // parameters. Every other type falls through the switch and is dropped from the response.
        for (TransportConfigurationParameterData transportConfigurationParameter : transportConfigurationParameters) {
            switch (transportConfigurationParameter.getTransportConfigurationParameterMetadata().getType()) {
                case PRO_DIRECTORY_OBJECT_PROPERTY_TRANSPORT_CONFIGURATION_PARAMETER_METADATA:
                    response.getObjectParameters().add(transportConfigurationParameter);
                    break;
            }
        }
        return response;
    }

    @Override
    protected void enrichTransportConfigurationParameterEntryKeyWithLandscapeItemSystemDescription(
        TransportConfigurationData transportConfigurationData,
        Landscape landscape
    ) {
        // Index of the landscape's items by ID, with each item itself as the value, so parameter
        // entries can look up their landscape item.
        Map<String, LandscapeItem> idToLandscapeItemMap = Utils.buildMapFromList(
            landscape.getLandscapeItems(),
            AbstractEntity::getId,
            LandscapeItem::getSelf
        );
        ProBusinessSystemTransportConfigurationData proBusinessSystemTransportConfigurationData = (ProBusinessSystemTransportConfigurationData) transportConfigurationData;
        // Enrichment with landscape item system descriptions applies only to the name-mapping
        // parameters; the object parameters are not touched here.
        enrichTransportConfigurationParameterDataList(idToLandscapeItemMap, proBusinessSystemTransportConfigurationData.getObjectNameMappingParameters());
    }

    /**
     * Left empty, so the base class's call to this hook after a configuration is found has no
     * effect for business systems.
     */
    @Override
    protected void encryptSecretParametersIfTransportConfigurationWasFound(
        TransportConfigurationData transportConfigurationData,
        LandscapeItem sourceLandscapeItem,
        TransportConfiguration foundTransportConfiguration
    ) {
        // no need
    }

    /**
     * Left empty as well, so a newly built configuration for a business system gets no encryption
     * step.
     */
    @Override
    protected void encryptSecretParametersIfTransportConfigurationWasNotFound(
        TransportConfigurationData transportConfigurationData,
        LandscapeItem sourceLandscapeItem
    ) {
        // no need
    }
}
