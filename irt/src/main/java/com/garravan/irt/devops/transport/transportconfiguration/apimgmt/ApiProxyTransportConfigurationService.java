/*
 * Produces transport configurations for API proxy tracked objects, where the configurable
 * parameters are the properties in the proxy's target endpoint file.
 * getCurrentTransportConfiguration loads the landscape and the latest version of the proxy, then
 * reads the parameters from the proxy's stored archive. It passes them, with the metadata creator
 * from getParameterMetadataCreator, to the inherited buildCurrentTransportConfiguration. The other
 * overrides supply the proxy-specific steps to the base class. In every step the first landscape
 * item is the source system and each later item is a target. Per-item values merge the source's
 * current values with those saved in an existing configuration, and
 * ApiProxyTransportConfigurationValidator then checks the result.
 */
package com.garravan.irt.devops.transport.transportconfiguration.apimgmt;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.commons.Utils;
import com.garravan.integration.apimgmt.client.ApiProxyObjectClient;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.facade.TrackedObjectsServiceFacade;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.ApiProxyModel;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.transport.ApiProxyTransportConfigurationData;
import com.garravan.irt.common.model.transport.ApiProxyTransportConfigurationParameterMetadata;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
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
 * Registered as a Spring service; relatedObjectTypes limits it to TrackedObjectType.API_PROXY.
 */
@Service
public class ApiProxyTransportConfigurationService extends CommonTransportConfigurationService {

    private static final Logger log = LoggerFactory.getLogger(ApiProxyTransportConfigurationService.class);

    /**
     * Downloads an API proxy archive directly from an agent's system, for when parameters must be
     * read from the system rather than from the stored archive.
     */
    private final ApiProxyObjectClient apiProxyObjectClient;

    private final ApiProxyTransportConfigurationValidator apiProxyTransportConfigurationValidator;
    /**
     * Also passed to the base constructor; kept here to load the source tracked object by id and
     * organization.
     */
    private final TrackedObjectsServiceFacade trackedObjectsServiceFacade;
    /**
     * Builds the request context for an agent before each download through apiProxyObjectClient.
     */
    private final RequestContextCreationService requestContextCreationService;

    /**
     * The trim flag defaults to true when the property is not set; the report URL property has no
     * default and must be present.
     */
    public ApiProxyTransportConfigurationService(TrackedObjectDao trackedObjectDao,
                                                 BlobStoreEntryDao blobStoreEntryDao,
                                                 TransportConfigurationDao transportConfigurationDao,
                                                 TrackedObjectNameMappingDao trackedObjectNameMappingDao,
                                                 AgentDao agentDao,
                                                 LandscapeSearchService landscapeSearchService,
                                                 @Qualifier("jsonObjectMapper") ObjectMapper jsonObjectMapper,
                                                 @Value("${report.url}") String serverUrl,
                                                 @Value("${irt.devops.trim-parameters-in-transport-configuration:true}") boolean trimParametersInTransportConfiguration,
                                                 ApiProxyObjectClient apiProxyObjectClient,
                                                 ApiProxyTransportConfigurationValidator apiProxyTransportConfigurationValidator,
                                                 @Qualifier("trackedObjectsService") TrackedObjectsServiceFacade trackedObjectsServiceFacade,
                                                 RequestContextCreationService requestContextCreationService) {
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
        this.apiProxyObjectClient = apiProxyObjectClient;
        this.apiProxyTransportConfigurationValidator = apiProxyTransportConfigurationValidator;
        this.trackedObjectsServiceFacade = trackedObjectsServiceFacade;
        this.requestContextCreationService = requestContextCreationService;
    }

    @Override
    public List<TrackedObjectType> relatedObjectTypes() {
        return Collections.singletonList(TrackedObjectType.API_PROXY);
    }

    @Override
    public CurrentTransportConfiguration getCurrentTransportConfiguration(String landscapeId,
                                                                          String trackedObjectId,
                                                                          List<String> landscapeItemIdsProjection,
                                                                          String organizationId,
                                                                          boolean batchMode) {
        log.debug(
            "#getCurrentTransportConfiguration(String landscapeId, String trackedObjectId, List<String> landscapeItemIdsProjection, " +
                "String organizationId, boolean batchMode): {}, {}, {}, {}, {}",
            landscapeId, trackedObjectId, landscapeItemIdsProjection, organizationId, batchMode
        );
        Landscape landscape = landscapeSearchService.getLandscapeByIdAndOrganizationId(landscapeId, organizationId, batchMode);
        TrackedObject sourceTrackedObject = trackedObjectsServiceFacade.getObjectByIdAndOrganizationId(
            trackedObjectId,
            organizationId,
            batchMode
        );

        // Only the latest version of a proxy may be configured: a non-null next-version id makes
        // Assert.isNull throw IllegalArgumentException before any archive is read.
        Assert.isNull(sourceTrackedObject.getNextVersionId(), "It is not possible to build Transport Configuration for not the latest version");

        Function<TransportConfigurationParameterMetadataCreatorInputData, TransportConfigurationParameterMetadata> transportConfigurationParameterMetadataCreator
            = getParameterMetadataCreator(sourceTrackedObject);

        // getObjectWhichContainsParameters runs first as an argument, so the archive is read from
        // the blob store and parsed before the base class builds the configuration; a missing
        // target endpoint file yields an empty map and so no parameters.
        CurrentTransportConfiguration currentTransportConfiguration = buildCurrentTransportConfiguration(
            landscape,
            sourceTrackedObject,
            getObjectWhichContainsParameters(sourceTrackedObject, batchMode),
            landscapeItemIdsProjection,
            transportConfigurationParameterMetadataCreator,
            batchMode
        );

        // Applied only after the configuration is fully built, so it works on the merged per-item
        // values.
        applyReplacementStrategy(landscape, currentTransportConfiguration);

        return currentTransportConfiguration;
    }

    @Override
    public Function<TransportConfigurationParameterMetadataCreatorInputData, TransportConfigurationParameterMetadata>
    getParameterMetadataCreator(TrackedObject sourceObject) {
        // The source object is ignored: the metadata is built from the parameter name alone, so
        // parameters of different proxies differ only by name.
        return transportConfigurationParameterMetadataCreatorInputData -> new ApiProxyTransportConfigurationParameterMetadata(
            transportConfigurationParameterMetadataCreatorInputData.getParameterName()
        );
    }

    @Override
    public String determineTargetTrackedObjectName(String sourceSystemId,
                                                   String targetSystemId,
                                                   String sourceTrackedObjectName,
                                                   TrackedObjectType objectType,
                                                   String organizationId,
                                                   boolean batchMode) {
        // Returns the source name unchanged; the system ids, type, organization and batch flag
        // play no part.
        return sourceTrackedObjectName;
    }

    @Override
    public List<TransportConfigurationParameterMetadataAndValue> fetchActualTransportConfigurationParameters(Object objectWhichContainsParameters,
                                                                                                             Function<TransportConfigurationParameterMetadataCreatorInputData, TransportConfigurationParameterMetadata> transportConfigurationParameterMetadataCreator) {
        List<TransportConfigurationParameterMetadataAndValue> transportConfigurationParameters = new ArrayList<>();

        // A null parameter object yields an empty list rather than an error.
        if (objectWhichContainsParameters == null) {
            return transportConfigurationParameters;
        }

        // The parameter object must be a Map of target endpoint properties, such as the one from
        // getObjectWhichContainsParameters or its agent-system counterpart; anything that is not a
        // Map fails with ClassCastException.
        Map<String, String> targetEndPointProperties = (Map<String, String>) objectWhichContainsParameters;
        for (Map.Entry<String, String> targetEndPointProperty : targetEndPointProperties.entrySet()) {
            // The creator must return ApiProxyTransportConfigurationParameterMetadata, as the one
            // from getParameterMetadataCreator does, or the cast fails. Each property becomes one
            // entry in the map's iteration order; for example a property targetEndpoint.url with
            // value a yields metadata named targetEndpoint.url paired with a.
            ApiProxyTransportConfigurationParameterMetadata apiProxyTransportConfigurationParameterMetadata =
                (ApiProxyTransportConfigurationParameterMetadata) transportConfigurationParameterMetadataCreator
                    .apply(TransportConfigurationParameterMetadataCreatorInputData.createForApiProxy(targetEndPointProperty.getKey()));
            TransportConfigurationParameterMetadataAndValue transportConfigurationParameterMetadataAndValue =
                new TransportConfigurationParameterMetadataAndValue(
                    apiProxyTransportConfigurationParameterMetadata,
                    targetEndPointProperty.getValue()
                );
            transportConfigurationParameters.add(transportConfigurationParameterMetadataAndValue);
        }

        return transportConfigurationParameters;
    }

    @Override
    public Map<String, String> getObjectWhichContainsParameters(TrackedObject apiProxy, boolean batchMode) {
        // The archive id comes from the proxy's deserialized additional data, and the lookup is
        // done in the proxy's own organization.
        BlobStoreEntry apiProxyArchive = blobStoreEntryDao.getByIdAndOrganizationId(
            apiProxy.getDeserializedAdditionalData().getApiProxyArchiveId(),
            apiProxy.getOrganizationId(),
            batchMode
        );

        // The decompressed archive payload is wrapped with the proxy name so the target endpoint
        // file can be taken out of it.
        ApiProxyModel apiProxyModel = ApiProxyModel.create(
            apiProxy.getName(),
            apiProxyArchive.getDecompressedPayload()
        );
        byte[] targetEndPointFile = apiProxyModel.getTargetEndPointFile();
        // A proxy without a target endpoint file has no configurable parameters, so an empty map
        // is returned instead of parsing.
        if (targetEndPointFile == null) {
            return new HashMap<>();
        }
        return ApiManagementTransportUtils.parseTargetEndPointProperties(targetEndPointFile);
    }

    /**
     * Same parsing as getObjectWhichContainsParameters, but the archive is downloaded from the
     * agent's system by object name, with a request context created for that agent, instead of
     * being read from the blob store.
     */
    @Override
    public Map<String, String> getObjectWhichContainsParametersFromAgentSystem(String objectName, Agent agent, boolean batchMode) {
        ApiProxyModel apiProxyModel = ApiProxyModel.create(
            objectName,
            apiProxyObjectClient.downloadApiProxy(requestContextCreationService.createRequestContext(agent), objectName)
        );
        byte[] targetEndPointFile = apiProxyModel.getTargetEndPointFile();
        if (targetEndPointFile == null) {
            return new HashMap<>();
        }
        return ApiManagementTransportUtils.parseTargetEndPointProperties(targetEndPointFile);
    }

    @Override
    protected Object getObjectUsedToBuildObjectNamesMappingBetweenSystems(Landscape landscape,
                                                                          List<TransportConfigurationParameterMetadataAndValue> sourceLandscapeItemParameters,
                                                                          TransportConfigurationData existingTransportConfigurationData,
                                                                          List<String> landscapeItemIdsProjection,
                                                                          TrackedObject sourceTrackedObject,
                                                                          List<TransportConfigurationValidationError> transportConfigurationValidationErrors,
                                                                          boolean batchMode) {
        // The source tracked object itself is the naming input, which
        // buildLandscapeItemToTransportConfigurationObjectMetadataMap casts back; the parameters,
        // existing data, projection and error list are not used.
        return sourceTrackedObject;
    }

    @Override
    protected Map<String, TransportConfigurationObjectMetadata> buildLandscapeItemToTransportConfigurationObjectMetadataMap(Landscape landscape,
                                                                                                                            Object objectUsedToBuildObjectNamesMappingBetweenSystems,
                                                                                                                            boolean batchMode) {
        // The cast holds because getObjectUsedToBuildObjectNamesMappingBetweenSystems returns the
        // source TrackedObject.
        TrackedObject trackedObject = (TrackedObject) objectUsedToBuildObjectNamesMappingBetweenSystems;
        String trackedObjectName = trackedObject.getName();
        // LinkedHashMap keeps landscape order, so the source entry comes first and the targets
        // follow as listed.
        Map<String, TransportConfigurationObjectMetadata> landscapeItemToTransportConfigurationObjectMetadataMap = new LinkedHashMap<>();

        // Put source LandscapeItem info
        LandscapeItem sourceLandscapeItem = landscape.getLandscapeItems().get(0);
        // The landscape must have at least one item or get(0) throws; the source entry keeps the
        // tracked object's own name and group id and is marked as existing without any lookup.
        landscapeItemToTransportConfigurationObjectMetadataMap.put(
            sourceLandscapeItem.getId(),
            new TransportConfigurationObjectMetadata(
                trackedObjectName,
                trackedObject.getGroupId(),
                true
            )
        );

        // Put target LandscapeItems info
        for (LandscapeItem targetLandscapeItem : landscape.getLandscapeItems().subList(1, landscape.getLandscapeItems().size())) {
            // subList(1, size) skips the source, so a one-item landscape produces only the source
            // entry; with three items there are two target entries and two searches. The target
            // name is derived from the source name, the target item, the object type, the
            // landscape, and the proxy's versioned flag and version.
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

            // Looks for a matching object on the target agent: only the last version, only not
            // deleted, within the landscape's organization.
            TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(landscape.getOrganizationId());
            trackedObjectSearchCriteria.setAgentId(targetLandscapeItem.getAgentId());
            trackedObjectSearchCriteria.setObjectNames(Collections.singletonList(targetObjectName));
            trackedObjectSearchCriteria.setIsLastObjects(true);
            trackedObjectSearchCriteria.setIsDeleted(false);
            List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);

            // When found, the target is flagged as existing and linked to the first hit's group
            // id; otherwise only the name is set.
            if (CollectionUtils.isNotEmpty(trackedObjects)) {
                transportConfigurationObjectMetadata.setExists(true);
                transportConfigurationObjectMetadata.setTrackedObjectGroupId(trackedObjects.get(0).getGroupId());
            }

            landscapeItemToTransportConfigurationObjectMetadataMap.put(targetLandscapeItem.getId(), transportConfigurationObjectMetadata);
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
        // The first landscape item is the source here too, matching
        // buildLandscapeItemToTransportConfigurationObjectMetadataMap.
        LandscapeItem sourceLandscapeItem = landscape.getLandscapeItems().get(0);

        ApiProxyTransportConfigurationData response = new ApiProxyTransportConfigurationData();
        response.setTargetEndPointProperties(new ArrayList<>());
        // Stays null when there is no saved configuration, so every parameter takes its metadata
        // from the source below.
        Map<String, TransportConfigurationParameterData> parameterNameToParameterDataMap = null;

        if (existingTransportConfigurationData != null) {
            // A saved configuration keeps its transport-denied flag, and its parameters are
            // indexed by name to match them to the current source parameters; it must be
            // ApiProxyTransportConfigurationData or the cast throws.
            response.setTransportDenied(existingTransportConfigurationData.isTransportDenied());
            parameterNameToParameterDataMap = Utils.buildIdToObjectMap(
                ((ApiProxyTransportConfigurationData) existingTransportConfigurationData).getTargetEndPointProperties(),
                transportConfigurationParameterData -> transportConfigurationParameterData
                    .getTransportConfigurationParameterMetadata()
                    .getParameterName()
            );
        }

        // Only parameters present on the source now are emitted, so a saved parameter whose name
        // no longer appears in the archive is dropped.
        for (TransportConfigurationParameterMetadataAndValue sourceLandscapeItemParameter : sourceLandscapeItemParameters) {
            TransportConfigurationParameterData transportConfigurationParameterData = new TransportConfigurationParameterData();
            Map<String, String> landscapeItemIdToValue = new LinkedHashMap<>();

            TransportConfigurationParameterData existingTransportConfigurationParameterData = null;

            ApiProxyTransportConfigurationParameterMetadata apiProxyTransportConfigurationParameterMetadata;
            // For a parameter already saved, its stored metadata is reused, keeping settings such
            // as the inherit-from-source flag; a new parameter takes the metadata from the source.
            if (parameterNameToParameterDataMap != null
                && parameterNameToParameterDataMap.containsKey(sourceLandscapeItemParameter.getTransportConfigurationParameterMetadata()
                .getParameterName())) {
                existingTransportConfigurationParameterData = parameterNameToParameterDataMap.get(
                    sourceLandscapeItemParameter
                        .getTransportConfigurationParameterMetadata()
                        .getParameterName()
                );
                apiProxyTransportConfigurationParameterMetadata =
                    (ApiProxyTransportConfigurationParameterMetadata) existingTransportConfigurationParameterData
                        .getTransportConfigurationParameterMetadata();
            } else {
                apiProxyTransportConfigurationParameterMetadata =
                    (ApiProxyTransportConfigurationParameterMetadata) sourceLandscapeItemParameter.getTransportConfigurationParameterMetadata();
            }

            // Every landscape item, the source included, gets an entry, in landscape order.
            for (LandscapeItem landscapeItem : landscape.getLandscapeItems()) {
                String landscapeItemId = landscapeItem.getId();
                String value = null;

                // The source item, or any item when the metadata inherits from source, takes the
                // current source value; other items keep their saved value if non-null, else null.
                // Example with items S, T1, T2, source value a, saved T1 value b and no
                // inheritance: S=a, T1=b, T2=null; with inheritance all three become a.
                if (landscapeItemId.equals(sourceLandscapeItem.getId())
                    || apiProxyTransportConfigurationParameterMetadata.isInheritFromSource()) {
                    value = sourceLandscapeItemParameter.getValue();
                } else {
                    if (existingTransportConfigurationParameterData != null
                        && existingTransportConfigurationParameterData.getLandscapeItemIdToValue().get(landscapeItemId) != null) {
                        value = existingTransportConfigurationParameterData.getLandscapeItemIdToValue().get(landscapeItemId);
                    } else {
                        value = null;
                    }
                }
                landscapeItemIdToValue.put(
                    landscapeItemId,
                    value
                );
            }

            transportConfigurationParameterData.setLandscapeItemIdToValue(landscapeItemIdToValue);
            transportConfigurationParameterData.setTransportConfigurationParameterMetadata(
                apiProxyTransportConfigurationParameterMetadata
            );
            response.getTargetEndPointProperties().add(transportConfigurationParameterData);
        }
        // Validation errors are appended to the caller's list rather than thrown, so the data is
        // returned even when a target lacks required endpoint values.
        transportConfigurationValidationErrors.addAll(apiProxyTransportConfigurationValidator.validate(
            response,
            landscape,
            sourceTrackedObject
        ));
        return response;
    }

    @Override
    protected void enrichTransportConfigurationParameterEntryKeyWithLandscapeItemSystemDescription(TransportConfigurationData transportConfigurationData,
                                                                                                   Landscape landscape) {
        // Maps each landscape item id to its item so the inherited enrichment can find the item
        // behind each id used as a value key.
        Map<String, LandscapeItem> idToLandscapeItemMap = Utils.buildMapFromList(
            landscape.getLandscapeItems(),
            AbstractEntity::getId,
            LandscapeItem::getSelf
        );

        ApiProxyTransportConfigurationData apiProxyTransportConfigurationData = (ApiProxyTransportConfigurationData) transportConfigurationData;
        // Only the target endpoint properties list is passed on for enrichment.
        enrichTransportConfigurationParameterDataList(
            idToLandscapeItemMap,
            apiProxyTransportConfigurationData.getTargetEndPointProperties()
        );
    }

    @Override
    protected void encryptSecretParametersIfTransportConfigurationWasFound(TransportConfigurationData transportConfigurationData,
                                                                           LandscapeItem sourceLandscapeItem,
                                                                           TransportConfiguration foundTransportConfiguration) {

    }

    @Override
    protected void encryptSecretParametersIfTransportConfigurationWasNotFound(TransportConfigurationData transportConfigurationData,
                                                                              LandscapeItem sourceLandscapeItem) {

    }

    @Override
    protected List<TransportConfigurationParameterData> getParamsForReplacementStrategy(TransportConfigurationData transportConfigurationData) {
        // Hands the target endpoint properties to the inherited replacement strategy; data of any
        // other type fails the cast.
        return ((ApiProxyTransportConfigurationData) transportConfigurationData).getTargetEndPointProperties();
    }

    @Override
    protected void validateTransportConfigurationData(Landscape landscape,
                                                      TrackedObject trackedObject,
                                                      TransportConfigurationData transportConfigurationData) {
        // Do nothing
    }

}
