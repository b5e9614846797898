/*
 * Builds, reads and applies transport configuration for party tracked objects on a landscape.
 * getCurrentTransportConfiguration loads the landscape and the tracked object, deserializes the
 * stored party payload, and passes both to the inherited buildCurrentTransportConfiguration. The
 * overridden hooks of the base service then supply the party's name and description as parameters,
 * a per-landscape-item party name mapping, and the final ProPartyTransportConfigurationData. A
 * party name for each target item is copied from the source, kept from a stored configuration,
 * left null, or taken from scenario mapping. applyPartyTransportConfiguration checks the party
 * mapping against one computed from a communication component, records a validation error for each
 * item where they differ, and then makes the component use the party's mapping.
 */
package com.garravan.irt.devops.transport.transportconfiguration.pi;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.commons.Utils;
import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.CommunicationPartyClient;
import com.garravan.integration.directory.dto.CommunicationParty;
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
import com.garravan.irt.common.model.transport.ProPartyTransportConfigurationData;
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
import com.garravan.irt.devops.transport.dto.CurrentTransportConfiguration;
import com.garravan.irt.devops.transport.dto.TransportConfigurationObjectMetadata;
import com.garravan.irt.devops.transport.dto.TransportConfigurationParameterMetadataCreatorInputData;
import com.garravan.irt.devops.transport.dto.UpdatedMappingInfo;
import com.garravan.irt.pro.integration.util.ExceptionHandler;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;
import com.garravan.irt.util.ProTransportsEnvironmentConfig;
import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;

import java.util.ArrayList;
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
 * Spring service that handles only PARTY tracked objects. The DAOs, landscape search service and
 * other shared collaborators are passed to the base class, and the methods below use them as
 * inherited fields.
 */
@Service
public class ProPartyTransportConfigurationService extends ProTransportConfigurationService {

    private static final Logger log = LoggerFactory.getLogger(ProPartyTransportConfigurationService.class);

    /**
     * Kept here as well as passed to the base class; getCurrentTransportConfiguration uses it to
     * load the source tracked object.
     */
    private final TrackedObjectsServiceFacade trackedObjectsServiceFacade;
    /**
     * Used only to read a party directly from an agent's directory system.
     */
    private final CommunicationPartyClient communicationPartyClient;

    public ProPartyTransportConfigurationService(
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
        CommunicationPartyClient communicationPartyClient
    ) {
        super(
            trackedObjectsServiceFacade, trackedObjectDao, blobStoreEntryDao, transportConfigurationDao, trackedObjectNameMappingDao,
            agentDao, landscapeSearchService, jsonObjectMapper, serverUrl, trimParametersInTransportConfiguration,
            scenarioMappingServiceFacade
        );
        this.trackedObjectsServiceFacade = trackedObjectsServiceFacade;
        this.communicationPartyClient = communicationPartyClient;
    }

    @Override
    public List<TrackedObjectType> relatedObjectTypes() {
        // A single-element list, so this service is picked only for PARTY objects.
        return Collections.singletonList(TrackedObjectType.PARTY);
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
            "#getCurrentTransportConfiguration(String landscapeId, String trackedObjectId, List<String> landscapeItemIdsProjection, String organizationId): {}, {}, {}, {}, {}",
            landscapeId, trackedObjectId, landscapeItemIdsProjection, organizationId, batchMode
        );
        // Loads the landscape within the caller's organization. Its platform, integrated-transport
        // flag and items drive every later step.
        Landscape landscape = landscapeSearchService.getLandscapeByIdAndOrganizationId(landscapeId, organizationId, batchMode);
        TrackedObject sourceTrackedObject = trackedObjectsServiceFacade.getObjectByIdAndOrganizationId(
            trackedObjectId, organizationId, batchMode
        );
        // The latest-version check is skipped only for a PRO landscape that does not use
        // integrated transport management. For example, a PRO landscape with integrated management
        // off may configure an older version, while any other landscape fails the assertion when
        // nextVersionId is set.
        if (!Platform.PRO.equals(landscape.getPlatform()) || landscape.isUseIntegratedTransportManagement()) {
            Assert.isNull(
                sourceTrackedObject.getNextVersionId(),
                "It is not possible to build Transport Configuration for not the latest version"
            );
        }

        // The metadata creator is derived from the source object and passed through unchanged, so
        // the parameter metadata can match that object.
        Function<TransportConfigurationParameterMetadataCreatorInputData, TransportConfigurationParameterMetadata>
            transportConfigurationParameterMetadataCreator = getParameterMetadataCreator(sourceTrackedObject);
        // Parameters come from the payload stored in the blob store, not from the agent system.
        // The projection limits which landscape items get values.
        return buildCurrentTransportConfiguration(
            landscape,
            sourceTrackedObject,
            getObjectWhichContainsParameters(sourceTrackedObject, batchMode),
            landscapeItemIdsProjection,
            transportConfigurationParameterMetadataCreator,
            batchMode
        );
    }

    @Override
    public List<TransportConfigurationParameterMetadataAndValue> fetchActualTransportConfigurationParameters(
        Object objectWhichContainsParameters,
        Function<TransportConfigurationParameterMetadataCreatorInputData, TransportConfigurationParameterMetadata> parameterMetadataCreator
    ) {
        List<TransportConfigurationParameterMetadataAndValue> transportConfigurationParameters = new ArrayList<>();

        // A missing party yields an empty, mutable list rather than null.
        if (objectWhichContainsParameters == null) {
            return transportConfigurationParameters;
        }

        // Any object other than a CommunicationParty fails here with a ClassCastException.
        CommunicationParty communicationParty = (CommunicationParty) objectWhichContainsParameters;

        // The party name is added before the description.
        // getObjectUsedToBuildObjectNamesMappingBetweenSystems takes the value and metadata of the
        // first source parameter as the source party.
        transportConfigurationParameters.add(
            createTransportConfigurationParameterForPartyName(communicationParty.getPartyID(), parameterMetadataCreator)
        );
        transportConfigurationParameters.add(
            createTransportConfigurationParameterForDescription(communicationParty.getDescription(), parameterMetadataCreator)
        );
        return transportConfigurationParameters;
    }

    @Override
    public CommunicationParty getObjectWhichContainsParameters(TrackedObject partyTrackedObject, boolean batchMode) {
        // The payload is looked up by the tracked object's payload id, scoped to that object's own
        // organization.
        BlobStoreEntry payloadEntry = blobStoreEntryDao.getByIdAndOrganizationId(
            partyTrackedObject.getPayloadId(), partyTrackedObject.getOrganizationId(), batchMode
        );
        // The payload is stored compressed, so it is decompressed before it is turned back into a
        // CommunicationParty.
        return IntegrationDirectoryUtils.deserializeCommunicationParty(payloadEntry.getDecompressedPayload());
    }

    @Override
    public CommunicationParty getObjectWhichContainsParametersFromAgentSystem(String objectName, Agent agent, boolean batchMode) {
        try {
            // Connection details for the directory come from the agent itself, so each agent is
            // read from its own system.
            ConnectionProperties connectionProperties = IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(agent);
            // Asks for exactly one name and returns the first result. If the system returns
            // nothing, an ApplicationException is raised that names the party and the agent's
            // system id.
            return communicationPartyClient.read(
                connectionProperties, Collections.singletonList(objectName)
            ).stream()
                .findFirst()
                .orElseThrow(() -> new ApplicationException(String.format(
                    "Couldn't find party %s on agent system %s", objectName, agent.getSystemId()
                )));
        } catch (DirectoryOperationException ex) {
            // Directory failures are rethrown as ApplicationException, with a message that
            // ExceptionHandler builds from the cause and this context.
            throw new ApplicationException(ExceptionHandler.handleDirectoryOperationException(ex, String.format(
                "Cannot fetch communication party %s. Agent system id: %s:", objectName, agent.getSystemId()
            )));
        }
    }

    /**
     * Returns a one-element list holding a TransportConfigurationParameterData that maps each
     * landscape item id in the projection to a party name. buildTransportConfigurationData stores
     * this list as the object-name mapping parameters.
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
        // The first landscape item is taken as the source, so the landscape must have at least one
        // item.
        LandscapeItem sourceLandscapeItem = landscape.getLandscapeItems().get(0);
        // By default, scenario mapping is used only for a non-binary landscape when the
        // environment flag enables it.
        boolean useScenarioMapping = !landscape.isBinary() && ProTransportsEnvironmentConfig.USE_SCENARIO_MAPPING_BY_DEFAULT;

        TransportConfigurationParameterData existingTransportConfigurationParameterData = null;
        TransportConfigurationParameterMetadata transportConfigurationParameterMetadata = null;
        Map<String, TransportConfigurationParameterData> objectNameMappingParameterNameToParameterDataMap = null;

        // A stored configuration overrides the default scenario-mapping choice. It also supplies
        // the previous metadata and per-item values, read from its first object-name mapping
        // parameter.
        if (existingTransportConfigurationData != null) {
            ProAbstractTransportConfigurationData existingProTransportConfigurationData =
                existingTransportConfigurationData.as(ProAbstractTransportConfigurationData.class);
            useScenarioMapping = existingProTransportConfigurationData.isUseScenarioMapping();
            existingTransportConfigurationParameterData = existingProTransportConfigurationData.getObjectNameMappingParameters().get(0);
            transportConfigurationParameterMetadata = existingTransportConfigurationParameterData.getTransportConfigurationParameterMetadata();
            objectNameMappingParameterNameToParameterDataMap =
                existingProTransportConfigurationData.buildObjectNameMappingParametersMap();
        }

        Map<String, TransportConfigurationParameterMetadataAndValue> parameterNameToTransportConfigurationParameterMetadataAndValueMap =
            new HashMap<>();

        // With no stored metadata, the metadata of the first source parameter is used instead.
        // This is the party name when the parameters come from
        // fetchActualTransportConfigurationParameters.
        if (transportConfigurationParameterMetadata == null) {
            transportConfigurationParameterMetadata = sourceLandscapeItemParameters.get(0).getTransportConfigurationParameterMetadata();
        }
        // The map for scenario mapping gets a party entry only when scenario mapping is on and the
        // metadata is the party parameter. Otherwise it stays empty.
        if (transportConfigurationParameterMetadata != null && useScenarioMapping && transportConfigurationParameterMetadata.getParameterName()
            .equals(ProDirectoryObjectNameTransportConfigurationParameterMetadata.getParameterNameForPartyParameter())) {
            parameterNameToTransportConfigurationParameterMetadataAndValueMap.put(
                transportConfigurationParameterMetadata.getParameterName(), sourceLandscapeItemParameters.get(0)
            );
        }

        // The source item's party name. It is written for the source item and for any item that
        // inherits from the source.
        String sourceParty = sourceLandscapeItemParameters.get(0).getValue();
        TransportConfigurationParameterData transportConfigurationPartyParameterData = new TransportConfigurationParameterData();
        transportConfigurationPartyParameterData.setTransportConfigurationParameterMetadata(
            transportConfigurationParameterMetadata
        );
        // A fresh map, so values from a stored configuration carry over only through the explicit
        // copy below.
        transportConfigurationPartyParameterData.setLandscapeItemIdToValue(new HashMap<>());
        for (LandscapeItem landscapeItem : landscape.getLandscapeItems()) {
            // A null or empty projection means every landscape item. Otherwise, items not listed
            // are skipped and get no entry at all.
            if (CollectionUtils.isNotEmpty(landscapeItemIdsProjection) && !landscapeItemIdsProjection.contains(landscapeItem.getId())) {
                continue;
            }
            String landscapeItemId = landscapeItem.getId();
            // The source item always maps to its own party name, whatever mode is in use.
            if (landscapeItemId.equals(sourceLandscapeItem.getId())) {
                transportConfigurationPartyParameterData.getLandscapeItemIdToValue().put(landscapeItemId, sourceParty);
                continue;
            }
            // Without scenario mapping, the order of preference is: inherit from the source, then
            // a non-null stored value, then null. For example, with inherit off and a stored value
            // {"t1":"P2"}, item t1 gets P2 and item t2 gets null.
            if (!useScenarioMapping) {
                if (transportConfigurationPartyParameterData.getTransportConfigurationParameterMetadata().isInheritFromSource()) {
                    transportConfigurationPartyParameterData.getLandscapeItemIdToValue().put(landscapeItemId, sourceParty);
                } else if (existingTransportConfigurationParameterData != null
                    && existingTransportConfigurationParameterData.getLandscapeItemIdToValue().get(landscapeItemId) != null) {
                    String existingValue = existingTransportConfigurationParameterData.getLandscapeItemIdToValue().get(landscapeItemId);
                    transportConfigurationPartyParameterData.getLandscapeItemIdToValue().put(landscapeItemId, existingValue);
                } else {
                    transportConfigurationPartyParameterData.getLandscapeItemIdToValue().put(landscapeItemId, null);
                }
            } else {
                // With scenario mapping, the component-based list is rebuilt for each non-source
                // item. Its party parameter replaces the whole accumulated object, including
                // entries written for earlier items.
                List<TransportConfigurationParameterData> transportConfigurationParameterDataList =
                    buildTransportConfigurationParameterDataListForCommunicationComponentId(
                        landscape, landscapeItemIdsProjection, objectNameMappingParameterNameToParameterDataMap,
                    parameterNameToTransportConfigurationParameterMetadataAndValueMap, true, batchMode
            );
                for (TransportConfigurationParameterData parameterData : transportConfigurationParameterDataList) {
                    if (parameterData.getTransportConfigurationParameterMetadata().getParameterName()
                        .equals(ProDirectoryObjectNameTransportConfigurationParameterMetadata.getParameterNameForPartyParameter())) {
                        transportConfigurationPartyParameterData = parameterData;
                    }
                }
            }
        }
        // A fixed-size singleton list. Callers cast it back to a list of
        // TransportConfigurationParameterData.
        return Collections.singletonList(transportConfigurationPartyParameterData);
    }

    @Override
    public String buildObjectNameByParameterNameToLandscapeItemToValueMap(
        Map<String, Map<String, String>> parameterNameToLandscapeItemIdToValue,
        LandscapeItem landscapeItem
    ) {
        // The object name for an item is just that item's value under the party parameter. For
        // example, {party parameter: {"t1":"P1"}} gives "P1" for t1. A missing item value is
        // appended as the text "null", and a missing party parameter throws a
        // NullPointerException.
        StringBuilder nameBuilder = new StringBuilder();
        nameBuilder.append(
            parameterNameToLandscapeItemIdToValue.get(ProDirectoryObjectNameTransportConfigurationParameterMetadata.getParameterNameForPartyParameter())
                .get(landscapeItem.getId())
        );
        return nameBuilder.toString();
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
        Function<TransportConfigurationParameterMetadataCreatorInputData, TransportConfigurationParameterMetadata>
            transportConfigurationParameterMetadataCreator,
        boolean batchMode
    ) {
        // Starts from default flags. A stored configuration contributes its transport-denied and
        // scenario-mapping flags, so it must be a ProPartyTransportConfigurationData or the cast
        // fails.
        ProPartyTransportConfigurationData response = new ProPartyTransportConfigurationData();
        if (existingTransportConfigurationData != null) {
            response.setTransportDenied(existingTransportConfigurationData.isTransportDenied());
            response.setUseScenarioMapping(
                ((ProPartyTransportConfigurationData) existingTransportConfigurationData).isUseScenarioMapping()
            );
        }
        // An unchecked cast of the list produced by
        // getObjectUsedToBuildObjectNamesMappingBetweenSystems, which becomes the party name
        // mapping.
        response.setObjectNameMappingParameters(
            (List<TransportConfigurationParameterData>) objectUsedToBuildObjectNamesMappingBetweenSystems
        );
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

        // Only parameters of the directory-object-property type are kept as object parameters.
        // Parameters of any other type are dropped from the response.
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
        // An id-to-item index, so that each mapping key can be matched to its landscape item's
        // system description. Only the object-name mapping parameters are enriched here.
        Map<String, LandscapeItem> idToLandscapeItemMap = Utils.buildMapFromList(
            landscape.getLandscapeItems(),
            AbstractEntity::getId,
            LandscapeItem::getSelf
        );
        ProPartyTransportConfigurationData proPartyTransportConfigurationData = (ProPartyTransportConfigurationData) transportConfigurationData;
        enrichTransportConfigurationParameterDataList(
            idToLandscapeItemMap, proPartyTransportConfigurationData.getObjectNameMappingParameters()
        );
    }

    /**
     * Left empty, so no encryption step runs for party configurations when a stored configuration
     * is found.
     */
    @Override
    protected void encryptSecretParametersIfTransportConfigurationWasFound(
        TransportConfigurationData transportConfigurationData,
        LandscapeItem sourceLandscapeItem,
        TransportConfiguration foundTransportConfiguration
    ) {

    }

    /**
     * Also empty, so a party configuration is never encrypted when no stored configuration exists
     * either.
     */
    @Override
    protected void encryptSecretParametersIfTransportConfigurationWasNotFound(
        TransportConfigurationData transportConfigurationData,
        LandscapeItem sourceLandscapeItem
    ) {

    }

    /**
     * Recomputes the party's current mapping and makes the component-derived party parameter use
     * it. The input map must contain the party parameter, otherwise the final step throws a
     * NullPointerException.
     */
    public void applyPartyTransportConfiguration(
        boolean useScenarioMapping,
        Landscape landscape,
        List<String> landscapeItemIdsProjection,
        Map<String, TransportConfigurationParameterData> parameterNameToTransportConfigurationParameterDataMap,
        TrackedObject partyTrackedObject,
        List<TransportConfigurationValidationError> transportConfigurationValidationErrors,
        boolean batchMode
    ) {
        // Uses the landscape's own organization, and the given projection, to compute the party
        // configuration.
        CurrentTransportConfiguration partyCurrentTransportConfiguration = getCurrentTransportConfiguration(
            landscape.getId(), partyTrackedObject.getId(), landscapeItemIdsProjection, landscape.getOrganizationId(), batchMode
        );
        ProPartyTransportConfigurationData proPartyTransportConfigurationData =
            (ProPartyTransportConfigurationData) partyCurrentTransportConfiguration.getTransportConfigurationData();
        // The first object-name mapping parameter is the party parameter built by
        // getObjectUsedToBuildObjectNamesMappingBetweenSystems.
        TransportConfigurationParameterData partyTransportConfigurationParameterData = proPartyTransportConfigurationData.getObjectNameMappingParameters()
            .get(0);

        TransportConfigurationParameterData partyTransportConfigurationParameterDataCalculatedFromComponent =
            parameterNameToTransportConfigurationParameterDataMap.get(ProDirectoryObjectNameTransportConfigurationParameterMetadata.getParameterNameForPartyParameter());
        // Differences are checked only under scenario mapping. The left map is the party's own
        // mapping and the right map is the one computed from the component.
        if (useScenarioMapping) {
            MapDifference<String, String> difference = Maps.difference(
                partyTransportConfigurationParameterData.getLandscapeItemIdToValue(),
                partyTransportConfigurationParameterDataCalculatedFromComponent.getLandscapeItemIdToValue()
            );
            if (!difference.areEqual()) {
                buildPartyValidationErrors(
                    difference, landscape, partyTrackedObject, transportConfigurationValidationErrors
                );
            }
        }

        // The party's mapping wins whether or not a difference was found. The component's
        // parameter now refers to the same map object as the party's.
        partyTransportConfigurationParameterDataCalculatedFromComponent.setLandscapeItemIdToValue(
            partyTransportConfigurationParameterData.getLandscapeItemIdToValue()
        );
    }

    /**
     * Adds one validation error for each landscape item whose value differs between the two maps.
     * Items that appear in only one of the maps produce no error.
     */
    private void buildPartyValidationErrors(
        MapDifference<String, String> difference,
        Landscape landscape,
        TrackedObject partyTrackedObject,
        List<TransportConfigurationValidationError> transportConfigurationValidationErrors
    ) {
        // The message always names the landscape's source item as the origin of the mapping.
        LandscapeItem sourceLandscapeItem = landscape.getSourceLandscapeItem();
        Map<String, LandscapeItem> landscapeItemIdToLandscapeItemMap = Utils.buildIdToObjectMap(
            landscape.getLandscapeItems(), AbstractEntity::getId
        );
        // entriesDiffering covers only keys present in both maps with unequal values. Each such
        // key must be an item of this landscape, or the lookup below returns null.
        for (Map.Entry<String, MapDifference.ValueDifference<String>> entry : difference.entriesDiffering().entrySet()) {
            String landscapeItemId = entry.getKey();
            MapDifference.ValueDifference<String> valueDifference = entry.getValue();
            // The right (component) value is reported as what was resolved, and the left (party)
            // value as what was expected. For example, left P1 and right P2 gives "...: P2 but P1
            // was expected".
            String validationError = String.format(
                "Inconsistent mapping has been resolved from %s (%s) to %s (%s): %s but %s was expected",
                sourceLandscapeItem.getAgentSystemId(),
                sourceLandscapeItem.getSystemDescription(),
                landscapeItemIdToLandscapeItemMap.get(landscapeItemId).getAgentSystemId(),
                landscapeItemIdToLandscapeItemMap.get(landscapeItemId).getSystemDescription(),
                valueDifference.rightValue(),
                valueDifference.leftValue()
            );
            transportConfigurationValidationErrors.add(new TransportConfigurationValidationError(
                landscape, partyTrackedObject, validationError
            ));
        }
    }

    @Override
    protected void updateDependentTrackedObjectNameMappings(
        String organizationId,
        LandscapeItem landscapeItem,
        List<UpdatedMappingInfo> updatedPartyMappingInfoList,
        boolean batchMode
    ) {
        // Delegates to the inherited routine that updates name mappings that depend on the parties
        // listed.
        updateDependentTrackedObjectNameMappingsForParties(organizationId, landscapeItem, updatedPartyMappingInfoList, batchMode);
    }
}
