/*
 * Builds the current transport configuration for a CPI integration flow across the systems of a
 * landscape, supplying flow-specific steps to the shared transport configuration service it
 * extends. getCurrentTransportConfiguration loads the landscape and the source tracked object,
 * then calls the inherited buildCurrentTransportConfiguration with the flow's external
 * configuration parameters and a metadata creator. It then checks security content references for
 * each selected system and applies the replacement strategy last. The per-system values live in
 * the externalConfigurationParameters list of CpiIflowTransportConfigurationData, which several
 * methods cast to and read, so any data passed in must be of that type.
 */
package com.garravan.irt.devops.transport.transportconfiguration.cpi;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.commons.Utils;
import com.garravan.integration.cpi.client.IntegrationContentClient;
import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfiguration;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.facade.IFlowConfigurationRetrieverFacade;
import com.garravan.irt.common.facade.TrackedObjectsServiceFacade;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.SecurityContentReference;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.SecurityContentReferenceType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.transport.CpiIflowTransportConfigurationData;
import com.garravan.irt.common.model.transport.CpiIflowTransportConfigurationParameterMetadata;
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
import com.garravan.irt.devops.transport.cpi.CpiSecurityContentReferenceService;
import com.garravan.irt.devops.transport.dto.CurrentTransportConfiguration;
import com.garravan.irt.devops.transport.dto.SecurityContentReferenceStorage;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Spring service bean that handles only CPI_IFLOW tracked objects, as relatedObjectTypes reports.
 */
@Service
public class CpiIFlowTransportConfigurationService extends CommonTransportConfigurationService {

    private static final Logger log = LoggerFactory.getLogger(CpiIFlowTransportConfigurationService.class);

    /**
     * Reads external configurations directly from an agent's system, keyed by the flow name.
     */
    private final IntegrationContentClient integrationContentClient;
    /**
     * Reads the stored external configurations of the tracked object that holds a flow's
     * configuration.
     */
    private final IFlowConfigurationRetrieverFacade iFlowConfigurationRetrieverFacade;
    /**
     * Loads reference storages per agent, lists a flow's security content references and checks
     * which references a storage lacks.
     */
    private final CpiSecurityContentReferenceService cpiSecurityContentReferenceService;
    /**
     * The same facade is also handed to the superclass; here it loads the source object and finds
     * its configuration tracked object.
     */
    private final TrackedObjectsServiceFacade trackedObjectsServiceFacade;
    /**
     * Builds the per-agent request context that integrationContentClient needs for live reads.
     */
    private final RequestContextCreationService requestContextCreationService;

    /**
     * Spring supplies the beans, choosing the "jsonObjectMapper" and "trackedObjectsService" beans
     * by qualifier. The trim setting defaults to true when the property is absent.
     */
    public CpiIFlowTransportConfigurationService(
        TrackedObjectDao trackedObjectDao,
        BlobStoreEntryDao blobStoreEntryDao,
        TransportConfigurationDao transportConfigurationDao,
        TrackedObjectNameMappingDao trackedObjectNameMappingDao,
        AgentDao agentDao,
        LandscapeSearchService landscapeSearchService,
        @Qualifier("jsonObjectMapper") ObjectMapper jsonObjectMapper,
        @Value("${report.url}") String serverUrl,
        @Value("${irt.devops.trim-parameters-in-transport-configuration:true}") boolean trimParametersInTransportConfiguration,
        IntegrationContentClient integrationContentClient,
        IFlowConfigurationRetrieverFacade iFlowConfigurationRetrieverFacade,
        CpiSecurityContentReferenceService cpiSecurityContentReferenceService,
        @Qualifier("trackedObjectsService") TrackedObjectsServiceFacade trackedObjectsServiceFacade,
        RequestContextCreationService requestContextCreationService
    ) {
        // The shared DAOs, mapper, server URL and trim flag go to the superclass; only the
        // flow-specific collaborators are kept in this class's fields.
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
        this.integrationContentClient = integrationContentClient;
        this.iFlowConfigurationRetrieverFacade = iFlowConfigurationRetrieverFacade;
        this.cpiSecurityContentReferenceService = cpiSecurityContentReferenceService;
        this.trackedObjectsServiceFacade = trackedObjectsServiceFacade;
        this.requestContextCreationService = requestContextCreationService;
    }

    /**
     * The returned list is immutable and holds exactly one type.
     */
    @Override
    public List<TrackedObjectType> relatedObjectTypes() {
        return Collections.singletonList(TrackedObjectType.CPI_IFLOW);
    }

    /**
     * Steps run in a fixed order: build the data, then enrich security references, then apply
     * replacement. Enrichment reads each system's parameter value as a reference name, so it sees
     * the values as they are before the replacement strategy runs.
     */
    @Override
    public CurrentTransportConfiguration getCurrentTransportConfiguration(
        String landscapeId,
        String trackedObjectId,
        List<String> landscapeItemIdsProjection,
        String organizationId,
        boolean batchMode
    ) {
        log.debug("#getCurrentTransportConfiguration(String landscapeId, String trackedObjectId, List<String> landscapeItemIdsProjection, String organizationId, boolean batchMode): {}, {}, {}, {}, {}", landscapeId, trackedObjectId, landscapeItemIdsProjection, organizationId, batchMode);
        Landscape landscape = landscapeSearchService.getLandscapeByIdAndOrganizationId(landscapeId, organizationId, batchMode);
        TrackedObject sourceTrackedObject = trackedObjectsServiceFacade.getObjectByIdAndOrganizationId(trackedObjectId, organizationId, batchMode);
        // The creator built here ignores the source object and keys metadata only by parameter
        // name.
        Function<TransportConfigurationParameterMetadataCreatorInputData, TransportConfigurationParameterMetadata> transportConfigurationParameterMetadataCreator = getParameterMetadataCreator(sourceTrackedObject);
        CurrentTransportConfiguration currentTransportConfiguration = buildCurrentTransportConfiguration(
            landscape,
            sourceTrackedObject,
            getObjectWhichContainsParameters(sourceTrackedObject, batchMode),
            landscapeItemIdsProjection,
            transportConfigurationParameterMetadataCreator,
            batchMode
        );
        // Must follow the build, because it casts the built transport configuration data to
        // CpiIflowTransportConfigurationData and walks its external configuration parameters.
        enrichTransportConfigurationSecurityContentReferencesInfo(currentTransportConfiguration, landscape, sourceTrackedObject, landscapeItemIdsProjection, batchMode);
        applyReplacementStrategy(landscape, currentTransportConfiguration);
        return currentTransportConfiguration;
    }

    /**
     * Data type is not set here; fetchActualTransportConfigurationParameters fills it in after the
     * creator runs.
     */
    @Override
    public Function<TransportConfigurationParameterMetadataCreatorInputData, TransportConfigurationParameterMetadata> getParameterMetadataCreator(TrackedObject sourceObject) {
        return inputData -> new CpiIflowTransportConfigurationParameterMetadata(inputData.getParameterName());
    }

    /**
     * Returns the source name unchanged whatever the systems, type or organization.
     * buildLandscapeItemToTransportConfigurationObjectMetadataMap computes its own target names
     * through CpiTransportConfigurationUtils.
     */
    @Override
    public String determineTargetTrackedObjectName(
        String sourceSystemId,
        String targetSystemId,
        String sourceTrackedObjectName,
        TrackedObjectType objectType,
        String organizationId,
        boolean batchMode
    ) {
        return sourceTrackedObjectName;
    }

    /**
     * Turns each external configuration into one metadata-and-value pair, keeping list order. A
     * configuration with key "Timeout", data type "xsd:integer" and value "30" becomes metadata
     * named Timeout with that data type and value "30". A null input yields an empty list.
     */
    @Override
    public List<TransportConfigurationParameterMetadataAndValue> fetchActualTransportConfigurationParameters(
        Object objectWhichContainsParameters,
        Function<TransportConfigurationParameterMetadataCreatorInputData, TransportConfigurationParameterMetadata> transportConfigurationParameterMetadataCreator
    ) {
        List<TransportConfigurationParameterMetadataAndValue> transportConfigurationParameters = new ArrayList<>();
        if (objectWhichContainsParameters == null) {
            return transportConfigurationParameters;
        }
        // Unchecked cast: the input must be the list returned by getObjectWhichContainsParameters
        // or getObjectWhichContainsParametersFromAgentSystem. Another element type fails with
        // ClassCastException during iteration.
        List<CpiExternalConfiguration> cpiExternalConfigurations = (List<CpiExternalConfiguration>) objectWhichContainsParameters;
        for (CpiExternalConfiguration cpiExternalConfiguration : cpiExternalConfigurations) {
            // The cast requires the creator to return
            // CpiIflowTransportConfigurationParameterMetadata, as the one from
            // getParameterMetadataCreator does.
            CpiIflowTransportConfigurationParameterMetadata cpiIflowTransportConfigurationParameterMetadata =
                (CpiIflowTransportConfigurationParameterMetadata) transportConfigurationParameterMetadataCreator.apply(
                    TransportConfigurationParameterMetadataCreatorInputData.createForCpiIFlow(cpiExternalConfiguration.getParameterKey())
                );
            cpiIflowTransportConfigurationParameterMetadata.setDataType(cpiExternalConfiguration.getDataType());
            TransportConfigurationParameterMetadataAndValue transportConfigurationParameterMetadataAndValue = new TransportConfigurationParameterMetadataAndValue(cpiIflowTransportConfigurationParameterMetadata, cpiExternalConfiguration.getParameterValue());
            transportConfigurationParameters.add(transportConfigurationParameterMetadataAndValue);
        }
        return transportConfigurationParameters;
    }

    /**
     * Two lookups: first the tracked object that holds the flow's configuration, then that
     * object's stored external configurations.
     */
    @Override
    public List<CpiExternalConfiguration> getObjectWhichContainsParameters(TrackedObject trackedObject, boolean batchMode) {
        TrackedObject iFlowConfigurationTrackedObject = trackedObjectsServiceFacade.getIFlowConfigurationTrackedObject(trackedObject, batchMode);
        return iFlowConfigurationRetrieverFacade.getCpiExternalConfigurationsByTrackedObject(iFlowConfigurationTrackedObject, batchMode);
    }

    /**
     * Reads live from the agent's system by flow name instead of from stored tracked objects;
     * batchMode is not used here.
     */
    @Override
    public List<CpiExternalConfiguration> getObjectWhichContainsParametersFromAgentSystem(String objectName, Agent agent, boolean batchMode) {
        return integrationContentClient.getCpiExternalConfigurations(
            requestContextCreationService.createRequestContext(agent),
            objectName
        );
    }

    /**
     * The source tracked object itself serves as the basis for name mapping; every other argument
     * is ignored.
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
        return sourceTrackedObject;
    }

    /**
     * Maps landscape item id to object metadata in landscape order, which the LinkedHashMap keeps.
     * The first item is always the source and each later item is a target. An empty item list
     * makes get(0) throw. A single-item landscape gives a map holding only the source entry.
     */
    @Override
    protected Map<String, TransportConfigurationObjectMetadata> buildLandscapeItemToTransportConfigurationObjectMetadataMap(
        Landscape landscape,
        Object objectUsedToBuildObjectNamesMappingBetweenSystems,
        boolean batchMode
    ) {
        // This cast holds because getObjectUsedToBuildObjectNamesMappingBetweenSystems returns the
        // source TrackedObject.
        TrackedObject trackedObject = (TrackedObject) objectUsedToBuildObjectNamesMappingBetweenSystems;
        String trackedObjectName = trackedObject.getName();
        Map<String, TransportConfigurationObjectMetadata> landscapeItemToTransportConfigurationObjectMetadataMap = new LinkedHashMap<>();
        // The source entry is marked as existing and carries the source object's own name and
        // group id.
        LandscapeItem sourceLandscapeItem = landscape.getLandscapeItems().get(0);
        landscapeItemToTransportConfigurationObjectMetadataMap.put(
            sourceLandscapeItem.getId(),
            new TransportConfigurationObjectMetadata(trackedObjectName, trackedObject.getGroupId(), true)
        );
        // Each target gets a technical name from CpiTransportConfigurationUtils. It is then looked
        // up on the target's agent within the landscape's organization to see whether it already
        // exists there.
        for (LandscapeItem targetLandscapeItem : landscape.getLandscapeItems().subList(1, landscape.getLandscapeItems().size())) {
            String targetObjectName = CpiTransportConfigurationUtils.createNewTechnicalName(
                trackedObjectName,
                targetLandscapeItem,
                trackedObject.getObjectType(),
                landscape
            );
            // When no match is found, only the name is set on this metadata.
            TransportConfigurationObjectMetadata transportConfigurationObjectMetadata = new TransportConfigurationObjectMetadata();
            transportConfigurationObjectMetadata.setObjectName(targetObjectName);

            TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(landscape.getOrganizationId());
            trackedObjectSearchCriteria.setAgentId(targetLandscapeItem.getAgentId());
            trackedObjectSearchCriteria.setObjectNames(Collections.singletonList(targetObjectName));
            // Only the latest, non-deleted version of the named object counts as existing.
            trackedObjectSearchCriteria.setIsLastObjects(true);
            trackedObjectSearchCriteria.setIsDeleted(false);
            List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
            // When several objects match, the group id comes from the first result.
            if (CollectionUtils.isNotEmpty(trackedObjects)) {
                transportConfigurationObjectMetadata.setExists(true);
                transportConfigurationObjectMetadata.setTrackedObjectGroupId(trackedObjects.get(0).getGroupId());
            }
            landscapeItemToTransportConfigurationObjectMetadataMap.put(targetLandscapeItem.getId(), transportConfigurationObjectMetadata);
        }
        return landscapeItemToTransportConfigurationObjectMetadataMap;
    }

    /**
     * Creates fresh flow data, keeps the transportDenied and usedForParticularVersion flags from
     * any existing data and fills the parameters through the inherited initializer.
     */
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
        CpiIflowTransportConfigurationData response = new CpiIflowTransportConfigurationData();
        // Null existing data leaves both flags at the new object's defaults. Non-null data must be
        // CpiIflowTransportConfigurationData, or the cast below throws.
        if (existingTransportConfigurationData != null) {
            response.setTransportDenied(existingTransportConfigurationData.isTransportDenied());
            response.setUsedForParticularVersion(((CpiIflowTransportConfigurationData) existingTransportConfigurationData).isUsedForParticularVersion());
        }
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
        response.setExternalConfigurationParameters(transportConfigurationParameters);
        return response;
    }

    /**
     * Indexes landscape items by id so the inherited enrichment can resolve each parameter entry's
     * landscape item.
     */
    @Override
    protected void enrichTransportConfigurationParameterEntryKeyWithLandscapeItemSystemDescription(
        TransportConfigurationData transportConfigurationData,
        Landscape landscape
    ) {
        Map<String, LandscapeItem> idToLandscapeItemMap = Utils.buildMapFromList(landscape.getLandscapeItems(), AbstractEntity::getId, LandscapeItem::getSelf);
        CpiIflowTransportConfigurationData cpiIflowTransportConfigurationData = (CpiIflowTransportConfigurationData) transportConfigurationData;
        enrichTransportConfigurationParameterDataList(idToLandscapeItemMap, cpiIflowTransportConfigurationData.getExternalConfigurationParameters());
    }

    @Override
    protected void encryptSecretParametersIfTransportConfigurationWasFound(
        TransportConfigurationData transportConfigurationData,
        LandscapeItem sourceLandscapeItem,
        TransportConfiguration foundTransportConfiguration
    ) {
    }

    @Override
    protected void encryptSecretParametersIfTransportConfigurationWasNotFound(
        TransportConfigurationData transportConfigurationData,
        LandscapeItem sourceLandscapeItem
    ) {
    }

    /**
     * Runs in three passes. First it loads a reference storage for each selected system. Next it
     * splits the flow's references into externalized {{name}} ones and simple ones. Finally it
     * sets each parameter's reference type and checks every system's value against that system's
     * storage, collecting the names each storage lacks.
     */
    @SuppressWarnings("Duplicates")
    public void enrichTransportConfigurationSecurityContentReferencesInfo(
        CurrentTransportConfiguration currentTransportConfiguration,
        Landscape landscape,
        TrackedObject sourceTrackedObject,
        List<String> landscapeItemIdsProjection,
        boolean batchMode
    ) {
        // Every selected item gets an empty not-found list, even when its storage lookup fails.
        // The later get in the check loop therefore never returns null.
        Map<String, List<SecurityContentReference>> landscapeItemIdToNotFoundSecurityContentReferencesMap = new HashMap<>();
        Map<String, SecurityContentReferenceStorage> landscapeItemIdToSecurityContentReferenceStorageMap = new HashMap<>();
        List<LandscapeItem> landscapeItems = landscape.getLandscapeItems();
        for (LandscapeItem landscapeItem : landscapeItems) {
            // A null or empty projection selects every landscape item; the same rule is repeated
            // in the check loop so both passes see the same items.
            if (CollectionUtils.isNotEmpty(landscapeItemIdsProjection)) {
                if (!landscapeItemIdsProjection.contains(landscapeItem.getId())) {
                    continue;
                }
            }
            landscapeItemIdToNotFoundSecurityContentReferencesMap.put(landscapeItem.getId(), new ArrayList<>());
            // A failing storage lookup is logged and swallowed. That item then has no storage, is
            // skipped during checks and keeps an empty not-found list.
            try {
                SecurityContentReferenceStorage securityContentReferenceStorage = cpiSecurityContentReferenceService.getSecurityContentReferenceStorage(landscapeItem.getAgentId(), batchMode);
                landscapeItemIdToSecurityContentReferenceStorageMap.put(
                    landscapeItem.getId(),
                    securityContentReferenceStorage
                );
            } catch (Exception ex) {
                log.error("Cannot get getSecurityContentReferenceStorage: ", ex);
            }

        }
        currentTransportConfiguration.setLandscapeItemIdToSecurityContentReferenceStorageMap(landscapeItemIdToSecurityContentReferenceStorageMap);

        List<SecurityContentReference> securityContentReferences = cpiSecurityContentReferenceService.getSecurityContentReferences(sourceTrackedObject, batchMode);
        Map<String, SecurityContentReference> externalizedSecurityContentReferenceMap = new HashMap<>();
        List<SecurityContentReference> simpleSecurityContentReferences = new ArrayList<>();
        // Matches names that start with {{ and end with }} with at least one character between
        // them. "{{Cred}}" is externalized under key "Cred", while "Cred" and "{{}}" go to the
        // simple list.
        Pattern pattern = Pattern.compile("\\{\\{.+}}");
        for (SecurityContentReference securityContentReference : securityContentReferences) {
            Matcher matcher = pattern.matcher(securityContentReference.getName());
            if (matcher.matches()) {
                String name = securityContentReference.getName().replace("{{", "").replace("}}", "");
                // Renames the reference object in place to the stripped name. When two references
                // strip to the same name, the later one replaces the earlier in the map.
                securityContentReference.setName(name);
                externalizedSecurityContentReferenceMap.put(
                    name,
                    securityContentReference
                );
            } else {
                simpleSecurityContentReferences.add(securityContentReference);
            }
        }

        // Only non-externalized references are stored on the result; the externalized ones are
        // used solely to type the parameters below.
        currentTransportConfiguration.setSimpleSecurityContentReferences(simpleSecurityContentReferences);

        CpiIflowTransportConfigurationData cpiIflowTransportConfigurationData = (CpiIflowTransportConfigurationData) currentTransportConfiguration.getTransportConfigurationData();
        // Parameters are matched to externalized references by exact parameter name against the
        // stripped reference names.
        for (TransportConfigurationParameterData transportConfigurationParameterData : cpiIflowTransportConfigurationData.getExternalConfigurationParameters()) {
            CpiIflowTransportConfigurationParameterMetadata cpiIflowTransportConfigurationParameterMetadata = (CpiIflowTransportConfigurationParameterMetadata) transportConfigurationParameterData.getTransportConfigurationParameterMetadata();
            String parameterName = cpiIflowTransportConfigurationParameterMetadata.getParameterName();
            Map<String, String> landscapeItemIdToValue = transportConfigurationParameterData.getLandscapeItemIdToValue();
            SecurityContentReference securityContentReference = externalizedSecurityContentReferenceMap.get(parameterName);

            SecurityContentReferenceType securityContentReferenceType;
            // When no externalized reference matches, the parameter is skipped if its stored type
            // was calculated automatically or is NONE. Otherwise the stored type is kept and
            // checked against each target system.
            if (securityContentReference != null) {
                securityContentReferenceType = securityContentReference.getType();
            } else if (cpiIflowTransportConfigurationParameterMetadata.isSecurityContentReferenceTypeCalculatedAutomatically() || SecurityContentReferenceType.NONE.equals(cpiIflowTransportConfigurationParameterMetadata.getSecurityContentReferenceType())) {
                continue;
            } else {
                securityContentReferenceType = cpiIflowTransportConfigurationParameterMetadata.getSecurityContentReferenceType();
            }

            // The flag is true only when an externalized reference supplied the type. If parameter
            // "Cred" matched {{Cred}} on one run and the reference later vanishes, the stored flag
            // is true, so the parameter is skipped. A type set with the flag false is kept and
            // still checked.
            cpiIflowTransportConfigurationParameterMetadata.setSecurityContentReferenceTypeCalculatedAutomatically(securityContentReference != null);
            cpiIflowTransportConfigurationParameterMetadata.setSecurityContentReferenceType(securityContentReferenceType);
            // Checks run only for selected items whose storage was loaded in the first pass.
            for (LandscapeItem landscapeItem : landscapeItems) {
                if (CollectionUtils.isNotEmpty(landscapeItemIdsProjection)) {
                    if (!landscapeItemIdsProjection.contains(landscapeItem.getId())) {
                        continue;
                    }
                }
                SecurityContentReferenceStorage securityContentReferenceStorage = landscapeItemIdToSecurityContentReferenceStorageMap.get(landscapeItem.getId());
                if (securityContentReferenceStorage == null) {
                    continue;
                }

                // The parameter's value for this system is used as the reference name to look for
                // in that system's storage.
                String securityContentReferenceName = landscapeItemIdToValue.get(landscapeItem.getId());
                SecurityContentReference securityContentReferenceWithChangedName = new SecurityContentReference(securityContentReferenceName, securityContentReferenceType);
                List<SecurityContentReference> notFoundSecurityContentReferences = cpiSecurityContentReferenceService.checkSecurityContentReferences(
                    Collections.singletonList(securityContentReferenceWithChangedName),
                    securityContentReferenceStorage
                );
                // The reference built here, carrying the system-specific name, is recorded rather
                // than the one returned by the check.
                if (CollectionUtils.isNotEmpty(notFoundSecurityContentReferences)) {
                    List<SecurityContentReference> notFoundSecurityContentReferencesForLandscapeItem = landscapeItemIdToNotFoundSecurityContentReferencesMap.get(landscapeItem.getId());
                    notFoundSecurityContentReferencesForLandscapeItem.add(securityContentReferenceWithChangedName);
                }
            }
        }
        // Set only after all parameters are checked, so the map on the result reflects every
        // system's missing references.
        currentTransportConfiguration.setLandscapeItemIdToNotFoundSecurityContentReferencesMap(landscapeItemIdToNotFoundSecurityContentReferencesMap);
    }

    /**
     * The replacement strategy works on the flow's external configuration parameters; the cast
     * requires flow-typed data.
     */
    @Override
    protected List<TransportConfigurationParameterData> getParamsForReplacementStrategy(TransportConfigurationData transportConfigurationData) {
        return ((CpiIflowTransportConfigurationData) transportConfigurationData).getExternalConfigurationParameters();
    }

    @Override
    protected void validateTransportConfigurationData(
        Landscape landscape, TrackedObject trackedObject, TransportConfigurationData transportConfigurationData) {
        // do nothing
    }
}
