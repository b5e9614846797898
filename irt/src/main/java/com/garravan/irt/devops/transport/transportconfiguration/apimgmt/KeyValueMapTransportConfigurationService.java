/*
 * Builds, enriches and secures transport configurations for key-value maps and encrypted key-value
 * maps by supplying the type-specific hooks of the inherited transport configuration logic.
 * Parameters are the entries of a string map, read either from the tracked object's stored JSON
 * payload or live from an agent's system, and each entry becomes a metadata-plus-value pair. Per
 * landscape item, the first item is taken as the source and every later item gets a computed
 * target object name, checked against the latest non-deleted objects on that item's agent. For
 * encrypted maps, every non-source value is required and encrypted, and placeholder values are
 * swapped for values from an already stored configuration. Plain maps also pass through the
 * inherited replacement strategy, which reads its parameters through
 * getParamsForReplacementStrategy.
 */
package com.garravan.irt.devops.transport.transportconfiguration.apimgmt;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.commons.Utils;
import com.garravan.integration.apimgmt.client.KeyMapEntriesClient;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.TrackedObjectsServiceFacade;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.transport.KeyValueMapTransportConfigurationData;
import com.garravan.irt.common.model.transport.KeyValueMapTransportConfigurationParameterMetadata;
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
import com.garravan.irt.devops.transport.apimgmt.ApiManagementTransportUtils;
import com.garravan.irt.devops.transport.dto.CurrentTransportConfiguration;
import com.garravan.irt.devops.transport.dto.TransportConfigurationObjectMetadata;
import com.garravan.irt.devops.transport.dto.TransportConfigurationParameterMetadataCreatorInputData;
import com.garravan.irt.devops.transport.transportconfiguration.CommonTransportConfigurationService;
import com.garravan.irt.util.IrtCipher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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
import org.springframework.util.Assert;

/**
 * Registered as a Spring service; the overridden methods below provide the key-value-map-specific
 * steps of the common transport configuration service.
 */
@Service
public class KeyValueMapTransportConfigurationService extends CommonTransportConfigurationService {

    private static final Logger log = LoggerFactory.getLogger(KeyValueMapTransportConfigurationService.class);

    /**
     * Client used to read the current key-to-value map directly from an agent's system.
     */
    private final KeyMapEntriesClient keyMapEntriesClient;
    /**
     * Parses stored JSON payloads into maps; injected with the same qualifier as the mapper passed
     * to the superclass.
     */
    private final ObjectMapper jsonMapper;
    /**
     * Kept locally as well as passed to the superclass, and used to load the source tracked object
     * by id and organization.
     */
    private final TrackedObjectsServiceFacade trackedObjectsServiceFacade;
    /**
     * Builds the per-agent request context that the key map client needs for each call.
     */
    private final RequestContextCreationService requestContextCreationService;

    /**
     * Both ObjectMapper parameters use the jsonObjectMapper qualifier; parameter trimming defaults
     * to true when the property is not set.
     */
    public KeyValueMapTransportConfigurationService(
        TrackedObjectDao trackedObjectDao,
        BlobStoreEntryDao blobStoreEntryDao,
        TransportConfigurationDao transportConfigurationDao,
        TrackedObjectNameMappingDao trackedObjectNameMappingDao,
        AgentDao agentDao,
        LandscapeSearchService landscapeSearchService,
        @Qualifier("jsonObjectMapper") ObjectMapper jsonObjectMapper,
        @Value("${report.url}") String serverUrl,
        @Value("${irt.devops.trim-parameters-in-transport-configuration:true}") boolean trimParametersInTransportConfiguration,
        KeyMapEntriesClient keyMapEntriesClient,
        @Qualifier("jsonObjectMapper") ObjectMapper jsonMapper,
        @Qualifier("trackedObjectsService") TrackedObjectsServiceFacade trackedObjectsServiceFacade,
        RequestContextCreationService requestContextCreationService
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
            trimParametersInTransportConfiguration
        );
        this.keyMapEntriesClient = keyMapEntriesClient;
        this.jsonMapper = jsonMapper;
        this.trackedObjectsServiceFacade = trackedObjectsServiceFacade;
        this.requestContextCreationService = requestContextCreationService;
    }

    /**
     * One service handles both map types, and the encrypted flag is derived from the object type
     * wherever the two must differ.
     */
    @Override
    public List<TrackedObjectType> relatedObjectTypes() {
        return Arrays.asList(TrackedObjectType.KEY_VALUE_MAP, TrackedObjectType.ENCRYPTED_KEY_VALUE_MAP);
    }

    /**
     * Loads the landscape and source object, turns the stored map into parameters, builds the
     * configuration through the inherited builder and, for plain maps only, applies the
     * replacement strategy.
     */
    @Override
    public CurrentTransportConfiguration getCurrentTransportConfiguration(String landscapeId, String trackedObjectId, List<String> landscapeItemIdsProjection, String organizationId, boolean batchMode) {
        log.debug("#getCurrentTransportConfiguration(String landscapeId, String trackedObjectId, List<String> landscapeItemIdsProjection, String organizationId, boolean batchMode): {}, {}, {}, {}, {}", landscapeId, trackedObjectId, landscapeItemIdsProjection, organizationId, batchMode);
        // Both lookups are scoped to the organization, so ids from another organization are not
        // resolved here.
        Landscape landscape = landscapeSearchService.getLandscapeByIdAndOrganizationId(landscapeId, organizationId, batchMode);
        TrackedObject sourceTrackedObject = trackedObjectsServiceFacade.getObjectByIdAndOrganizationId(trackedObjectId, organizationId, batchMode);
        // Spring's Assert throws IllegalArgumentException when a newer version exists, so only the
        // latest version of an object can get a configuration.
        Assert.isNull(sourceTrackedObject.getNextVersionId(), "It is not possible to build Transport Configuration for not the latest version");

        // The source parameters come from the stored payload, not from the live agent system.
        Map<String, String> keyValueMap = getObjectWhichContainsParameters(sourceTrackedObject, batchMode);

        Function<TransportConfigurationParameterMetadataCreatorInputData, TransportConfigurationParameterMetadata> transportConfigurationParameterMetadataCreator = getParameterMetadataCreator(sourceTrackedObject);

        // Hands the map and metadata creator to the inherited builder, which calls back into the
        // overrides below for parameters, name mapping and data construction.
        CurrentTransportConfiguration currentTransportConfiguration = buildCurrentTransportConfiguration(
            landscape,
            sourceTrackedObject,
            keyValueMap,
            landscapeItemIdsProjection,
            transportConfigurationParameterMetadataCreator,
            batchMode
        );
        // Encrypted maps skip the replacement strategy, so their encrypted values are never
        // rewritten by it.
        if (TrackedObjectType.KEY_VALUE_MAP.equals(sourceTrackedObject.getObjectType())) {
            applyReplacementStrategy(landscape, currentTransportConfiguration);
        }
        return currentTransportConfiguration;
    }

    /**
     * Every parameter of one source object gets the same encrypted flag, taken from whether the
     * object type is ENCRYPTED_KEY_VALUE_MAP.
     */
    @Override
    public Function<TransportConfigurationParameterMetadataCreatorInputData, TransportConfigurationParameterMetadata> getParameterMetadataCreator(TrackedObject sourceObject) {
        return inputData -> new KeyValueMapTransportConfigurationParameterMetadata(
            inputData.getParameterName(), TrackedObjectType.ENCRYPTED_KEY_VALUE_MAP.equals(sourceObject.getObjectType())
        );
    }

    /**
     * Key-value maps keep the source object's name here, whatever the source and target systems
     * are.
     */
    @Override
    public String determineTargetTrackedObjectName(String sourceSystemId, String targetSystemId, String sourceTrackedObjectName, TrackedObjectType objectType, String organizationId, boolean batchMode) {
        return sourceTrackedObjectName;
    }

    /**
     * Converts a key-to-value map into one metadata-plus-value pair per entry, in the map's
     * iteration order.
     */
    @Override
    public List<TransportConfigurationParameterMetadataAndValue> fetchActualTransportConfigurationParameters(Object objectWhichContainsParameters, Function<TransportConfigurationParameterMetadataCreatorInputData, TransportConfigurationParameterMetadata> transportConfigurationParameterMetadataCreator) {
        List<TransportConfigurationParameterMetadataAndValue> transportConfigurationParameters = new ArrayList<>();
        // A null map yields an empty, mutable list rather than an error.
        if (objectWhichContainsParameters == null) {
            return transportConfigurationParameters;
        }
        // The object is expected to be the string map produced by getObjectWhichContainsParameters
        // or by the agent-system lookup.
        Map<String, String> keyValueMap = (Map<String, String>) objectWhichContainsParameters;
        for (Map.Entry<String, String> keyToValue : keyValueMap.entrySet()) {
            // The cast holds because the creator from getParameterMetadataCreator always builds
            // KeyValueMapTransportConfigurationParameterMetadata.
            KeyValueMapTransportConfigurationParameterMetadata keyValueMapTransportConfigurationParameterMetadata = (KeyValueMapTransportConfigurationParameterMetadata) transportConfigurationParameterMetadataCreator.apply(
                TransportConfigurationParameterMetadataCreatorInputData.createForKeyValueMap(keyToValue.getKey())
            );
            TransportConfigurationParameterMetadataAndValue transportConfigurationParameterMetadataAndValue = new TransportConfigurationParameterMetadataAndValue(
                keyValueMapTransportConfigurationParameterMetadata, keyToValue.getValue()
            );
            transportConfigurationParameters.add(transportConfigurationParameterMetadataAndValue);
        }

        return transportConfigurationParameters;
    }


    /**
     * Loads the object's payload blob by payload id and organization, then parses its decompressed
     * JSON into a map.
     */
    @Override
    public Map<String, String> getObjectWhichContainsParameters(TrackedObject keyValueMap, boolean batchMode) {
        try {
            BlobStoreEntry payload = blobStoreEntryDao.getByIdAndOrganizationId(keyValueMap.getPayloadId(), keyValueMap.getOrganizationId(), batchMode);
            // Jackson's untyped Map binding yields a LinkedHashMap, so the parameter order follows
            // the key order in the JSON.
            return jsonMapper.readValue(payload.getDecompressedPayload(), Map.class);
        } catch (IOException ex) {
            throw new ApplicationException(String.format("Cannot parse payload with id %s", keyValueMap.getPayloadId()));
        }
    }

    /**
     * Reads the map as it currently exists on the agent's system, by object name, using a request
     * context built for that agent.
     */
    @Override
    public Map<String, String> getObjectWhichContainsParametersFromAgentSystem(String objectName, Agent agent, boolean batchMode) {
        return keyMapEntriesClient.getKeyToValueMap(objectName, requestContextCreationService.createRequestContext(agent));
    }

    /**
     * The source tracked object itself is all that the name mapping needs;
     * buildLandscapeItemToTransportConfigurationObjectMetadataMap casts it back.
     */
    @Override
    protected Object getObjectUsedToBuildObjectNamesMappingBetweenSystems(Landscape landscape, List<TransportConfigurationParameterMetadataAndValue> sourceLandscapeItemParameters, TransportConfigurationData existingTransportConfigurationData, List<String> landscapeItemIdsProjection, TrackedObject sourceTrackedObject, List<TransportConfigurationValidationError> transportConfigurationValidationErrors, boolean batchMode) {
        return sourceTrackedObject;
    }

    /**
     * Returns, in landscape order, the object name and existence state for each landscape item,
     * with the source item first.
     */
    @Override
    protected Map<String, TransportConfigurationObjectMetadata> buildLandscapeItemToTransportConfigurationObjectMetadataMap(Landscape landscape, Object objectUsedToBuildObjectNamesMappingBetweenSystems, boolean batchMode) {
        TrackedObject trackedObject = (TrackedObject) objectUsedToBuildObjectNamesMappingBetweenSystems;
        String trackedObjectName = trackedObject.getName();

        // LinkedHashMap keeps the source item first and the targets in landscape order.
        Map<String, TransportConfigurationObjectMetadata> landscapeItemToTransportConfigurationObjectMetadataMap = new LinkedHashMap<>();

        // first landscape item is about the current system
        LandscapeItem sourceLandscapeItem = landscape.getLandscapeItems().get(0);
        // The source entry is marked as existing and reuses the tracked object's own name and
        // group id.
        landscapeItemToTransportConfigurationObjectMetadataMap.put(
            sourceLandscapeItem.getId(),
            new TransportConfigurationObjectMetadata(trackedObjectName, trackedObject.getGroupId(), true)
        );

        // For a single-item landscape the sublist is empty and only the source entry is returned;
        // with items dev, test and prod, test and prod are processed here.
        for (LandscapeItem targetLandscapeItem : landscape.getLandscapeItems().subList(1, landscape.getLandscapeItems().size())) {
            // The target name depends on the target item, the object type, the landscape, the
            // versioned flag and the object version.
            String targetObjectName = ApiManagementTransportUtils.createNewApiManagementObjectId(
                trackedObjectName,
                targetLandscapeItem,
                trackedObject.getObjectType(),
                landscape,
                trackedObject.getDeserializedAdditionalData().isVersioned(),
                trackedObject.getVersion()
            );

            TransportConfigurationObjectMetadata transportConfigurationObjectMetadata = new TransportConfigurationObjectMetadata();
            transportConfigurationObjectMetadata.setObjectName(targetObjectName);

            // Looks for the latest, non-deleted object with the computed name on the target item's
            // agent.
            TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(landscape.getOrganizationId());
            trackedObjectSearchCriteria.setAgentId(targetLandscapeItem.getAgentId());
            trackedObjectSearchCriteria.setObjectNames(Collections.singletonList(targetObjectName));
            trackedObjectSearchCriteria.setIsLastObjects(true);
            trackedObjectSearchCriteria.setIsDeleted(false);
            List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
            // When several objects match, the group id of the first result is used; when none
            // match, existence and group id stay unset.
            if (CollectionUtils.isNotEmpty(trackedObjects)) {
                transportConfigurationObjectMetadata.setExists(true);
                transportConfigurationObjectMetadata.setTrackedObjectGroupId(trackedObjects.get(0).getGroupId());
            }

            landscapeItemToTransportConfigurationObjectMetadataMap.put(
                targetLandscapeItem.getId(),
                transportConfigurationObjectMetadata
            );
        }
        return landscapeItemToTransportConfigurationObjectMetadataMap;
    }

    @Override
    protected TransportConfigurationData buildTransportConfigurationData(Landscape landscape,
                                                                         List<TransportConfigurationParameterMetadataAndValue> sourceLandscapeItemParameters,
                                                                         Map<String, TransportConfigurationObjectMetadata> landscapeItemToTransportConfigurationObjectMetadataMap,
                                                                         Object objectUsedToBuildObjectNamesMappingBetweenSystems,
                                                                         TransportConfigurationData existingTransportConfigurationData,
                                                                         List<String> landscapeItemIdsProjection,
                                                                         TrackedObject sourceTrackedObject,
                                                                         List<TransportConfigurationValidationError> transportConfigurationValidationErrors,
                                                                         Function<TransportConfigurationParameterMetadataCreatorInputData, TransportConfigurationParameterMetadata> transportConfigurationParameterMetadataCreator,
                                                                         boolean batchMode) {
        // Builds key-value map data whose values list holds one entry per parameter with values
        // per landscape item.
        KeyValueMapTransportConfigurationData response = new KeyValueMapTransportConfigurationData();
        // The encrypted flag set here decides later whether the encrypt methods do any work.
        response.setEncrypted(TrackedObjectType.ENCRYPTED_KEY_VALUE_MAP.equals(sourceTrackedObject.getObjectType()));
        // Carries over the transport-denied setting so that rebuilding the data does not reset an
        // earlier denial.
        if (existingTransportConfigurationData != null) {
            response.setTransportDenied(existingTransportConfigurationData.isTransportDenied());
        }
        // The inherited initializer merges the source parameters with existing values and collects
        // validation errors into the shared list.
        List<TransportConfigurationParameterData> transportConfigurationParameters = initializeTransportConfigurationParameters(landscape,
            sourceLandscapeItemParameters,
            landscapeItemToTransportConfigurationObjectMetadataMap,
            existingTransportConfigurationData,
            landscapeItemIdsProjection,
            sourceTrackedObject,
            transportConfigurationValidationErrors,
            transportConfigurationParameterMetadataCreator,
            batchMode);
        response.setValues(transportConfigurationParameters);
        return response;
    }

    @Override
    protected void enrichTransportConfigurationParameterEntryKeyWithLandscapeItemSystemDescription(TransportConfigurationData transportConfigurationData, Landscape landscape) {
        // Lookup from landscape item id to item, used to attach each system's description to the
        // parameter entries.
        Map<String, LandscapeItem> idToLandscapeItemMap = Utils.buildMapFromList(landscape.getLandscapeItems(), AbstractEntity::getId, LandscapeItem::getSelf);
        KeyValueMapTransportConfigurationData keyValueMapTransportConfigurationData = (KeyValueMapTransportConfigurationData) transportConfigurationData;
        enrichTransportConfigurationParameterDataList(idToLandscapeItemMap, keyValueMapTransportConfigurationData.getValues());
    }

    /**
     * Key-value data gets no landscape-specific checks here; required values are enforced only for
     * encrypted maps, in the encrypt methods.
     */
    @Override
    protected void validateTransportConfigurationData(Landscape landscape, TrackedObject trackedObject, TransportConfigurationData transportConfigurationData) {
        // do nothing
    }

    /**
     * Used when a stored configuration exists, so placeholder values can be resolved from it;
     * plain maps are left unchanged.
     */
    @Override
    protected void encryptSecretParametersIfTransportConfigurationWasFound(TransportConfigurationData transportConfigurationData, LandscapeItem sourceLandscapeItem, TransportConfiguration foundTransportConfiguration) {
        if (!((KeyValueMapTransportConfigurationData) transportConfigurationData).isEncrypted()) {
            return;
        }
        KeyValueMapTransportConfigurationData keyValueMapTransportConfigurationData = (KeyValueMapTransportConfigurationData) transportConfigurationData;
        // Stored parameters are indexed by parameter key so each incoming parameter can find its
        // earlier values.
        KeyValueMapTransportConfigurationData foundKeyValueMapTransportConfigurationData = (KeyValueMapTransportConfigurationData) foundTransportConfiguration.getDeserializedAdditionalData().getTransportConfigurationData();
        encryptSecretParametersForTransportConfigurationParameterDataList(
            sourceLandscapeItem,
            keyValueMapTransportConfigurationData.getValues(),
            Utils.buildIdToObjectMap(foundKeyValueMapTransportConfigurationData.getValues(), transportConfigurationParameterData -> transportConfigurationParameterData.getTransportConfigurationParameterMetadata().getParameterKey())
        );
    }

    /**
     * Mutates the values in place: the source item's value is untouched, and every other item's
     * value must be non-blank and is either resolved from storage or encrypted.
     */
    private void encryptSecretParametersForTransportConfigurationParameterDataList(LandscapeItem sourceLandscapeItem, List<TransportConfigurationParameterData> transportConfigurationParameterDataList, Map<String, TransportConfigurationParameterData> transportConfigurationParameterDataMap) {
        for (TransportConfigurationParameterData transportConfigurationParameterData : transportConfigurationParameterDataList) {
            KeyValueMapTransportConfigurationParameterMetadata keyValueMapTransportConfigurationParameterMetadata = (KeyValueMapTransportConfigurationParameterMetadata) transportConfigurationParameterData.getTransportConfigurationParameterMetadata();
            // Map.Entry.setValue changes the value without altering the map's structure, so
            // updating entries during this iteration is allowed.
            for (Map.Entry<String, String> landscapeItemIdToValueEntry : transportConfigurationParameterData.getLandscapeItemIdToValue().entrySet()) {
                boolean parameterIsRelatedToSourceLandscapeItem = landscapeItemIdToValueEntry.getKey().equals(sourceLandscapeItem.getId());
                String value = landscapeItemIdToValueEntry.getValue();
                if (!parameterIsRelatedToSourceLandscapeItem) {
                    // A blank value for any target item fails with IllegalArgumentException naming
                    // the parameter.
                    Assert.isTrue(StringUtils.isNotBlank(value), String.format("Key %s is required. Configure value for it.", keyValueMapTransportConfigurationParameterMetadata.getParameterName()));

                    // The placeholder means keep the stored value: for key apiKey and item test,
                    // the stored value for apiKey and test replaces it as is, without encrypting
                    // again.
                    if (StringUtils.isNotBlank(value) && "<non-blank value>".equals(value)) {
                        TransportConfigurationParameterData foundTransportConfigurationParameterData = transportConfigurationParameterDataMap.get(keyValueMapTransportConfigurationParameterMetadata.getParameterKey());
                        String realPasswordEncrypted = foundTransportConfigurationParameterData.getLandscapeItemIdToValue().get(landscapeItemIdToValueEntry.getKey());
                        // Rejects the case where the stored configuration itself holds only the
                        // placeholder, since there is no real value to keep.
                        Assert.isTrue(!"<non-blank value>".equals(realPasswordEncrypted), String.format("Stub value was received for key %s. It can't be saved. Configure value for it.", keyValueMapTransportConfigurationParameterMetadata.getParameterName()));
                        landscapeItemIdToValueEntry.setValue(realPasswordEncrypted);
                    } else if (StringUtils.isNotBlank(value)) {
                        // A new plain value is encrypted; for example prod's newSecret becomes
                        // IrtCipher.encrypt of newSecret.
                        landscapeItemIdToValueEntry.setValue(IrtCipher.encrypt(value));
                    }
                }
            }
        }
    }

    /**
     * Used when no stored configuration exists, so nothing can resolve placeholders; plain maps
     * are left unchanged.
     */
    @Override
    protected void encryptSecretParametersIfTransportConfigurationWasNotFound(TransportConfigurationData transportConfigurationData, LandscapeItem sourceLandscapeItem) {
        if (!((KeyValueMapTransportConfigurationData) transportConfigurationData).isEncrypted()) {
            return;
        }
        KeyValueMapTransportConfigurationData keyValueMapTransportConfigurationData = (KeyValueMapTransportConfigurationData) transportConfigurationData;
        encryptPasswordParametersForTransportConfigurationParameterDataList(
            sourceLandscapeItem,
            keyValueMapTransportConfigurationData.getValues()
        );
    }

    /**
     * Like the found-configuration variant but without a stored source: every non-source value
     * must be non-blank and not the placeholder, and is then encrypted in place.
     */
    private void encryptPasswordParametersForTransportConfigurationParameterDataList(LandscapeItem sourceLandscapeItem, List<TransportConfigurationParameterData> transportConfigurationParameterDataList) {
        for (TransportConfigurationParameterData transportConfigurationParameterData : transportConfigurationParameterDataList) {
            KeyValueMapTransportConfigurationParameterMetadata keyValueMapTransportConfigurationParameterMetadata = (KeyValueMapTransportConfigurationParameterMetadata) transportConfigurationParameterData.getTransportConfigurationParameterMetadata();
            for (Map.Entry<String, String> landscapeItemIdToValueEntry : transportConfigurationParameterData.getLandscapeItemIdToValue().entrySet()) {
                boolean parameterIsRelatedToSourceLandscapeItem = landscapeItemIdToValueEntry.getKey().equals(sourceLandscapeItem.getId());
                String value = landscapeItemIdToValueEntry.getValue();
                if (!parameterIsRelatedToSourceLandscapeItem) {
                    Assert.isTrue(StringUtils.isNotBlank(value), String.format("Key %s is required. Configure value for it.", keyValueMapTransportConfigurationParameterMetadata.getParameterName()));
                    // Without a stored configuration a placeholder cannot be resolved, so it is
                    // rejected with IllegalArgumentException.
                    Assert.isTrue(!"<non-blank value>".equals(value), String.format("Stub value was received for key %s. It can't be saved. Configure value for it.", keyValueMapTransportConfigurationParameterMetadata.getParameterName()));
                    landscapeItemIdToValueEntry.setValue(IrtCipher.encrypt(value));
                }
            }
        }
    }

    /**
     * Supplies the parameter list that the inherited replacement strategy works on, which only
     * plain maps reach.
     */
    @Override
    protected List<TransportConfigurationParameterData> getParamsForReplacementStrategy(TransportConfigurationData transportConfigurationData) {
        return ((KeyValueMapTransportConfigurationData) transportConfigurationData).getValues();
    }
}
