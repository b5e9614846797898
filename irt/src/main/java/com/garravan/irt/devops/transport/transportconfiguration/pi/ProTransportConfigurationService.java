/*
 * Works out, for a transport of directory objects between the systems of a landscape, what each
 * object is called on every target system and which tracked object it matches there. Subclasses
 * supply the object-name rule through the abstract hook. The shared code turns parameter values
 * held per landscape item into names and looks those names up through the tracked object DAO. It
 * fills per-item party and component values by inheriting them from the source item, by keeping
 * values already saved, or by applying the organization's scenario mapping. The scenario mapping
 * comes through the facade kept by this class, and a binary landscape may not use it.
 */
package com.garravan.irt.devops.transport.transportconfiguration.pi;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.integration.directory.dto.global.LONGDescription;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.filter.TrackedObjectFilter;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.ScenarioMappingServiceFacade;
import com.garravan.irt.common.facade.TrackedObjectsServiceFacade;
import com.garravan.irt.common.facade.scenariomapping.ScenarioMapping;
import com.garravan.irt.common.facade.scenariomapping.ScenarioMappingHelper;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.transport.ProAbstractTransportConfigurationData;
import com.garravan.irt.common.model.transport.ProDirectoryObjectNameTransportConfigurationParameterMetadata;
import com.garravan.irt.common.model.transport.ProDirectoryObjectPropertyTransportConfigurationParameterMetadata;
import com.garravan.irt.common.model.transport.TransportConfigurationData;
import com.garravan.irt.common.model.transport.TransportConfigurationParameterData;
import com.garravan.irt.common.model.transport.TransportConfigurationParameterMetadata;
import com.garravan.irt.common.model.transport.TransportConfigurationParameterMetadataAndValue;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectNameMappingDao;
import com.garravan.irt.dao.daowrapper.TransportConfigurationDao;
import com.garravan.irt.devops.landscape.LandscapeSearchService;
import com.garravan.irt.devops.transport.dto.TransportConfigurationObjectMetadata;
import com.garravan.irt.devops.transport.dto.TransportConfigurationParameterMetadataCreatorInputData;
import com.garravan.irt.devops.transport.transportconfiguration.CommonTransportConfigurationService;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Base for transport configuration services of directory object types; it adds scenario mapping
 * and party/component handling to the common service, and each subclass decides how an object name
 * is put together from parameter values.
 */
@Service
public abstract class ProTransportConfigurationService extends CommonTransportConfigurationService {
    private static final Logger log = LoggerFactory.getLogger(ProTransportConfigurationService.class);

    /**
     * Source of the organization's scenario mapping, read both when a single object name is mapped
     * and when party and component values are filled for a whole landscape.
     */
    protected final ScenarioMappingServiceFacade scenarioMappingServiceFacade;

    /**
     * Spring injects the collaborators; report.url must be set, while the trim flag falls back to
     * true when its property is absent.
     */
    public ProTransportConfigurationService(
        @Qualifier("trackedObjectsService") TrackedObjectsServiceFacade trackedObjectsService,
        TrackedObjectDao trackedObjectDao,
        BlobStoreEntryDao blobStoreEntryDao,
        TransportConfigurationDao transportConfigurationDao,
        TrackedObjectNameMappingDao trackedObjectNameMappingDao,
        AgentDao agentDao,
        LandscapeSearchService landscapeSearchService,
        @Qualifier("jsonObjectMapper") ObjectMapper objectMapper,
        @Value("${report.url}") String serverUrl,
        @Value("${irt.devops.trim-parameters-in-transport-configuration:true}") boolean trimParametersInTransportConfiguration,
        ScenarioMappingServiceFacade scenarioMappingServiceFacade
    ) {
        // All collaborators except the scenario mapping facade are handed to the common service;
        // the trackedObjectDao used below is reached through it.
        super(
            trackedObjectsService,
            trackedObjectDao,
            blobStoreEntryDao,
            transportConfigurationDao,
            trackedObjectNameMappingDao,
            agentDao,
            landscapeSearchService,
            objectMapper,
            serverUrl,
            trimParametersInTransportConfiguration
        );
        this.scenarioMappingServiceFacade = scenarioMappingServiceFacade;
    }

    /**
     * Hook each subclass fills in: given parameter values indexed first by parameter name, then by
     * landscape item id, it returns the object name for one landscape item. It is called once per
     * landscape item while the per-item metadata map is built.
     */
    protected abstract String buildObjectNameByParameterNameToLandscapeItemToValueMap(
        Map<String, Map<String, String>> parameterNameToLandscapeItemIdToValue,
        LandscapeItem landscapeItem
    );

    /**
     * Maps a tracked object name from the source system to the name it has on the target system.
     * The name comes back unchanged when the type takes no part in scenario mapping, when both
     * system ids are equal, or when the organization has no scenario mapping. Otherwise it is
     * parsed into its directory id, mapped, and written back as a name.
     */
    @Override
    public String determineTargetTrackedObjectName(String sourceSystemId,
                                                   String targetSystemId,
                                                   String sourceTrackedObjectName,
                                                   TrackedObjectType objectType,
                                                   String organizationId,
                                                   boolean batchMode) {
        // The six types listed here are exactly the cases the switch below handles, so any other
        // type leaves the method before the switch.
        boolean isAcceptedObjectTypeForScenarioMapping = Arrays.asList(
                TrackedObjectType.COMPONENT,
                TrackedObjectType.SYSTEM,
                TrackedObjectType.CHANNEL,
                TrackedObjectType.ICO,
                TrackedObjectType.SENDER_AGREEMENT,
                TrackedObjectType.RECEIVER_AGREEMENT
        ).contains(objectType);

        if (!isAcceptedObjectTypeForScenarioMapping) {
            return sourceTrackedObjectName;
        }

        // sourceSystemId must not be null; equal ids mean source and target are the same system,
        // so there is nothing to map.
        if (sourceSystemId.equals(targetSystemId)) {
            return sourceTrackedObjectName;
        }

        // Fetched on each call, with batchMode passed through to the facade.
        ScenarioMapping scenarioMapping = scenarioMappingServiceFacade.getScenarioMapping(organizationId, batchMode);
        if (scenarioMapping == null) {
            return sourceTrackedObjectName;
        }

        String targetObjectName = null;
        switch (objectType) {
            case COMPONENT:
            case SYSTEM:
                // The helper returns nothing, so the mapped party and component are read back from
                // this same componentID object; the mapping changes the object it is given.
                CommunicationComponentID componentID = TrackedObject.getCommunicationComponentIDFromName(sourceTrackedObjectName);

                ScenarioMappingHelper.applyMappingForCommunicationComponentId(componentID, scenarioMapping, sourceSystemId, targetSystemId);

                // Turns the mapped component id back into the tracked object name form.
                targetObjectName = TrackedObject.extractName(componentID);
                break;
            case CHANNEL:
                // A channel name carries party, component and channel; only party and component go
                // through the mapping, and the channel part is copied unchanged. Example: a source
                // channel with party P, component C and channel X, where the mapping turns C into
                // D for these systems, gives a target name for party P, component D, channel X.
                CommunicationChannelID sourceChannelID = TrackedObject.getCommunicationChannelIDFromName(sourceTrackedObjectName);
                // A separate component id is built because the mapping helper works on component
                // ids, not on channel ids.
                CommunicationComponentID componentIDForCommChannelID = CommunicationComponentID.builder()
                        .partyID(sourceChannelID.getPartyID())
                        .componentID(sourceChannelID.getComponentID())
                        .build();
                ScenarioMappingHelper.applyMappingForCommunicationComponentId(componentIDForCommChannelID, scenarioMapping, sourceSystemId, targetSystemId);
                // Rebuilt from the mapped party and component together with the original channel
                // part.
                targetObjectName = TrackedObject.extractName(
                        CommunicationChannelID.builder()
                                .partyID(componentIDForCommChannelID.getPartyID())
                                .componentID(componentIDForCommChannelID.getComponentID())
                                .channelID(sourceChannelID.getChannelID())
                                .build()
                );
                break;
            case ICO:
            case SENDER_AGREEMENT:
            case RECEIVER_AGREEMENT:
                MessageHeaderID sourceMessageHeaderID = TrackedObject.getMessageHeaderIdFromName(sourceTrackedObjectName);
                // Unlike the component cases, this helper returns a new mapped id, so the target
                // name comes from its result rather than from the source id.
                MessageHeaderID targetMessageHeaderID = ScenarioMappingHelper.mapMessageHeaderID(
                        sourceMessageHeaderID,
                        scenarioMapping,
                        sourceSystemId,
                        targetSystemId
                );
                targetObjectName = TrackedObject.extractName(targetMessageHeaderID);
                break;
            // Not reached: every type that passes the check above has its own case, so
            // targetObjectName is set before the log line.
            default:
                break;
        }

        // Records the source and target names together with both system ids for each mapped
        // object.
        log.debug(String.format(
                "Applied scenario mapping during transport for object of type %s. Source object: %s (%s), target object %s (%s)",
                objectType, sourceTrackedObjectName, sourceSystemId, targetObjectName, targetSystemId
        ));
        return targetObjectName;
    }

    /**
     * Returns a factory that turns creator input into a metadata object by metadata type: the
     * directory object name and directory object property types each get their own metadata class
     * carrying the given parameter name, and any other type throws ApplicationException. The type
     * is checked on each call of the returned function, not when the factory is created.
     */
    @Override
    public Function<TransportConfigurationParameterMetadataCreatorInputData, TransportConfigurationParameterMetadata> getParameterMetadataCreator(
        TrackedObject sourceObject
    ) {
        return inputData -> {
            switch (inputData.getTransportConfigurationParameterMetadataType()) {
                case PRO_DIRECTORY_OBJECT_NAME_TRANSPORT_CONFIGURATION_PARAMETER_METADATA: return new ProDirectoryObjectNameTransportConfigurationParameterMetadata(inputData.getParameterName());
                case PRO_DIRECTORY_OBJECT_PROPERTY_TRANSPORT_CONFIGURATION_PARAMETER_METADATA: return new ProDirectoryObjectPropertyTransportConfigurationParameterMetadata(inputData.getParameterName());
                default: throw new ApplicationException(String.format("Creation of pro transport configuration parameter metadata is not supported for type %s", inputData.getTransportConfigurationParameterMetadataType()));
            }
        };
    }

    /**
     * Builds one TransportConfigurationObjectMetadata per landscape item, keyed by item id in
     * landscape order. Each entry holds the object name on that item and, when a latest tracked
     * object with that name exists on the item's agent, its group id and whether it is not
     * deleted. The object argument is expected to be the list of object-name parameters for this
     * transport.
     */
    @Override
    protected Map<String, TransportConfigurationObjectMetadata> buildLandscapeItemToTransportConfigurationObjectMetadataMap(
            Landscape landscape,
            Object objectUsedToBuildObjectNamesMappingBetweenSystems,
            boolean batchMode
    ) {
        // The caller must pass a List here; elements of another type than
        // TransportConfigurationParameterData fail with a ClassCastException in the loop below.
        List<TransportConfigurationParameterData> objectNameMappingParameters = (List<TransportConfigurationParameterData>) objectUsedToBuildObjectNamesMappingBetweenSystems;
        Map<String, TransportConfigurationObjectMetadata> landscapeItemToObjectNameMap = new LinkedHashMap<>();
        // Index from parameter name to that parameter's per-item values, in the shape the subclass
        // hook reads; when two parameters share a name, the later one wins.
        Map<String, Map<String, String>> parameterNameToLandscapeItemIdToValue = new HashMap<>();
        for (TransportConfigurationParameterData transportConfigurationParameterData : objectNameMappingParameters) {
            parameterNameToLandscapeItemIdToValue.put(
                    transportConfigurationParameterData.getTransportConfigurationParameterMetadata().getParameterName(),
                    transportConfigurationParameterData.getLandscapeItemIdToValue()
            );
        }
        // Every landscape item gets an entry, even when no tracked object is found for it.
        for (LandscapeItem landscapeItem : landscape.getLandscapeItems()) {
            TransportConfigurationObjectMetadata transportConfigurationObjectMetadata = new TransportConfigurationObjectMetadata();
            // The map holds this reference, so the fields set further down still show up in the
            // returned entry; a duplicate item id replaces the earlier entry but keeps its
            // original position.
            landscapeItemToObjectNameMap.put(
                    landscapeItem.getId(),
                    transportConfigurationObjectMetadata
            );
            // The subclass decides how the parameter values for this item become a name, and that
            // name drives the tracked object search below.
            String objectName = buildObjectNameByParameterNameToLandscapeItemToValueMap(parameterNameToLandscapeItemIdToValue, landscapeItem);
            transportConfigurationObjectMetadata.setObjectName(objectName);
            TrackedObjectSearchCriteria trackedObjectSearchCriteria;
            // Scenario-type related objects are searched by name prefix, all other types by exact
            // name; both searches are limited to the item's agent and to latest objects.
            if (relatedObjectTypes().contains(TrackedObjectType.SCENARIO)) {
                // match any name that starts with the object name followed by "|"
                trackedObjectSearchCriteria = TrackedObjectSearchCriteria.builder(landscape.getOrganizationId())
                        .trackedObjectFilter(
                                TrackedObjectFilter.builder(landscape.getOrganizationId())
                                        .name(transportConfigurationObjectMetadata.getObjectName() + "|%")
                                        .build()
                        )
                        .objectTypes(relatedObjectTypes())
                        .agentId(landscapeItem.getAgentId())
                        .isLastObjects(true)
                        .build();
            } else {
                // Exact match on the single object name built for this item.
                trackedObjectSearchCriteria = TrackedObjectSearchCriteria.builder(landscape.getOrganizationId())
                        .objectNames(Collections.singletonList(transportConfigurationObjectMetadata.getObjectName()))
                        .objectTypes(relatedObjectTypes())
                        .agentId(landscapeItem.getAgentId())
                        .isLastObjects(true)
                        .build();
            }
            // Only the first hit is used; with no hit the entry keeps just its object name, and
            // its group id and exists flag stay as the new object set them.
            trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode)
                .stream()
                .findFirst()
                .ifPresent(
                    existentObject -> {
                        transportConfigurationObjectMetadata.setTrackedObjectGroupId(existentObject.getGroupId());
                        // A deleted latest object still supplies its group id but marks the object
                        // as not existing on that item.
                        transportConfigurationObjectMetadata.setExists(!existentObject.isDeleted());
                    }
                );
        }
        return landscapeItemToObjectNameMap;
    }

    /**
     * Pairs a party id with name-parameter metadata made by the given creator, so the metadata
     * class is whatever that creator returns for the party parameter name.
     */
    protected TransportConfigurationParameterMetadataAndValue createTransportConfigurationParameterForPartyName(
        String partyId,
        Function<TransportConfigurationParameterMetadataCreatorInputData, TransportConfigurationParameterMetadata> parameterMetadataCreator
    ) {
        return TransportConfigurationParameterMetadataAndValue.builder()
                .transportConfigurationParameterMetadata(
                        parameterMetadataCreator.apply(
                                TransportConfigurationParameterMetadataCreatorInputData.createForProDirectoryObjectName(ProDirectoryObjectNameTransportConfigurationParameterMetadata.getParameterNameForPartyParameter())
                        )
                )
                .value(partyId)
                .build();
    }

    /**
     * Same as the party version, for the component id under the component parameter name.
     */
    protected TransportConfigurationParameterMetadataAndValue createTransportConfigurationParameterForComponentName(
        String componentId,
        Function<TransportConfigurationParameterMetadataCreatorInputData, TransportConfigurationParameterMetadata> parameterMetadataCreator
    ) {
        return TransportConfigurationParameterMetadataAndValue.builder()
                .transportConfigurationParameterMetadata(
                        parameterMetadataCreator.apply(
                                TransportConfigurationParameterMetadataCreatorInputData.createForProDirectoryObjectName(ProDirectoryObjectNameTransportConfigurationParameterMetadata.getParameterNameForComponentParameter())
                        )
                )
                .value(componentId)
                .build();
    }

    /**
     * Builds a property parameter for the description; the list of descriptions is turned into a
     * single string by IntegrationDirectoryUtils before it is stored as the value.
     */
    protected TransportConfigurationParameterMetadataAndValue createTransportConfigurationParameterForDescription(
        List<LONGDescription> description,
        Function<TransportConfigurationParameterMetadataCreatorInputData, TransportConfigurationParameterMetadata> parameterMetadataCreator
    ) {
        return TransportConfigurationParameterMetadataAndValue.builder()
                .transportConfigurationParameterMetadata(
                        parameterMetadataCreator.apply(
                                TransportConfigurationParameterMetadataCreatorInputData.createForProDirectoryObjectProperty(ProDirectoryObjectPropertyTransportConfigurationParameterMetadata.Parameter.DESCRIPTION.getParameterName())
                        )
                )
                .value(IntegrationDirectoryUtils.convertProDirectoryObjectDescriptionToString(description))
                .build();
    }

    /**
     * Indexes the source item's parameters by name. When the saved configuration already has a
     * parameter with the same name, its metadata decides the key; otherwise the source metadata
     * does. The stored value is the source parameter as given, with its own metadata, and a later
     * parameter with the same key replaces an earlier one.
     */
    protected Map<String, TransportConfigurationParameterMetadataAndValue> createParameterNameToTransportConfigurationParameterMetadataAndValueMap(
        List<TransportConfigurationParameterMetadataAndValue> sourceLandscapeItemParameters,
        Map<String, TransportConfigurationParameterData> objectNameMappingParameterNameToExistingParameterDataMap
    ) {
        Map<String, TransportConfigurationParameterMetadataAndValue> parameterNameToTransportConfigurationParameterMetadataAndValueMap = new HashMap<>();
        for (TransportConfigurationParameterMetadataAndValue sourceLandscapeItemParameter : sourceLandscapeItemParameters) {
            TransportConfigurationParameterMetadata transportConfigurationParameterMetadata = null;
            // A null map is allowed and is treated as having no saved parameters.
            if (objectNameMappingParameterNameToExistingParameterDataMap != null
                    && objectNameMappingParameterNameToExistingParameterDataMap.containsKey(
                            sourceLandscapeItemParameter.getTransportConfigurationParameterMetadata().getParameterName()
            )) {
                TransportConfigurationParameterData existingTransportConfigurationParameterData = objectNameMappingParameterNameToExistingParameterDataMap.get(
                        sourceLandscapeItemParameter.getTransportConfigurationParameterMetadata().getParameterName()
                );
                transportConfigurationParameterMetadata = existingTransportConfigurationParameterData.getTransportConfigurationParameterMetadata();
            }
            // Also covers a saved parameter whose metadata is null, which falls back to the source
            // metadata.
            if (transportConfigurationParameterMetadata == null) {
                transportConfigurationParameterMetadata = sourceLandscapeItemParameter.getTransportConfigurationParameterMetadata();
            }
            // The key can differ from the source parameter's own name when the saved metadata
            // carries another name.
            parameterNameToTransportConfigurationParameterMetadataAndValueMap.put(transportConfigurationParameterMetadata.getParameterName(), sourceLandscapeItemParameter);
        }
        return parameterNameToTransportConfigurationParameterMetadataAndValueMap;
    }

    /**
     * Starts a fresh parameter data for one name: metadata is taken from the given map's entry, or
     * null when the name is absent, and the value map is new and empty. No values from that entry
     * are carried over, and later writes never touch it. The map itself must not be null.
     */
    protected TransportConfigurationParameterData createTransportConfigurationParameterData(
        Map<String, TransportConfigurationParameterData> objectNameMappingParameterNameToParameterDataMap,
        String parameterName
    ) {
        TransportConfigurationParameterData transportConfigurationPartyParameterData = new TransportConfigurationParameterData();
        TransportConfigurationParameterData transportConfigurationParameterData = objectNameMappingParameterNameToParameterDataMap.get(parameterName);
        transportConfigurationPartyParameterData.setTransportConfigurationParameterMetadata(
                transportConfigurationParameterData != null ? transportConfigurationParameterData.getTransportConfigurationParameterMetadata() : null
        );
        // Per-item values are written straight into this map, so it has to exist and must not be
        // shared with the saved data.
        transportConfigurationPartyParameterData.setLandscapeItemIdToValue(new HashMap<>());
        return transportConfigurationPartyParameterData;
    }

    /**
     * Fills the value for one landscape item into each given parameter data, choosing per
     * parameter in this order: the source item's value when the metadata inherits from the source,
     * otherwise a non-null value already saved for this item, otherwise null. Example: with
     * inherit off and a saved value "A" for item T, T gets "A"; with inherit on, T gets whatever
     * the source item holds, even though "A" is saved. Each data's metadata must be non-null.
     */
    protected void processTransportConfigurationParameterDataList(
        List<TransportConfigurationParameterData> transportConfigurationParameterDataList,
        Map<String, TransportConfigurationParameterData> objectNameMappingParameterNameToExistingParameterDataMap,
        String landscapeItemId,
        String sourceLandscapeItemId
    ) {
        for (TransportConfigurationParameterData transportConfigurationParameterData : transportConfigurationParameterDataList) {
            // Stays null when the saved map is null or lacks this parameter, which rules out the
            // saved-value case below.
            TransportConfigurationParameterData existingTransportConfigurationParameterData = null;
            if (objectNameMappingParameterNameToExistingParameterDataMap != null
                    && objectNameMappingParameterNameToExistingParameterDataMap.containsKey(transportConfigurationParameterData.getTransportConfigurationParameterMetadata().getParameterName())) {
                existingTransportConfigurationParameterData = objectNameMappingParameterNameToExistingParameterDataMap.get(
                        transportConfigurationParameterData.getTransportConfigurationParameterMetadata().getParameterName()
                );
            }
            // Reads the source value from the same value map, so it has to be put there before
            // this runs; with no source entry the item gets null.
            if (transportConfigurationParameterData.getTransportConfigurationParameterMetadata().isInheritFromSource()) {
                transportConfigurationParameterData.getLandscapeItemIdToValue().put(
                        landscapeItemId,
                        transportConfigurationParameterData.getLandscapeItemIdToValue().get(sourceLandscapeItemId)
                );
            } else if (existingTransportConfigurationParameterData != null
                    && existingTransportConfigurationParameterData.getLandscapeItemIdToValue().get(landscapeItemId) != null) {
                // A saved null counts as no value and falls through to the last case.
                String existingValue = existingTransportConfigurationParameterData.getLandscapeItemIdToValue().get(landscapeItemId);
                transportConfigurationParameterData.getLandscapeItemIdToValue().put(
                        landscapeItemId,
                        existingValue
                );
            } else {
                // An explicit null entry, so the item still appears as a key in the value map.
                transportConfigurationParameterData.getLandscapeItemIdToValue().put(landscapeItemId, null);
            }
        }
    }

    /**
     * Builds the party and component parameter data for a communication component across the
     * landscape and returns them as a two-element list, party first. The source item holds the
     * source party and component. Each other item in the projection gets values from the scenario
     * mapping when isUsedScenarioMapping is set, and otherwise from inheritance or from saved
     * values.
     */
    protected List<TransportConfigurationParameterData> buildTransportConfigurationParameterDataListForCommunicationComponentId(
        Landscape landscape,
        List<String> landscapeItemIdsProjection,
        Map<String, TransportConfigurationParameterData> objectNameMappingParameterNameToExistingParameterDataMap,
        Map<String, TransportConfigurationParameterMetadataAndValue> parameterNameToTransportConfigurationParameterMetadataAndValueMap,
        boolean isUsedScenarioMapping,
        boolean batchMode
    ) {
        LandscapeItem sourceLandscapeItem = landscape.getSourceLandscapeItem();
        // The party parameter must be present in this map; unlike the component, it has no
        // fallback value.
        String sourceParty = parameterNameToTransportConfigurationParameterMetadataAndValueMap.get(
                ProDirectoryObjectNameTransportConfigurationParameterMetadata.getParameterNameForPartyParameter()
        ).getValue();
        TransportConfigurationParameterMetadataAndValue transportConfigurationParameterMetadataAndValueForSourceComponent = parameterNameToTransportConfigurationParameterMetadataAndValueMap.get(
                ProDirectoryObjectNameTransportConfigurationParameterMetadata.getParameterNameForComponentParameter()
        );
        // "**" stands for any component when the source has no component parameter
        String sourceComponent = transportConfigurationParameterMetadataAndValueForSourceComponent != null ? transportConfigurationParameterMetadataAndValueForSourceComponent.getValue() : "**";
        // The mapping is fetched lazily, at most once per call, and not at all when scenario
        // mapping is off or when no item besides the source is processed.
        boolean scenarioMappingInitialized = false;
        ScenarioMapping scenarioMapping = null;
        TransportConfigurationParameterData transportConfigurationPartyParameterData = null;
        TransportConfigurationParameterData transportConfigurationComponentParameterData = null;
        // With a saved configuration, party and component metadata come from it; otherwise a
        // metadata-only map is built from the source parameters, so the new data carries the
        // source metadata.
        if (objectNameMappingParameterNameToExistingParameterDataMap != null) {
            InitializeTransportConfigurationComponentAndParty initializeTransportConfigurationComponentAndParty = new InitializeTransportConfigurationComponentAndParty(objectNameMappingParameterNameToExistingParameterDataMap).invoke();
            transportConfigurationPartyParameterData = initializeTransportConfigurationComponentAndParty.getTransportConfigurationPartyParameterData();
            transportConfigurationComponentParameterData = initializeTransportConfigurationComponentAndParty.getTransportConfigurationComponentParameterData();
        } else {
            // These entries hold metadata only; createTransportConfigurationParameterData copies
            // just the metadata and starts each data with an empty value map.
            Map<String, TransportConfigurationParameterData> objectNameMappingParameterNameToSourceParameterDataMap = new HashMap<>();
            for (TransportConfigurationParameterMetadataAndValue transportConfigurationParameterMetadataAndValue : parameterNameToTransportConfigurationParameterMetadataAndValueMap.values()) {
                TransportConfigurationParameterData transportConfigurationParameterData = new TransportConfigurationParameterData();
                transportConfigurationParameterData.setTransportConfigurationParameterMetadata(transportConfigurationParameterMetadataAndValue.getTransportConfigurationParameterMetadata());
                objectNameMappingParameterNameToSourceParameterDataMap.put(
                        transportConfigurationParameterData.getTransportConfigurationParameterMetadata().getParameterName(),
                        transportConfigurationParameterData
                );
            }
            InitializeTransportConfigurationComponentAndParty initializeTransportConfigurationComponentAndParty = new InitializeTransportConfigurationComponentAndParty(objectNameMappingParameterNameToSourceParameterDataMap).invoke();
            transportConfigurationPartyParameterData = initializeTransportConfigurationComponentAndParty.getTransportConfigurationPartyParameterData();
            transportConfigurationComponentParameterData = initializeTransportConfigurationComponentAndParty.getTransportConfigurationComponentParameterData();
        }

        // The source values are available before the loop, so inheriting items see them
        // regardless of the item order or the projection. createTransportConfigurationParameterData
        // always gives these objects a fresh, non-null value map.
        transportConfigurationPartyParameterData.getLandscapeItemIdToValue().put(sourceLandscapeItem.getId(), sourceParty);
        transportConfigurationComponentParameterData.getLandscapeItemIdToValue().put(sourceLandscapeItem.getId(), sourceComponent);
        for (LandscapeItem landscapeItem : landscape.getLandscapeItems()) {
            // A null or empty projection selects every landscape item; otherwise items outside it
            // are skipped and get no value entry.
            if (CollectionUtils.isNotEmpty(landscapeItemIdsProjection) && !landscapeItemIdsProjection.contains(landscapeItem.getId())) {
                continue;
            }

            String landscapeItemId = landscapeItem.getId();
            // The source landscape item always keeps the source party and component put above.
            // Inheritance, existing values and scenario mapping only ever apply to the other
            // items.
            if (landscapeItemId.equals(sourceLandscapeItem.getId())) {
                continue;
            }
            // Without scenario mapping, the saved map, which may be null here, decides between
            // inherited, saved and null values.
            if (!isUsedScenarioMapping) {
                List<TransportConfigurationParameterData> transportConfigurationParameterDataList = Arrays.asList(transportConfigurationPartyParameterData, transportConfigurationComponentParameterData);
                processTransportConfigurationParameterDataList(transportConfigurationParameterDataList, objectNameMappingParameterNameToExistingParameterDataMap, landscapeItemId, sourceLandscapeItem.getId());
            } else {
                if (!scenarioMappingInitialized) {
                    scenarioMapping = scenarioMappingServiceFacade.getScenarioMapping(landscape.getOrganizationId(), batchMode);
                    scenarioMappingInitialized = true;
                }
                // A new id is built from the source values for each item because the mapping
                // changes the id it is given; reusing one id would chain the mapping for one
                // target onto the next.
                CommunicationComponentID communicationComponentID = CommunicationComponentID.builder()
                        .partyID(sourceParty)
                        .componentID(sourceComponent)
                        .build();
                // Maps between the agent system of the source item and that of this item, the same
                // pair of systems the single-name method above takes as source and target system
                // ids.
                ScenarioMappingHelper.applyMappingForCommunicationComponentId(communicationComponentID, scenarioMapping, sourceLandscapeItem.getAgentSystemId(), landscapeItem.getAgentSystemId());
                // A null or empty mapped part is stored as an empty string rather than null, so
                // mapped items always carry a value.
                transportConfigurationPartyParameterData.getLandscapeItemIdToValue().put(
                        landscapeItemId, StringUtils.defaultIfEmpty(communicationComponentID.getPartyID(), "")
                );
                transportConfigurationComponentParameterData.getLandscapeItemIdToValue().put(
                        landscapeItemId, StringUtils.defaultIfEmpty(communicationComponentID.getComponentID(), "")
                );
            }
        }

        List<TransportConfigurationParameterData> result = new ArrayList<>();
        result.add(transportConfigurationPartyParameterData);
        result.add(transportConfigurationComponentParameterData);
        return result;
    }

    /**
     * Returns the single non-deleted latest tracked object with the exact name among the given
     * types on the agent of the landscape's first item. It returns null when there is no such
     * object or more than one, and both of those cases are logged as errors. The landscape must
     * have at least one item.
     */
    protected TrackedObject findRelatedTrackedObjectByNameAndTrackedObjectTypes(Landscape landscape, String name, List<TrackedObjectType> trackedObjectTypes, boolean batchMode) {
        String agentId = landscape.getLandscapeItems().get(0).getAgentId();
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(landscape.getOrganizationId());
        trackedObjectSearchCriteria.setObjectTypes(trackedObjectTypes);
        trackedObjectSearchCriteria.setObjectNames(Collections.singletonList(name));
        trackedObjectSearchCriteria.setAgentId(agentId);
        // Deleted objects are excluded here, unlike the per-item metadata search above, which can
        // also match deleted ones.
        trackedObjectSearchCriteria.setIsDeleted(false);
        trackedObjectSearchCriteria.setIsLastObjects(true);
        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
        TrackedObject foundTrackedObject = null;
        if (CollectionUtils.isEmpty(trackedObjects)) {
            log.error(String.format(
                    "Cannot find any non-deleted latest tracked objects where agentId = %s, name = %s, types = %s",
                    agentId, name, trackedObjectTypes
            ));
        } else if (CollectionUtils.size(trackedObjects) > 1) {
            log.error(String.format(
                    "Found %d instead of 1 non-deleted latest tracked objects where agentId = %s, name = %s, types = %s which is unexpected",
                    CollectionUtils.size(trackedObjects), agentId, name, trackedObjectTypes
            ));
        } else {
            foundTrackedObject = trackedObjects.get(0);
        }
        return foundTrackedObject;
    }

    /**
     * Method object that creates the party and component parameter data from a map of parameter
     * name to data; invoke must run before the getters, which return null until then. It is an
     * inner class so that invoke can call the enclosing service's
     * createTransportConfigurationParameterData.
     */
    private class InitializeTransportConfigurationComponentAndParty {
        /**
         * Map from which the new data take their metadata; it is read only in invoke.
         */
        private Map<String, TransportConfigurationParameterData> mapToDetermineObjectNameDuringTransport;
        private TransportConfigurationParameterData transportConfigurationPartyParameterData;
        private TransportConfigurationParameterData transportConfigurationComponentParameterData;

        InitializeTransportConfigurationComponentAndParty(Map<String, TransportConfigurationParameterData> mapToDetermineObjectNameDuringTransport) {
            this.mapToDetermineObjectNameDuringTransport = mapToDetermineObjectNameDuringTransport;
        }

        TransportConfigurationParameterData getTransportConfigurationPartyParameterData() {
            return transportConfigurationPartyParameterData;
        }

        TransportConfigurationParameterData getTransportConfigurationComponentParameterData() {
            return transportConfigurationComponentParameterData;
        }

        /**
         * Both data get fresh, empty value maps. The component data gets a default name-parameter
         * metadata when the map has no usable component entry, for example when the source has no
         * component parameter; the party data gets no such default.
         */
        InitializeTransportConfigurationComponentAndParty invoke() {
            transportConfigurationPartyParameterData = createTransportConfigurationParameterData(mapToDetermineObjectNameDuringTransport, ProDirectoryObjectNameTransportConfigurationParameterMetadata.getParameterNameForPartyParameter());
            transportConfigurationComponentParameterData = createTransportConfigurationParameterData(mapToDetermineObjectNameDuringTransport, ProDirectoryObjectNameTransportConfigurationParameterMetadata.getParameterNameForComponentParameter());
            if (transportConfigurationComponentParameterData.getTransportConfigurationParameterMetadata() == null) {
                ProDirectoryObjectNameTransportConfigurationParameterMetadata proDirectoryObjectNameTransportConfigurationParameterMetadata = new ProDirectoryObjectNameTransportConfigurationParameterMetadata();
                proDirectoryObjectNameTransportConfigurationParameterMetadata.setParameterName(ProDirectoryObjectNameTransportConfigurationParameterMetadata.getParameterNameForComponentParameter());
                transportConfigurationComponentParameterData.setTransportConfigurationParameterMetadata(proDirectoryObjectNameTransportConfigurationParameterMetadata);
            }
            return this;
        }
    }

    /**
     * No parameters take part in the replacement strategy for these types; the returned empty list
     * is immutable.
     */
    @Override
    protected List<TransportConfigurationParameterData> getParamsForReplacementStrategy(TransportConfigurationData transportConfigurationData) {
        return Collections.emptyList();
    }

    /**
     * Binary landscapes cannot use scenario mapping; for any other landscape this check passes
     * without looking at the data.
     */
    @Override
    protected void validateTransportConfigurationData(
        Landscape landscape,
        TrackedObject trackedObject,
        TransportConfigurationData transportConfigurationData
    ) {
        if (landscape.isBinary()) {
            // The cast assumes that the configuration data of a binary landscape is a
            // ProAbstractTransportConfigurationData.
            if (((ProAbstractTransportConfigurationData) transportConfigurationData).isUseScenarioMapping()) {
                throw new ApplicationException("Usage of scenario mapping is unable for binary landscape");
            }
        }
    }
}
