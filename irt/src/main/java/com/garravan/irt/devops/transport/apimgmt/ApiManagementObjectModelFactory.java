/*
 * Builds in-memory models of API management objects, meaning API proxies and key value maps, in
 * the form they should take in a target landscape. It also loads the model currently stored for a
 * target. create reads the source object's stored payload. For a proxy it renames it, remaps its
 * base path, and rewrites its target endpoint properties from the transport configuration. For a
 * key value map it rebuilds the content as pretty-printed JSON from per-landscape-item configured
 * values. loadLatestTargetObjectModelFromDb finds the one latest, non-deleted tracked object with
 * the new id on the target agent and wraps its payload, or returns empty when there is none. Both
 * paths read payloads through BlobStoreEntryDao and configuration through
 * TransportConfigurationSimpleService.
 */
package com.garravan.irt.devops.transport.apimgmt;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.ApiManagementObjectModel;
import com.garravan.irt.common.model.ApiProxyModel;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.KeyValueMapModel;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.devops.parametermappingrules.ParameterMappingRules;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.enumeration.TransportConfigurationDataType;
import com.garravan.irt.common.model.transport.ApiProxyTransportConfigurationData;
import com.garravan.irt.common.model.transport.KeyValueMapTransportConfigurationData;
import com.garravan.irt.common.model.transport.TransportConfigurationParameterData;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.devops.transport.dto.CurrentTransportConfiguration;
import com.garravan.irt.devops.transport.dto.TransportEntitiesContext;
import com.garravan.irt.devops.transport.transportconfiguration.TransportConfigurationSimpleService;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class ApiManagementObjectModelFactory {

    private static final Logger log = LoggerFactory.getLogger(ApiManagementObjectModelFactory.class);

    private final BlobStoreEntryDao blobStoreEntryDao;

    private final TrackedObjectDao trackedObjectDao;

    private final ObjectMapper jsonObjectMapper;

    private final TransportConfigurationSimpleService transportConfigurationSimpleService;

    /**
     * Produces the target-side model for the context's source tracked object, under
     * newApiManagementObjectId and newApiManagementObjectName. When trimEncryptedKvmValues is
     * true, encrypted key value map values are replaced with a mask instead of the configured
     * values.
     */
    public ApiManagementObjectModel create(
        TransportEntitiesContext transportEntitiesContext,
        String newApiManagementObjectId,
        String newApiManagementObjectName,
        boolean trimEncryptedKvmValues,
        boolean batchMode
    ) {

        TrackedObjectType trackedObjectType = transportEntitiesContext.getSourceTrackedObject().getObjectType();
        TrackedObject sourceTrackedObject = transportEntitiesContext.getSourceTrackedObject();
        // An API proxy keeps its archive in a separate blob, whose id is stored in the additional
        // data. Every other type uses the tracked object's own payload id.
        // loadLatestTargetObjectModelFromDb applies the same rule to the target object.
        String payloadId = TrackedObjectType.API_PROXY.equals(trackedObjectType)
            ? sourceTrackedObject.getDeserializedAdditionalData().getApiProxyArchiveId()
            : sourceTrackedObject.getPayloadId();
        BlobStoreEntry bundledSourceApiManagementObject = blobStoreEntryDao.getById(
            payloadId, batchMode
        );
        // Only API_PROXY, KEY_VALUE_MAP and ENCRYPTED_KEY_VALUE_MAP are handled. Any other type
        // reaches default and throws IllegalArgumentException, after the blob has already been
        // read.
        switch (trackedObjectType) {
            case API_PROXY: {
                ApiProxyModel apiProxyModel = ApiProxyModel.create(
                    sourceTrackedObject.getName(),
                    bundledSourceApiManagementObject.getDecompressedPayload()
                );
                Landscape landscape = transportEntitiesContext.getLandscape();
                ParameterMappingRules mappingRules = landscape.getDeserializedAdditionalData().getCommonObjectNameMappingRules();
                // The path rewrite depends on the landscape. Binary landscapes map the old path
                // using the source object's getVersionIfVersionedFlagIsTrue value. Other
                // landscapes map it using the target landscape item. Both use the landscape's
                // common object name mapping rules.
                apiProxyModel.replaceNameAndBasePath(
                    newApiManagementObjectId,
                    newApiManagementObjectName,
                    oldPath -> landscape.isBinary() ?
                        mappingRules.getTargetUrlPath(
                            oldPath,
                            sourceTrackedObject.getVersionIfVersionedFlagIsTrue()
                        ) :
                        mappingRules.getTargetUrlPathUsingLandscapeItem(
                            oldPath,
                            transportEntitiesContext.getTargetLandscapeItem()
                        )
                );
                // Endpoint properties are applied after renaming, so it is the renamed proxy's
                // target endpoint file that gets rewritten.
                applyTransportConfigurationToApiProxy(
                    apiProxyModel,
                    sourceTrackedObject,
                    transportEntitiesContext.getSourceLandscapeItem(),
                    transportEntitiesContext.getTargetLandscapeItem(),
                    transportEntitiesContext.getSourceTransportItem(),
                    transportEntitiesContext.getTargetTransportItem()
                );
                return apiProxyModel;
            }
            case ENCRYPTED_KEY_VALUE_MAP:
            case KEY_VALUE_MAP: {
                // Both map kinds fetch the stored or current configuration of the key value map
                // data type. The cast on the next statement assumes the service returns
                // KeyValueMapTransportConfigurationData for that type.
                CurrentTransportConfiguration currentTransportConfiguration = transportConfigurationSimpleService.getStoredOrCurrentTransportConfiguration(
                    sourceTrackedObject,
                    transportEntitiesContext.getSourceLandscapeItem(),
                    transportEntitiesContext.getTargetLandscapeItem(),
                    transportEntitiesContext.getSourceTransportItem(),
                    TransportConfigurationDataType.KEY_VALUE_MAP_TRANSPORT_CONFIGURATION_DATA
                );

                KeyValueMapTransportConfigurationData keyValueMapTransportConfigurationData =
                    (KeyValueMapTransportConfigurationData) currentTransportConfiguration.getTransportConfigurationData();
                Map<String, String> keyToValueMap = new HashMap<>();
                // Builds one entry per configured parameter, keyed by parameter name, and a
                // repeated name overwrites the earlier entry. Each value is the one configured for
                // the target transport item's landscape item. If none is set, the key is still
                // written with a null value.
                for (TransportConfigurationParameterData parameterData : keyValueMapTransportConfigurationData.getValues()) {
                    String value;
                    // Masking applies only to encrypted maps and only when the flag is set. For
                    // example, an encrypted map with parameters a and b yields
                    // {"a":"*****","b":"*****"}, while a plain map ignores the flag and always
                    // gets real values.
                    if (TrackedObjectType.ENCRYPTED_KEY_VALUE_MAP.equals(trackedObjectType) &&
                        trimEncryptedKvmValues) {
                        value = "*****";
                    } else {
                        value = parameterData.getLandscapeItemIdToValue()
                            .get(transportEntitiesContext.getTargetTransportItem().getLandscapeItemId());
                    }

                    keyToValueMap.put(
                        parameterData.getTransportConfigurationParameterMetadata().getParameterName(),
                        value
                    );
                }
                // The map is serialized with Jackson's default pretty printer and becomes the
                // payload of a model named by newApiManagementObjectId. Any
                // JsonProcessingException is logged and rethrown as ApplicationException.
                try {
                    return KeyValueMapModel.create(
                        newApiManagementObjectId,
                        jsonObjectMapper.writerWithDefaultPrettyPrinter().writeValueAsBytes(keyToValueMap));
                } catch (JsonProcessingException ex) {
                    log.error("Couldn't serialize key value map" + ex.getMessage(), ex);
                    throw new ApplicationException("Couldn't serialize key value map" + ex.getMessage(), ex);
                }
            }
            default:
                throw new IllegalArgumentException("Unexpected type: " + trackedObjectType);
        }
    }

    /**
     * Mutates the given proxy in place. It resolves the target landscape item's endpoint property
     * values from the transport configuration and merges them into the proxy's current target
     * endpoint file through ApiManagementTransportUtils. The returned bytes then replace the file
     * on the model.
     */
    public void applyTransportConfigurationToApiProxy(
        ApiProxyModel apiProxyModel,
        TrackedObject sourceTrackedObject,
        LandscapeItem sourceLandscapeItem,
        LandscapeItem targetLandscapeItem,
        TransportItem sourceTransportItem,
        TransportItem targetTransportItem
    ) {
        Map<String, String> targetEndPointProperties = getTargetEndPointPropertiesFromTransportConfiguration(
            sourceTrackedObject,
            sourceLandscapeItem,
            targetLandscapeItem,
            sourceTransportItem,
            targetTransportItem
        );
        byte[] newTargetEndPointFile = ApiManagementTransportUtils.updateTargetEndPointProperties(
            apiProxyModel.getTargetEndPointFile(), targetEndPointProperties
        );
        apiProxyModel.updateTargetEndPointFile(newTargetEndPointFile);
    }

    public Optional<ApiManagementObjectModel> loadLatestTargetObjectModelFromDb(
            TransportEntitiesContext transportEntitiesContext,
            String newApiManagementObjectId,
            boolean batchMode
    ) {

        TrackedObject sourceTrackedObject = transportEntitiesContext.getSourceTrackedObject();
        // The criteria narrow the search to one name on one agent: the latest, non-deleted object
        // on the target agent with the source's type and the new id as its name.
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(transportEntitiesContext.getOrganizationId());
        trackedObjectSearchCriteria.setIsDeleted(false);
        trackedObjectSearchCriteria.setIsLastObjects(true);
        trackedObjectSearchCriteria.setAgentId(transportEntitiesContext.getTargetAgent().getId());
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(sourceTrackedObject.getObjectType()));
        trackedObjectSearchCriteria.setObjectNames(Collections.singletonList(newApiManagementObjectId));

        List<TrackedObject> targetTrackedObjectsResult = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);

        // More than one latest version is treated as an error and reported with the count, for
        // example "Found 2 latest versions of ...". CollectionUtils.size returns 0 for a null
        // list, so a null result falls through to Optional.empty.
        if (CollectionUtils.size(targetTrackedObjectsResult) > 1) {
            throw new ApplicationException(String.format("Unexpected error. Found %d latest versions of %s", CollectionUtils.size(targetTrackedObjectsResult), newApiManagementObjectId));
        } else if (CollectionUtils.size(targetTrackedObjectsResult) == 1) {
            TrackedObject targetTrackedObject = targetTrackedObjectsResult.get(0);

            // The blob id is chosen as in create, but from the target object: the archive id for
            // proxies and the payload id otherwise.
            BlobStoreEntry existingBlobStoreEntry = blobStoreEntryDao.getById(
                    TrackedObjectType.API_PROXY.equals(sourceTrackedObject.getObjectType()) ? targetTrackedObject.getDeserializedAdditionalData().getApiProxyArchiveId()
                            : targetTrackedObject.getPayloadId(), batchMode
            );

            ApiManagementObjectModel apiManagementObjectModel;
            // Every type other than API_PROXY becomes a KeyValueMapModel, so unlike create nothing
            // is rejected here. The model takes the stored object's name, which the search already
            // required to equal newApiManagementObjectId.
            if (TrackedObjectType.API_PROXY.equals(sourceTrackedObject.getObjectType())) {
                apiManagementObjectModel = ApiProxyModel.create(
                        targetTrackedObject.getName(),
                        existingBlobStoreEntry.getDecompressedPayload()
                );
            } else {
                apiManagementObjectModel = KeyValueMapModel.create(
                        targetTrackedObject.getName(),
                        existingBlobStoreEntry.getDecompressedPayload()
                );
            }
            return Optional.of(apiManagementObjectModel);
        } else {
            return Optional.empty();
        }

    }

    /**
     * Uses the same configuration lookup as the key value map case, but with the API proxy data
     * type, and always returns a new mutable map. Each target endpoint property name maps to the
     * value configured for the target transport item's landscape item, or to null when that item
     * has no value.
     */
    private Map<String, String> getTargetEndPointPropertiesFromTransportConfiguration(
        TrackedObject sourceTrackedObject,
        LandscapeItem sourceLandscapeItem,
        LandscapeItem targetLandscapeItem,
        TransportItem sourceTransportItem,
        TransportItem targetTransportItem
    ) {
        CurrentTransportConfiguration currentTransportConfiguration = transportConfigurationSimpleService.getStoredOrCurrentTransportConfiguration(
            sourceTrackedObject,
            sourceLandscapeItem,
            targetLandscapeItem,
            sourceTransportItem,
            TransportConfigurationDataType.API_PROXY_TRANSPORT_CONFIGURATION_DATA
        );

        ApiProxyTransportConfigurationData apiProxyTransportConfigurationData =
            (ApiProxyTransportConfigurationData) currentTransportConfiguration.getTransportConfigurationData();
        Map<String, String> targetEndPointProperties = new HashMap<>();
        for (TransportConfigurationParameterData parameterData : apiProxyTransportConfigurationData.getTargetEndPointProperties()) {
            String value = parameterData.getLandscapeItemIdToValue().get(
                targetTransportItem.getLandscapeItemId()
            );
            targetEndPointProperties.put(
                parameterData.getTransportConfigurationParameterMetadata().getParameterName(),
                value
            );
        }
        return targetEndPointProperties;
    }

    /**
     * Spring injects the blob and tracked object DAOs, the shared Jackson ObjectMapper and the
     * configuration service here, and each final field is assigned once.
     */
    public ApiManagementObjectModelFactory(final BlobStoreEntryDao blobStoreEntryDao,
                                           final TrackedObjectDao trackedObjectDao,
                                           final ObjectMapper jsonObjectMapper,
                                           final TransportConfigurationSimpleService transportConfigurationSimpleService) {
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.trackedObjectDao = trackedObjectDao;
        this.jsonObjectMapper = jsonObjectMapper;
        this.transportConfigurationSimpleService = transportConfigurationSimpleService;
    }
}
