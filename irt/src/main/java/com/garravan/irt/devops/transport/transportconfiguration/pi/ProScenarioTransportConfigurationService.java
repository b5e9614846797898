/*
 * Builds the transport configuration for scenario tracked objects on the PRO platform by turning a
 * stored configuration scenario into transport parameters and per-landscape-item scenario ID
 * mappings. getCurrentTransportConfiguration loads the landscape and tracked object, reads the
 * scenario from the tracked object's stored payload, and hands everything to the inherited
 * buildCurrentTransportConfiguration, which the protected overrides below plug into. A scenario
 * yields two parameters, its ID and its description, in
 * fetchActualTransportConfigurationParameters.
 * getObjectUsedToBuildObjectNamesMappingBetweenSystems returns a one-element list holding the
 * scenario ID parameter with a value per landscape item, and buildTransportConfigurationData casts
 * its Object argument back to that list. A scenario can also be read live from an agent system
 * through the directory client.
 */
package com.garravan.irt.devops.transport.transportconfiguration.pi;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.commons.Utils;
import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.ConfigurationScenarioClient;
import com.garravan.integration.directory.dto.ConfigurationScenario;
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
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.transport.ProAbstractTransportConfigurationData;
import com.garravan.irt.common.model.transport.ProDirectoryObjectNameTransportConfigurationParameterMetadata;
import com.garravan.irt.common.model.transport.ProScenarioTransportConfigurationData;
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
import com.garravan.irt.devops.transport.ChildObjectNameMappingInitializationService;
import com.garravan.irt.devops.transport.dto.CurrentTransportConfiguration;
import com.garravan.irt.devops.transport.dto.TransportConfigurationObjectMetadata;
import com.garravan.irt.devops.transport.dto.TransportConfigurationParameterMetadataCreatorInputData;
import com.garravan.irt.pro.integration.util.ExceptionHandler;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

/**
 * Transport configuration service of PRO scenario
 *
 */

@Service
public class ProScenarioTransportConfigurationService extends ProTransportConfigurationService {

    private static final Logger log = LoggerFactory.getLogger(ProScenarioTransportConfigurationService.class);

    /**
     * Kept alongside the copy passed to the superclass so this class can load the source tracked
     * object directly.
     */
    private final TrackedObjectsServiceFacade trackedObjectsServiceFacade;

    /**
     * Used only to read a scenario from an agent system in
     * getObjectWhichContainsParametersFromAgentSystem.
     */
    private final ConfigurationScenarioClient configurationScenarioClient;

    /**
     * Supplies the child object name mappings appended at the end of
     * buildTransportConfigurationData.
     */
    private final ChildObjectNameMappingInitializationService childObjectNameMappingInitializationService;

    /**
     * Most dependencies go straight to the superclass; the trim flag falls back to true when the
     * property is not set, because of the ":true" default in the placeholder.
     */
    public ProScenarioTransportConfigurationService(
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
        @Qualifier("trackedObjectsService") TrackedObjectsServiceFacade trackedObjectsServiceFacade,
        ConfigurationScenarioClient configurationScenarioClient,
        ChildObjectNameMappingInitializationService childObjectNameMappingInitializationService
    ) {
        super(
            trackedObjectsServiceFacade,
            trackedObjectDao,
            blobStoreEntryDao,
            transportConfigurationDao,
            trackedObjectNameMappingDao,
            agentDao,
            landscapeSearchService,
            jsonObjectMapper,
            serverUrl,
            trimParametersInTransportConfiguration,
            scenarioMappingServiceFacade
        );
        this.trackedObjectsServiceFacade = trackedObjectsServiceFacade;
        this.configurationScenarioClient = configurationScenarioClient;
        this.childObjectNameMappingInitializationService = childObjectNameMappingInitializationService;
    }

    @Override
    public List<TrackedObjectType> relatedObjectTypes() {
        // This service is registered for scenario objects only, so every tracked object it
        // receives is expected to carry a serialized configuration scenario payload.
        return Collections.singletonList(TrackedObjectType.SCENARIO);
    }

    @Override
    public CurrentTransportConfiguration getCurrentTransportConfiguration(
            String landscapeId,
            String trackedObjectId,
            List<String> landscapeItemIdsProjection,
            String organizationId,
            boolean batchMode
    ) {
        log.debug(
            "#getCurrentTransportConfiguration(String landscapeId, String trackedObjectId, List<String> landscapeItemIdsProjection, String organizationId, boolean batchMode): {}, {}, {}, {}, {}",
            landscapeId, trackedObjectId, landscapeItemIdsProjection, organizationId, batchMode
        );

        // Both lookups are scoped to the organization, and batchMode is passed through unchanged
        // to each data access call.
        Landscape landscape = landscapeSearchService.getLandscapeByIdAndOrganizationId(landscapeId, organizationId, batchMode);
        TrackedObject sourceTrackedObject = this.trackedObjectsServiceFacade.getObjectByIdAndOrganizationId(trackedObjectId, organizationId, batchMode);

        // for non-PRO landscapes or integrated transport management only the latest version can be used
        if (!Platform.PRO.equals(landscape.getPlatform()) || landscape.isUseIntegratedTransportManagement()) {
            // Assert.isNull throws IllegalArgumentException when a newer version exists, so older
            // versions are accepted only for PRO landscapes that do not use integrated transport
            // management.
            Assert.isNull(sourceTrackedObject.getNextVersionId(), "It is not possible to build Transport Configuration for not the latest version");
        }

        // The metadata creator is chosen per source object and is later used to build metadata for
        // every parameter, including the scenario ID and description.
        Function<TransportConfigurationParameterMetadataCreatorInputData, TransportConfigurationParameterMetadata> transportConfigurationParameterMetadataCreator = this.getParameterMetadataCreator(sourceTrackedObject);

        // Parameters come from the scenario stored in the blob payload, not from the agent system.
        return this.buildCurrentTransportConfiguration(
                landscape,
                sourceTrackedObject,
                this.getObjectWhichContainsParameters(sourceTrackedObject, batchMode),
                landscapeItemIdsProjection,
                transportConfigurationParameterMetadataCreator,
                batchMode
            );
    }

    /**
     * Produces the scenario ID parameter with one value per landscape item: the source item gets
     * the current source scenario ID, while every other item's value is resolved by the inherited
     * processTransportConfigurationParameterDataList, using stored values when an earlier
     * configuration exists.
     */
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
        LandscapeItem sourceLandscapeItem = landscape.getSourceLandscapeItem();
        // Stays null when there is no earlier configuration, and that null is passed on to the
        // merge and per-item helpers below.
        Map<String, TransportConfigurationParameterData> objectNameMappingParameterNameToExistingParameterDataMap = null;
        if (existingTransportConfigurationData != null) {
            ProAbstractTransportConfigurationData existingProTransportConfigurationData = existingTransportConfigurationData.as(ProAbstractTransportConfigurationData.class);
            objectNameMappingParameterNameToExistingParameterDataMap = existingProTransportConfigurationData.buildObjectNameMappingParametersMap();
        }

        // Merges the freshly read source parameters with any stored object name mapping
        // parameters, keyed by parameter name.
        Map<String, TransportConfigurationParameterMetadataAndValue> parameterNameToTransportConfigurationParameterMetadataAndValueMap =
            createParameterNameToTransportConfigurationParameterMetadataAndValueMap(sourceLandscapeItemParameters, objectNameMappingParameterNameToExistingParameterDataMap);

        // The source scenario ID is read from the merged map under the fixed scenario ID parameter
        // name, which fetchActualTransportConfigurationParameters always adds for a non-null
        // scenario.
        String sourceScenarioId = parameterNameToTransportConfigurationParameterMetadataAndValueMap.get(ProDirectoryObjectNameTransportConfigurationParameterMetadata.getParameterNameForScenarioIdParameter()).getValue();

        Map<String, TransportConfigurationParameterData> objectNameMappingParameterNameToSourceParameterDataMap;
        // With an earlier configuration, its stored parameter data is reused as the base;
        // otherwise fresh entries are built that carry only metadata and no per-item values.
        if (objectNameMappingParameterNameToExistingParameterDataMap != null) {
            objectNameMappingParameterNameToSourceParameterDataMap = objectNameMappingParameterNameToExistingParameterDataMap;
        } else {
            objectNameMappingParameterNameToSourceParameterDataMap = new HashMap<>();
            for (TransportConfigurationParameterMetadataAndValue transportConfigurationParameterMetadataAndValue : sourceLandscapeItemParameters) {
                TransportConfigurationParameterData transportConfigurationParameterData = new TransportConfigurationParameterData();
                transportConfigurationParameterData.setTransportConfigurationParameterMetadata(transportConfigurationParameterMetadataAndValue.getTransportConfigurationParameterMetadata());
                // Keyed by parameter name, so if two source parameters share a name the later one
                // replaces the earlier.
                objectNameMappingParameterNameToSourceParameterDataMap.put(transportConfigurationParameterData.getTransportConfigurationParameterMetadata().getParameterName(), transportConfigurationParameterData);
            }
        }

        // Only the scenario ID parameter is taken from the base map; the description and any other
        // parameters do not take part in the name mapping.
        TransportConfigurationParameterData transportConfigurationScenarioIdParameterData =
            createTransportConfigurationParameterData(objectNameMappingParameterNameToSourceParameterDataMap, ProDirectoryObjectNameTransportConfigurationParameterMetadata.getParameterNameForScenarioIdParameter());

        for (LandscapeItem landscapeItem : landscape.getLandscapeItems()) {
            // A null or empty projection means every landscape item is processed; otherwise items
            // outside the projection get no value at all.
            if (CollectionUtils.isNotEmpty(landscapeItemIdsProjection) && !landscapeItemIdsProjection.contains(landscapeItem.getId())) {
                continue;
            }
            String landscapeItemId = landscapeItem.getId();
            if (landscapeItemId.equals(sourceLandscapeItem.getId())) {
                // The source item always gets the current source scenario ID, replacing any value
                // that may have been carried over from the earlier configuration.
                transportConfigurationScenarioIdParameterData.getLandscapeItemIdToValue().put(landscapeItemId, sourceScenarioId);
            } else {
                // The single parameter is wrapped in a list only to reuse the list-based helper,
                // which fills in this item's value on the same object that is returned below.
                List<TransportConfigurationParameterData> transportConfigurationParameterDataList =
                    Arrays.asList(transportConfigurationScenarioIdParameterData);
                processTransportConfigurationParameterDataList(
                    transportConfigurationParameterDataList,
                    objectNameMappingParameterNameToExistingParameterDataMap,
                    landscapeItemId,
                    sourceLandscapeItem.getId()
                );
            }
        }
        // buildTransportConfigurationData casts this Object back to
        // List<TransportConfigurationParameterData>, so the return type must stay a list of that
        // element type.
        return Collections.singletonList(transportConfigurationScenarioIdParameterData);
    }
    /**
     * The object name for a landscape item is that item's scenario ID value; for example a map
     * {scenarioIdName: {item1: S1, item2: S2}} gives S2 for item2, and an item with no entry gives
     * null.
     */
    @Override
    public String buildObjectNameByParameterNameToLandscapeItemToValueMap(
        Map<String, Map<String, String>> parameterNameToLandscapeItemIdToValue,
        LandscapeItem landscapeItem
    ) {
        return parameterNameToLandscapeItemIdToValue.get(ProDirectoryObjectNameTransportConfigurationParameterMetadata.getParameterNameForScenarioIdParameter()).get(landscapeItem.getId());

    }


    @Override
    protected ProAbstractTransportConfigurationData buildTransportConfigurationData(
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
        // A new data object is built on each call; only the transport-denied flag is copied from
        // the earlier configuration, so a rebuild keeps an item that was blocked from transport
        // blocked.
        ProScenarioTransportConfigurationData transportConfigurationData = new ProScenarioTransportConfigurationData();
        if (existingTransportConfigurationData != null) {
            transportConfigurationData.setTransportDenied(existingTransportConfigurationData.isTransportDenied());
        }
        // Unchecked cast of the list produced by
        // getObjectUsedToBuildObjectNamesMappingBetweenSystems; any other object type would fail
        // here with ClassCastException.
        transportConfigurationData.setObjectNameMappingParameters((List<TransportConfigurationParameterData>) objectUsedToBuildObjectNamesMappingBetweenSystems);
        // The inherited initializer builds parameter data for every source parameter, applying the
        // projection and collecting validation errors in the shared error list.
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
        // Only object property parameters are kept as object parameters; the scenario ID is
        // already held in the object name mapping parameters, and all other types fall to the
        // default branch and are dropped.
        for (TransportConfigurationParameterData transportConfigurationParameter : transportConfigurationParameters) {
            switch (transportConfigurationParameter.getTransportConfigurationParameterMetadata().getType()) {
                case PRO_DIRECTORY_OBJECT_PROPERTY_TRANSPORT_CONFIGURATION_PARAMETER_METADATA:
                    transportConfigurationData.getObjectParameters().add(transportConfigurationParameter);
                    break;
                default:
                    break;
            }
        }
        // Child object name mappings are computed from the source object and landscape and added
        // after the parameters, on every build.
        transportConfigurationData.getChildObjectNameMappings().addAll(childObjectNameMappingInitializationService.initializeChildObjectNameMapping(sourceTrackedObject, landscape, batchMode));
        return transportConfigurationData;
    }

    /**
     * Only the object name mapping parameters are enriched here; the object parameters are left
     * unchanged.
     */
    @Override
    protected void enrichTransportConfigurationParameterEntryKeyWithLandscapeItemSystemDescription(TransportConfigurationData transportConfigurationData, Landscape landscape) {

        // Landscape items are indexed by ID so each per-item value can be matched to its landscape
        // item's system description.
        Map<String, LandscapeItem> idToLandscapeItemMap = Utils.buildMapFromList(landscape.getLandscapeItems(), AbstractEntity::getId, LandscapeItem::getSelf);
        // Direct cast: the data passed in must be a PRO configuration data object, as
        // buildTransportConfigurationData produces.
        ProAbstractTransportConfigurationData proTransportConfigurationData = (ProAbstractTransportConfigurationData) transportConfigurationData;

        enrichTransportConfigurationParameterDataList(idToLandscapeItemMap, proTransportConfigurationData.getObjectNameMappingParameters());
    }

    @Override
    protected void encryptSecretParametersIfTransportConfigurationWasFound(TransportConfigurationData transportConfigurationData, LandscapeItem sourceLandscapeItem, TransportConfiguration foundTransportConfiguration) {
        // no-op for PRO
    }

    @Override
    protected void encryptSecretParametersIfTransportConfigurationWasNotFound(TransportConfigurationData transportConfigurationData, LandscapeItem sourceLandscapeItem) {
        // no-op for PRO
    }

    /**
     * For a null object, an empty, modifiable list is returned and no metadata is created.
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
        // The object is expected to be a ConfigurationScenario as returned by either
        // getObjectWhichContainsParameters method; any other type throws ClassCastException.
        ConfigurationScenario configurationScenario = (ConfigurationScenario) objectWhichContainsParameters;

        // The scenario ID is always added first, under the fixed directory object name parameter
        // name, so later lookups by that name find it.
        transportConfigurationParameters.add(
            TransportConfigurationParameterMetadataAndValue.builder()
                .transportConfigurationParameterMetadata(
                    parameterMetadataCreator.apply(
                        TransportConfigurationParameterMetadataCreatorInputData.createForProDirectoryObjectName(
                            ProDirectoryObjectNameTransportConfigurationParameterMetadata.getParameterNameForScenarioIdParameter()
                        )
                    )
                )
                .value(configurationScenario.getConfigurationScenarioID())
                .build()
        );

        // The description follows as the second parameter, built by the inherited helper with the
        // same metadata creator.
        transportConfigurationParameters.add(
            this.createTransportConfigurationParameterForDescription(configurationScenario.getDescription(), parameterMetadataCreator)
        );

        return transportConfigurationParameters;
    }

    /**
     * Reads the tracked object's payload blob within its own organization, decompresses it and
     * deserializes it into a configuration scenario.
     */
    @Override
    public ConfigurationScenario getObjectWhichContainsParameters(TrackedObject scenarioTrackedObject, boolean batchMode) {
        BlobStoreEntry payloadEntry = this.blobStoreEntryDao.getByIdAndOrganizationId(scenarioTrackedObject.getPayloadId(), scenarioTrackedObject.getOrganizationId(), batchMode);
        return IntegrationDirectoryUtils.deserializeConfigurationScenario(payloadEntry.getDecompressedPayload());
    }

    /**
     * Reads the scenario by name from the agent's directory system, using connection properties
     * taken from the agent.
     */
    @Override
    public ConfigurationScenario getObjectWhichContainsParametersFromAgentSystem(String objectName, Agent agent, boolean batchMode) {
        try {
            ConnectionProperties connectionProperties = IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(agent);
            // Only one name is requested and the first result is used; an empty result raises
            // ApplicationException naming the scenario and the agent system ID.
            return this.configurationScenarioClient.read(connectionProperties, Collections.singletonList(objectName)).stream()
                .findFirst()
                .orElseThrow(() ->
                    new ApplicationException(String.format("Couldn't find configuration scenario %s on agent system %s", objectName, agent.getSystemId())));
        } catch (DirectoryOperationException ex) {
            // Directory failures are wrapped in ApplicationException, with a message built by the
            // shared handler from the exception and this scenario's context.
            throw new ApplicationException(
                ExceptionHandler.handleDirectoryOperationException(
                    ex,
                    String.format("Cannot fetch configuration scenario %s. Agent system id: %s:", objectName, agent.getSystemId())
                )
            );
        }
    }
}
