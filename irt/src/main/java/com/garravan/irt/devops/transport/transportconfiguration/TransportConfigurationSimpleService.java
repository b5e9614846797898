/*
 * Builds, loads and updates the transport configuration of a tracked object that moves through a
 * landscape of agent systems. A caller gets either a live configuration, built by
 * TransportConfigurationServiceLocator from the tracked object's data type, or a snapshot stored
 * as a compressed JSON blob and read back with the injected ObjectMapper. Optional steps then
 * enrich the result in place: they mask passwords, attach related and cross-landscape object info,
 * and, for binary landscapes, record the target object's parameter values from before the
 * transport. For a CPI iFlow in an active, non-binary transport, the stored snapshot is patched
 * with live values for landscape items still waiting for approval. A PRO-only update path reuses
 * the live read, overrides target values from the request and saves the result through the
 * locator.
 */
package com.garravan.irt.devops.transport.transportconfiguration;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.LandscapeSearchCriteria;
import com.garravan.irt.common.dto.request.LookupObjectNameMappingsAcrossCompositeLandscapeRequest;
import com.garravan.irt.common.dto.response.LookupObjectNameMappingsAcrossCompositeLandscapeResponse;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.TrackedObjectsLookupAcrossLandscapeServiceFacade;
import com.garravan.irt.common.facade.TrackedObjectsServiceFacade;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.enumeration.TransportConfigurationDataType;
import com.garravan.irt.common.model.transport.CpiIflowTransportConfigurationData;
import com.garravan.irt.common.model.transport.LandscapeItemApprovalData;
import com.garravan.irt.common.model.transport.LandscapeItemStatus;
import com.garravan.irt.common.model.transport.ObjectInfoAcrossCompositeLandscape;
import com.garravan.irt.common.model.transport.ProAbstractTransportConfigurationData;
import com.garravan.irt.common.model.transport.RelatedObjectInfo;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportConfigurationParameterData;
import com.garravan.irt.common.model.transport.TransportConfigurationParameterMetadata;
import com.garravan.irt.common.model.transport.TransportConfigurationParameterMetadataAndValue;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.devops.landscape.LandscapeSearchService;
import com.garravan.irt.devops.ticket.rest.publicapi.v1.dto.DirectoryObjectParameter;
import com.garravan.irt.devops.ticket.rest.publicapi.v1.dto.UpdateTransportConfigurationWithStaticValuesRequestV1;
import com.garravan.irt.devops.transport.dto.CurrentTransportConfiguration;
import com.garravan.irt.devops.transport.dto.TransportConfigurationObjectMetadata;
import com.garravan.irt.devops.transport.dto.request.GetCurrentTransportConfigurationRequest;
import com.garravan.irt.devops.transport.dto.response.GetStoredTransportConfigurationResponse;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

/**
 * Holds only final references to injected collaborators, so an instance keeps no per-request state
 * between calls and concurrent callers share nothing but those beans.
 */
@Service
public class TransportConfigurationSimpleService {

    private static final Logger log = LoggerFactory.getLogger(TransportConfigurationSimpleService.class);

    private final AgentDao agentDao;
    private final TransportDao transportDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final TrackedObjectDao trackedObjectDao;
    /**
     * JSON mapper used here only to turn stored blob payloads back into
     * CurrentTransportConfiguration objects.
     */
    private final ObjectMapper objectMapper;
    private final LandscapeSearchService landscapeSearchService;
    private final TrackedObjectsServiceFacade trackedObjectsServiceFacade;
    /**
     * Dispatches on TransportConfigurationDataType to platform-specific logic. Every live
     * configuration read, every save and every target parameter fetch in this class goes through
     * it.
     */
    private final TransportConfigurationServiceLocator transportConfigurationServiceLocator;
    private final TrackedObjectsLookupAcrossLandscapeServiceFacade trackedObjectsLookupAcrossLandscapeServiceFacade;

    public TransportConfigurationSimpleService(
            AgentDao agentDao,
            TransportDao transportDao,
            BlobStoreEntryDao blobStoreEntryDao,
            TrackedObjectDao trackedObjectDao,
            ObjectMapper jsonObjectMapper,
            LandscapeSearchService landscapeSearchService,
            @Qualifier("trackedObjectsService") TrackedObjectsServiceFacade trackedObjectsServiceFacade,
            TransportConfigurationServiceLocator transportConfigurationServiceLocator,
            TrackedObjectsLookupAcrossLandscapeServiceFacade trackedObjectsLookupAcrossLandscapeServiceFacade
    ) {
        this.agentDao = agentDao;
        this.transportDao = transportDao;
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.trackedObjectDao = trackedObjectDao;
        this.objectMapper = jsonObjectMapper;
        this.landscapeSearchService = landscapeSearchService;
        this.trackedObjectsServiceFacade = trackedObjectsServiceFacade;
        this.transportConfigurationServiceLocator = transportConfigurationServiceLocator;
        this.trackedObjectsLookupAcrossLandscapeServiceFacade = trackedObjectsLookupAcrossLandscapeServiceFacade;
    }

    /**
     * Resolves the landscape and checks that the tracked object belongs to the landscape's source
     * agent. For CPI, PRO and API_MANAGEMENT it then loads the live configuration and applies
     * whichever optional steps the request flags ask for. Any other platform raises
     * ApplicationException. Failed Spring Assert checks surface as IllegalArgumentException with
     * the formatted message.
     */
    public CurrentTransportConfiguration getCurrentTransportConfigurationAndReplacePasswordsIfItNeeds(GetCurrentTransportConfigurationRequest getCurrentTransportConfigurationRequest) {
        log.debug("#getCurrentTransportConfigurationAndReplacePasswordsIfItNeeds(GetCurrentTransportConfigurationRequest getCurrentTransportConfigurationRequest) {}", getCurrentTransportConfigurationRequest);
        boolean batchMode = false;
        String organizationId = getCurrentTransportConfigurationRequest.getOrganizationId();
        TrackedObjectType trackedObjectType = getCurrentTransportConfigurationRequest.getTrackedObjectType();
        String trackedObjectId = getCurrentTransportConfigurationRequest.getTrackedObjectId();

        Landscape landscape;
        // A landscape already carried by the request is used as given. It skips both the lookup
        // and the item-count check in the else branch.
        if (getCurrentTransportConfigurationRequest.getLandscape() != null) {
            landscape = getCurrentTransportConfigurationRequest.getLandscape();
        } else {
            String landscapeId = getCurrentTransportConfigurationRequest.getLandscapeId();
            landscape = landscapeSearchService.getLandscapeByIdAndOrganizationId(landscapeId, organizationId);
            Assert.notNull(landscape, String.format("Couldn't find Landscape with id %s", landscapeId));
            // A landscape needs a source item and at least one target item. A landscape with a
            // single item (size 1) is rejected here, before any configuration is built.
            Assert.isTrue(
                    CollectionUtils.isNotEmpty(landscape.getLandscapeItems()) && landscape.getLandscapeItems().size() > 1,
                    String.format("Landscape with id %s must have at least 2 items!", landscapeId)
            );
        }

        // The object is looked up by id alone. The assertion below ties it to the landscape by
        // comparing agent ids.
        TrackedObject trackedObject = trackedObjectDao.getById(trackedObjectId, false);
        Assert.notNull(trackedObject, String.format("Couldn't find tracked object with id %s", trackedObjectId));
        // Rejects an object that lives on a different system than the landscape's source item. The
        // message names both the object and the source system so the caller can pick the right id.
        Assert.isTrue(
                landscape.getSourceLandscapeItem().getAgentId().equals(trackedObject.getAgentId()),
                String.format(
                        "Tracked object %s (id=%s, agentSystemId=%s, agentId=%s) in request is not related to agent system %s (id=%s) that is a source system in the landscape %s, provide correct tracked object id",
                        trackedObject.getName(),
                        trackedObject.getId(),
                        trackedObject.getDeserializedAdditionalData().getSystemId(),
                        trackedObject.getAgentId(),
                        landscape.getSourceLandscapeItem().getAgentSystemId(),
                        landscape.getSourceLandscapeItem().getAgentId(),
                        landscape.getName()
                )
        );

        // The three platforms share one path because the locator picks the concrete logic from the
        // data type derived from the tracked object type.
        switch (landscape.getPlatform()) {
            case CPI:
            case PRO:
            case API_MANAGEMENT:
                CurrentTransportConfiguration currentTransportConfiguration;
                // Both branches pass null as the landscape item projection.
                // getStoredOrCurrentTransportConfiguration, by contrast, narrows the projection to
                // a source and a target item id.
                if (getCurrentTransportConfigurationRequest.isCheckValidationErrors()) {
                    currentTransportConfiguration = transportConfigurationServiceLocator.getCurrentTransportConfigurationAndCheckValidationErrors(
                            TransportConfigurationServiceLocator.getTransportConfigurationDataTypeByTrackedObjectType(trackedObjectType),
                            landscape.getId(),
                            trackedObjectId,
                            null,
                            getCurrentTransportConfigurationRequest.isAddLinksToValidationErrors(),
                            organizationId,
                            false
                    );
                } else {
                    currentTransportConfiguration = transportConfigurationServiceLocator.getCurrentTransportConfiguration(
                            TransportConfigurationServiceLocator.getTransportConfigurationDataTypeByTrackedObjectType(trackedObjectType),
                            landscape.getId(),
                            trackedObjectId,
                            null,
                            organizationId,
                            false
                    );
                }

                // The result is not reassigned, so masking changes this configuration object in
                // place before it is enriched and returned.
                if (getCurrentTransportConfigurationRequest.isReplacePasswordsWithStub()) {
                    CommonTransportConfigurationService.replacePasswordsWithStub(currentTransportConfiguration);
                }
                // Related objects and cross-landscape mappings are filled under the same flag.
                // Each step replaces its list on the configuration rather than appending to it.
                if (getCurrentTransportConfigurationRequest.isInitRelatedObjectInfo()) {
                    initRelatedObjectInfo(trackedObjectId, organizationId, currentTransportConfiguration, false);
                    initObjectInfoAcrossCompositeLandscape(
                            trackedObjectId,
                            landscape.getId(),
                            organizationId,
                            currentTransportConfiguration,
                            false
                    );
                }
                // A null transport item makes initCurrentTargetObjectsValueInfo read the target
                // state from the target agent system. That call returns without changes for a
                // non-binary landscape.
                if (getCurrentTransportConfigurationRequest.isInitCurrentTargetObjectsValueInfo()) {
                    initCurrentTargetObjectsValueInfo(
                            landscape,
                            trackedObject,
                            currentTransportConfiguration,
                            null,
                            false
                    );
                }

                return currentTransportConfiguration;

            default:
                throw new ApplicationException(
                        String.format(
                                "It is possible to get current Transport Configuration only for PRO, CPI and API MANAGEMENT systems. " +
                                        "It is not implemented for %s",
                                landscape.getPlatform()
                        )
                );
        }
    }

    /**
     * Loads the snapshot stored for a transport item and wraps it with the transport's landscape,
     * the tracked object with its released versions, and the ids of items that may still be
     * edited. A missing item, tracked object link or stored configuration id each raise
     * ApplicationException. For a CPI iFlow in an active, non-binary transport, items waiting for
     * approval are refreshed from the live configuration.
     */
    public GetStoredTransportConfigurationResponse getStoredTransportConfigurationByTransportItemIdAndMergeItWithRelatedTransportConfigurationIfNeeds(
            String transportItemId,
            String organizationId,
            boolean replacePasswordsWithStub,
            boolean initTargetObjectsValueInfo
    ) {
        log.debug(
                "#getStoredTransportConfigurationByTransportItemIdAndMergeItWithRelatedTransportConfigurationIfNeeds(String transportItemId, String organizationId, boolean replacePasswordsWithStub, boolean initTargetObjectsValueInfo): {}, {}, {}, {}",
                transportItemId,
                organizationId,
                replacePasswordsWithStub,
                initTargetObjectsValueInfo
        );
        boolean batchMode = false;
        TransportItem transportItem = transportDao.getTransportItemByIdAndOrganizationId(transportItemId, organizationId, false);
        if (transportItem == null) {
            throw new ApplicationException(String.format("Cannot find Transport Item by id %s", transportItemId));
        }
        if (transportItem.getTrackedObjectId() == null) {
            throw new ApplicationException("Transport Item doesn't have a link to Tracked Object");
        }
        // The id points to a BlobStoreEntry holding the compressed JSON snapshot that
        // getStoredTransportConfiguration reads.
        String storedTransportConfigurationId = transportItem.getStoredTransportConfigurationId();
        if (storedTransportConfigurationId == null) {
            throw new ApplicationException("This Transport Item doesn't have a stored Transport Configuration");
        }

        CurrentTransportConfiguration storedTransportConfiguration = getStoredTransportConfiguration(storedTransportConfigurationId);
        // The snapshot is masked before any live values are merged in. The live read below
        // receives the same flag, so both sides are masked alike.
        if (replacePasswordsWithStub) {
            CommonTransportConfigurationService.replacePasswordsWithStub(storedTransportConfiguration);
        }

        // transport is dereferenced below without a null check, so the item's transport must exist
        // within the same organization.
        Transport transport = transportDao.getByIdAndOrganizationId(transportItem.getTransportId(), organizationId, false);

        // The facade, rather than the DAO, is used here so the response carries the object
        // together with its released versions.
        TrackedObject trackedObject = trackedObjectsServiceFacade.getObjectWithListOfItsReleasedVersions(
                transportItem.getTrackedObjectId(),
                organizationId
        );

        // Because the transport item is passed along, target values can come from the pre-import
        // state recorded on the matching target item instead of the live system.
        if (initTargetObjectsValueInfo) {
            Landscape landscape = landscapeSearchService.getLandscapeByIdAndOrganizationId(
                    transport.getLandscapeId(),
                    organizationId,
                    false
            );
            initCurrentTargetObjectsValueInfo(
                    landscape,
                    trackedObject,
                    storedTransportConfiguration,
                    transportItem,
                    false
            );
        }

        // Collects items whose approval is still pending. Only these are returned as modifiable,
        // and only these receive live values below. Example: approval data {A: not waiting, B:
        // WAITING_FOR_APPROVAL} yields {B}. Other object types, an inactive transport or a binary
        // landscape leave the set empty.
        Set<String> landscapeItemIdsWhichAreNotApprovedYet = new HashSet<>();
        if (trackedObject.getObjectType().equals(TrackedObjectType.CPI_IFLOW) &&
                transport.isActive() && !transport.getLandscape().isBinary()) {
            for (LandscapeItemApprovalData landscapeItemApprovalData : transport.getDeserializedAdditionalData().getLandscapeItemIdToLandscapeItemApprovalData().values()) {
                if (landscapeItemApprovalData.getLandscapeItemStatus().equals(LandscapeItemStatus.WAITING_FOR_APPROVAL)) {
                    landscapeItemIdsWhichAreNotApprovedYet.add(landscapeItemApprovalData.getLandscapeItemId());
                }
            }
        }

        // Holds whatever copyLandscapeItemsConfiguration returns. It stays empty when no item
        // awaits approval or the live read returns null.
        Set<String> parametersWithOppositeInheritanceFlag = new HashSet<>();
        if (trackedObject.getObjectType().equals(TrackedObjectType.CPI_IFLOW) &&
                !landscapeItemIdsWhichAreNotApprovedYet.isEmpty()) {
            // Reads the live configuration for the same landscape and object without validation or
            // related-info enrichment. Organization and landscape are taken from the transport.
            CurrentTransportConfiguration transportConfigurationRelatedToTrackedObjectVersion = getCurrentTransportConfigurationAndReplacePasswordsIfItNeeds(
                    GetCurrentTransportConfigurationRequest.builder()
                            .organizationId(transport.getOrganizationId())
                            .landscapeId(transport.getLandscapeId())
                            .trackedObjectId(trackedObject.getId())
                            .trackedObjectType(trackedObject.getObjectType())
                            .replacePasswordsWithStub(replacePasswordsWithStub)
                            .checkValidationErrors(false)
                            .addLinksToValidationErrors(false)
                            .initRelatedObjectInfo(false)
                            .build()
            );

            if (transportConfigurationRelatedToTrackedObjectVersion != null) {
                // The casts rely on CPI_IFLOW configurations carrying
                // CpiIflowTransportConfigurationData. The stored snapshot is updated in place,
                // only for the pending item ids, with the source landscape item id passed
                // alongside.
                CpiIflowTransportConfigurationData storedCpiIflowTransportConfigurationData = (CpiIflowTransportConfigurationData) storedTransportConfiguration.getTransportConfigurationData();
                CpiIflowTransportConfigurationData cpiIflowTransportConfigurationDataRelatedToTrackedObjectVersion = (CpiIflowTransportConfigurationData) transportConfigurationRelatedToTrackedObjectVersion.getTransportConfigurationData();
                parametersWithOppositeInheritanceFlag = storedCpiIflowTransportConfigurationData.copyLandscapeItemsConfiguration(
                        cpiIflowTransportConfigurationDataRelatedToTrackedObjectVersion,
                        landscapeItemIdsWhichAreNotApprovedYet,
                        transport.getLandscape().getSourceLandscapeItemId()
                );
            }
        }

        // The response reuses the snapshot object that the merge above changed in place, so it
        // already includes any copied live values.
        GetStoredTransportConfigurationResponse getStoredTransportConfigurationResponse = new GetStoredTransportConfigurationResponse();
        getStoredTransportConfigurationResponse.setCurrentTransportConfiguration(storedTransportConfiguration);
        getStoredTransportConfigurationResponse.setLandscape(transport.getLandscape());
        getStoredTransportConfigurationResponse.setTrackedObject(trackedObject);
        getStoredTransportConfigurationResponse.setModifiableLandscapeItemIds(landscapeItemIdsWhichAreNotApprovedYet);
        getStoredTransportConfigurationResponse.setParametersWithOppositeInheritanceFlag(parametersWithOppositeInheritanceFlag);

        return getStoredTransportConfigurationResponse;
    }

    /**
     * Reads the blob by id, decompresses it and deserializes the payload as JSON into a
     * CurrentTransportConfiguration. A missing blob, a decompression failure and unparseable JSON
     * each end in ApplicationException; the last two are logged with their cause first.
     */
    public CurrentTransportConfiguration getStoredTransportConfiguration(String storedTransportConfigurationId) {
        log.debug("#getStoredTransportConfiguration(String storedTransportConfigurationId): {}", storedTransportConfigurationId);
        boolean batchMode = false;
        BlobStoreEntry blobStoreEntry = blobStoreEntryDao.getById(storedTransportConfigurationId, false);
        if (blobStoreEntry == null) {
            throw new ApplicationException(String.format("Cannot find payload by id %s", storedTransportConfigurationId));
        }
        try {
            // Decompression must come first, because getPayload is then parsed as plain JSON. A
            // compressed payload would fail in readValue.
            blobStoreEntry.decompress();
        } catch (IOException ex) {
            log.error("Cannot decompress Transport Configuration: ", ex);
            throw new ApplicationException("Cannot decompress Transport Configuration: ", ex);
        }
        try {
            return objectMapper.readValue(blobStoreEntry.getPayload(), CurrentTransportConfiguration.class);
        } catch (IOException ex) {
            log.error("Cannot parse store CurrentTransportConfiguration object: ", ex);
            throw new ApplicationException("Cannot parse store CurrentTransportConfiguration object: ", ex);
        }
    }

    /**
     * Thin pass-through to the locator that takes the object id and organization from the tracked
     * object. landscapeItemIdsProjection is forwarded as is; other callers pass null there.
     */
    public CurrentTransportConfiguration getCurrentTransportConfiguration(
            TrackedObject sourceTrackedObject,
            String landscapeId,
            List<String> landscapeItemIdsProjection,
            TransportConfigurationDataType transportConfigurationDataType
    ) {
        return transportConfigurationServiceLocator.getCurrentTransportConfiguration(
                transportConfigurationDataType,
                landscapeId,
                sourceTrackedObject.getId(),
                landscapeItemIdsProjection,
                sourceTrackedObject.getOrganizationId(),
                false
        );
    }

    /**
     * Wraps the five-argument overload with optional password masking. On request it also records
     * the target's values from before the transport, using the landscape of the source item and
     * the organization of the tracked object.
     */
    public CurrentTransportConfiguration getStoredOrCurrentTransportConfiguration(
            TrackedObject sourceTrackedObject,
            LandscapeItem sourceLandscapeItem,
            LandscapeItem targetLandscapeItem,
            TransportItem sourceTransportItem,
            TransportConfigurationDataType transportConfigurationDataType,
            boolean replacePasswordsWithStub,
            boolean initTargetObjectsValueInfo
    ) {
        boolean batchMode = false;
        CurrentTransportConfiguration currentOrStoredTransportConfiguration = getStoredOrCurrentTransportConfiguration(
                sourceTrackedObject,
                sourceLandscapeItem,
                targetLandscapeItem,
                sourceTransportItem,
                transportConfigurationDataType
        );

        if (replacePasswordsWithStub) {
            CommonTransportConfigurationService.replacePasswordsWithStub(currentOrStoredTransportConfiguration);
        }

        if (initTargetObjectsValueInfo) {
            Landscape landscape = landscapeSearchService.getLandscapeByIdAndOrganizationId(
                    sourceLandscapeItem.getLandscapeId(),
                    sourceTrackedObject.getOrganizationId(),
                    false
            );
            initCurrentTargetObjectsValueInfo(
                    landscape,
                    sourceTrackedObject,
                    currentOrStoredTransportConfiguration,
                    sourceTransportItem,
                    false
            );
        }
        return currentOrStoredTransportConfiguration;
    }

    /**
     * Prefers the snapshot stored with the source transport item. Without an item or a stored id,
     * it builds the live configuration, validated but without error links, and limited to the two
     * items. Example: source item S and target item T give the projection [S, T].
     */
    public CurrentTransportConfiguration getStoredOrCurrentTransportConfiguration(
            TrackedObject sourceTrackedObject,
            LandscapeItem sourceLandscapeItem,
            LandscapeItem targetLandscapeItem,
            TransportItem sourceTransportItem,
            TransportConfigurationDataType transportConfigurationDataType
    ) {
        CurrentTransportConfiguration currentTransportConfiguration;
        if (sourceTransportItem != null && sourceTransportItem.getStoredTransportConfigurationId() != null) {
            currentTransportConfiguration = getStoredTransportConfiguration(sourceTransportItem.getStoredTransportConfigurationId());
        } else {
            currentTransportConfiguration = transportConfigurationServiceLocator.getCurrentTransportConfigurationAndCheckValidationErrors(
                    transportConfigurationDataType,
                    targetLandscapeItem.getLandscapeId(),
                    sourceTrackedObject.getId(),
                    Arrays.asList(sourceLandscapeItem.getId(), targetLandscapeItem.getId()),
                    false,
                    sourceTrackedObject.getOrganizationId(),
                    false
            );
        }

        return currentTransportConfiguration;
    }

    /**
     * Like getStoredOrCurrentTransportConfiguration, except that the stored path goes through the
     * merging method, so CPI iFlow items awaiting approval get live values and passwords are
     * masked on request. replacePasswordsWithStub and organizationId are used only on that stored
     * path; the live path takes the organization from the tracked object.
     */
    public CurrentTransportConfiguration getMergedStoredOrCurrentTransportConfiguration(
            TrackedObject sourceTrackedObject,
            LandscapeItem sourceLandscapeItem,
            LandscapeItem targetLandscapeItem,
            TransportItem sourceTransportItem,
            TransportConfigurationDataType transportConfigurationDataType,
            boolean replacePasswordsWithStub,
            String organizationId
    ) {
        CurrentTransportConfiguration currentTransportConfiguration;
        if (sourceTransportItem != null && sourceTransportItem.getStoredTransportConfigurationId() != null) {
            GetStoredTransportConfigurationResponse getStoredTransportConfigurationResponse = getStoredTransportConfigurationByTransportItemIdAndMergeItWithRelatedTransportConfigurationIfNeeds(
                    sourceTransportItem.getId(),
                    organizationId,
                    replacePasswordsWithStub,
                    false
            );
            currentTransportConfiguration = getStoredTransportConfigurationResponse.getCurrentTransportConfiguration();
        } else {
            currentTransportConfiguration = transportConfigurationServiceLocator.getCurrentTransportConfigurationAndCheckValidationErrors(
                    transportConfigurationDataType,
                    targetLandscapeItem.getLandscapeId(),
                    sourceTrackedObject.getId(),
                    Arrays.asList(sourceLandscapeItem.getId(), targetLandscapeItem.getId()),
                    false,
                    sourceTrackedObject.getOrganizationId(),
                    false
            );
        }

        return currentTransportConfiguration;
    }

    /**
     * Writes static target values from the request into a PRO object's configuration and saves it.
     * The landscape is found by name and the object by name on the landscape's source agent. The
     * live configuration is read with passwords masked and all enrichment on, and scenario mapping
     * is switched off before the parameters are edited.
     */
    public void updateTransportConfigurationWithStaticValues(
            UpdateTransportConfigurationWithStaticValuesRequestV1 request,
            String organizationId,
            String currentUserName
    ) {
        log.debug(
                "#updateTransportConfigurationWithStaticValues(UpdateTransportConfigurationWithStaticValuesV1 request, String organizationId, String currentUserName): {}, {}, {}",
                request,
                organizationId,
                currentUserName
        );
        boolean batchMode = false;
        Landscape landscape = landscapeSearchService.getLandscapeByNameAndOrganizationId(
                request.getLandscapeName(),
                organizationId,
                false
        );

        // This check runs before the cast to ProAbstractTransportConfigurationData a few
        // statements below, which PRO configuration data is expected to satisfy.
        if (!Platform.PRO.equals(landscape.getPlatform())) {
            throw new ApplicationException("updateTransportConfigurationWithStaticValues is implemented only for PRO agents");
        }

        // The object is looked up on the source agent of the landscape, which matches the
        // ownership check in getCurrentTransportConfigurationAndReplacePasswordsIfItNeeds.
        TrackedObject trackedObject = trackedObjectsServiceFacade.getObjectByNameAndAgentIdAndOrganizationId(
                request.getTrackedObjectName(),
                landscape.getSourceAgentId(),
                organizationId,
                false
        );

        CurrentTransportConfiguration currentTransportConfiguration = getCurrentTransportConfigurationAndReplacePasswordsIfItNeeds(
                GetCurrentTransportConfigurationRequest.builder()
                        .organizationId(organizationId)
                        .landscapeId(landscape.getId())
                        .trackedObjectId(trackedObject.getId())
                        .trackedObjectType(trackedObject.getObjectType())
                        .replacePasswordsWithStub(true)
                        .checkValidationErrors(false)
                        .addLinksToValidationErrors(false)
                        .initRelatedObjectInfo(true)
                        .initCurrentTargetObjectsValueInfo(true)
                        .build()
        );

        ((ProAbstractTransportConfigurationData) currentTransportConfiguration.getTransportConfigurationData()).setUseScenarioMapping(false);

        List<DirectoryObjectParameter> directoryObjectParameters = request.getDirectoryObjectParameters();
        // Indexes the request parameters by parameter key, so each configuration parameter is
        // matched with one map lookup.
        Map<String, DirectoryObjectParameter> directoryObjectParametersMap = Utils.buildIdToObjectMap(directoryObjectParameters, DirectoryObjectParameter::getParameterKey);
        for (TransportConfigurationParameterData transportConfigurationParameterData : currentTransportConfiguration.getTransportConfigurationData().getAllParameters()) {
            TransportConfigurationParameterMetadata transportConfigurationParameterMetadata = transportConfigurationParameterData.getTransportConfigurationParameterMetadata();
            DirectoryObjectParameter directoryObjectParameter = directoryObjectParametersMap.get(transportConfigurationParameterMetadata.getParameterKey());
            // Parameters absent from the request, or whose source and target values are equal,
            // keep their current values and inheritance; Objects.equals also treats two nulls as
            // equal. Example: key K with source "a" and target "b" is set to "b", while K with
            // both values "a" is left alone.
            if (directoryObjectParameter != null &&
                    !Objects.equals(directoryObjectParameter.getSourceValue(), directoryObjectParameter.getTargetValue())) {
                Map<String, String> landscapeItemIdToValue = transportConfigurationParameterData.getLandscapeItemIdToValue();
                // Only the first target item receives the value. Other target items of a
                // multi-target landscape keep their current entries.
                landscapeItemIdToValue.put(
                        landscape.getTargetLandscapeItems().get(0).getId(),
                        directoryObjectParameter.getTargetValue()
                );
                // Both inherit flags are cleared so the parameter is no longer marked as inherited
                // from the source or the target.
                transportConfigurationParameterMetadata.setInheritFromSource(false);
                transportConfigurationParameterMetadata.setInheritFromTarget(false);
            }
        }

        // Saves the edited data back for this landscape and object, with an empty set and both
        // flags false, and records currentUserName with the change.
        transportConfigurationServiceLocator.saveTransportConfiguration(
                landscape.getId(),
                trackedObject.getId(),
                currentTransportConfiguration.getTransportConfigurationData(),
                Collections.emptySet(),
                false,
                false,
                organizationId,
                currentUserName
        );
    }

    /**
     * Builds the related-object list from first-level children plus all parents of the object.
     * Deleted objects and types outside the set allowed for transport configuration are dropped.
     * Each entry keeps only type, group id and name, and the list replaces any earlier one on the
     * configuration.
     */
    private void initRelatedObjectInfo(
            String trackedObjectId,
            String organizationId,
            CurrentTransportConfiguration currentTransportConfiguration,
            boolean batchMode
    ) {
        TrackedObject trackedObject = trackedObjectDao.getByIdAndOrganizationId(trackedObjectId, organizationId, batchMode);
        List<TrackedObject> relatedObjects = trackedObjectsServiceFacade.getChildObjects1stLevel(
                trackedObject.getAgentId(),
                trackedObject.getId(),
                organizationId,
                false,
                batchMode
        );
        // addAll requires the list returned for the children to be modifiable. Parents are
        // appended after the children, so children come first in the result.
        relatedObjects.addAll(trackedObjectsServiceFacade.getAllParentObjects(Collections.singletonList(trackedObject.getId()), organizationId, batchMode));
        List<RelatedObjectInfo> relatedObjectInfoList = new ArrayList<>();
        relatedObjects
                .stream()
                .filter(relatedObject -> !relatedObject.isDeleted())
                .filter(relatedObject -> TrackedObjectType.getAllowedForTransportConfiguration().contains(relatedObject.getObjectType()))
                .forEach(
                        relatedObject -> relatedObjectInfoList.add(
                                RelatedObjectInfo.builder()
                                        .objectType(relatedObject.getObjectType())
                                        .objectGroupId(relatedObject.getGroupId())
                                        .objectName(relatedObject.getName())
                                        .build()
                        )
                );
        currentTransportConfiguration.setRelatedObjectInfoList(relatedObjectInfoList);
    }

    /**
     * Finds the object's counterparts across a composite landscape. The landscape is first checked
     * to contain an item on the object's agent; then a backward and a forward lookup by group id
     * returns name mappings. Source-side mappings that have a group id are kept, each tagged with
     * its landscape's name. An object without a correlation id gets an empty list.
     */
    private void initObjectInfoAcrossCompositeLandscape(
            String trackedObjectId,
            String landscapeId,
            String organizationId,
            CurrentTransportConfiguration currentTransportConfiguration,
            boolean batchMode
    ) {
        TrackedObject trackedObject = trackedObjectDao.getByIdAndOrganizationId(trackedObjectId, organizationId, batchMode);
        Landscape landscape = landscapeSearchService.getAndValidateThatLandscapeContainsItemWithAgentId(
                landscapeId,
                organizationId,
                trackedObject.getAgentId(),
                batchMode
        );

        LookupObjectNameMappingsAcrossCompositeLandscapeResponse lookupResult = trackedObjectsLookupAcrossLandscapeServiceFacade.consolidateObjectMappingAcrossCompositeLandscape(
                LookupObjectNameMappingsAcrossCompositeLandscapeRequest.builder()
                        .trackedObjectGroupIds(Collections.singletonList(trackedObject.getGroupId()))
                        .landscape(landscape)
                        .doBackwardLookup(true)
                        .doForwardLookup(true)
                        .build(),
                batchMode
        );
        // Resolves names for all distinct landscapes referenced by the lookup's items in one
        // search, giving a map from landscape id to name.
        Map<String, String> landscapesMap = landscapeSearchService.searchByCriteria(
                LandscapeSearchCriteria.builder(organizationId)
                        .landscapeIds(lookupResult.getLandscapeItemsMap().values().stream().map(LandscapeItem::getLandscapeId).distinct().collect(Collectors.toList()))
                        .build(),
                batchMode
        ).stream().collect(Collectors.toMap(AbstractEntity::getId, Landscape::getName));
        List<ObjectInfoAcrossCompositeLandscape> objectInfoAcrossCompositeLandscapeList = new ArrayList<>();
        // Only objects the lookup tied to a global correlation id produce entries; otherwise the
        // list set below stays empty.
        if (lookupResult.getTrackedObjectGroupIdToGlobalMappingCorrelationIdMap().containsKey(trackedObject.getGroupId())) {
            String globalMappingCorrelationId = lookupResult.getTrackedObjectGroupIdToGlobalMappingCorrelationIdMap().get(trackedObject.getGroupId());
            // The lookup expects every correlation id in the first map to also have a mapping list
            // in the second map.
            lookupResult.getGlobalMappingCorrelationIdToTrackedObjectNameMappingsMap().get(globalMappingCorrelationId)
                    .stream()
                    .filter(objectNameMapping -> objectNameMapping.isSource() && objectNameMapping.getTrackedObjectGroupId() != null)
                    .forEach(
                            trackedObjectNameMapping -> {
                                // Each mapping's item is looked up in the result's item map to
                                // find its landscape. A landscape missing from the name search
                                // aborts the whole build with ApplicationException.
                                String currentLandscapeId = lookupResult.getLandscapeItemsMap().get(trackedObjectNameMapping.getLandscapeItemId()).getLandscapeId();
                                if (!landscapesMap.containsKey(currentLandscapeId)) {
                                    throw new ApplicationException(String.format("Cannot find Landscape by id %s", currentLandscapeId));
                                }
                                String landscapeName = landscapesMap.get(currentLandscapeId);

                                objectInfoAcrossCompositeLandscapeList.add(
                                        ObjectInfoAcrossCompositeLandscape.builder()
                                                .landscapeId(currentLandscapeId)
                                                .landscapeName(landscapeName)
                                                .objectName(trackedObjectNameMapping.getObjectName())
                                                .objectGroupId(trackedObjectNameMapping.getTrackedObjectGroupId())
                                                .build()
                                );
                            }
                    );
        }
        currentTransportConfiguration.setObjectInfoAcrossCompositeLandscapeList(objectInfoAcrossCompositeLandscapeList);
    }

    /**
     * Records the target object's parameter values from before the transport, keyed by parameter
     * key, with open-format passwords cleared. It acts only on binary landscapes. With a transport
     * item whose target item recorded a pre-import object id, values come from that stored object;
     * otherwise they are read from the target agent system. When no object is found, an empty map
     * is set.
     */
    private void initCurrentTargetObjectsValueInfo(
            Landscape landscape,
            TrackedObject sourceTrackedObject,
            CurrentTransportConfiguration transportConfiguration,
            TransportItem sourceTransportItem,
            boolean batchMode
    ) {
        if (!landscape.isBinary()) {
            return;
        }
        String organizationId = sourceTrackedObject.getOrganizationId();
        Optional<Object> objectThatHasParametersForTransportConfiguration;

        if (sourceTransportItem != null) {
            // Takes the first target transport item created from the source item. If there is
            // none, the method throws IllegalStateException naming both the source item and its
            // transport.
            TransportItem targetTransportItem = transportDao.getTransportItemsBySourceTransportItemId(sourceTransportItem.getId(), batchMode)
                    .stream()
                    .findFirst()
                    .orElseThrow(() -> new IllegalStateException(String.format("Couldn't find target transport item by source transport item id %s. Transport id: %s", sourceTransportItem.getId(), sourceTransportItem.getTransportId())));
            // If the target item recorded an object id for its state before import, that stored
            // object supplies the values instead of the live system.
            if (targetTransportItem.getDeserializedAdditionalData().getObjectIdOfStateBeforeImport() != null) {
                TrackedObject targetTrackedObjectBeforeImport = trackedObjectDao.getByIdAndOrganizationId(
                        targetTransportItem.getDeserializedAdditionalData().getObjectIdOfStateBeforeImport(),
                        organizationId,
                        batchMode
                );
                // A CHANNEL is rebuilt directly from its decompressed stored payload. Other types
                // ask the locator for the object that holds their parameters.
                if (sourceTrackedObject.getObjectType().equals(TrackedObjectType.CHANNEL)) {
                    BlobStoreEntry channelPayloadEntry = blobStoreEntryDao.getByIdAndOrganizationId(
                            targetTrackedObjectBeforeImport.getPayloadId(),
                            organizationId,
                            batchMode
                    );
                    objectThatHasParametersForTransportConfiguration = Optional.ofNullable(
                            IntegrationDirectoryUtils.deserializeCommunicationChannel(channelPayloadEntry.getDecompressedPayload())
                    );
                } else {
                    objectThatHasParametersForTransportConfiguration = Optional.ofNullable(
                            transportConfigurationServiceLocator.getObjectWhichContainsParameters(
                                    transportConfiguration.getTransportConfigurationData().getType(),
                                    targetTrackedObjectBeforeImport,
                                    batchMode
                            )
                    );
                }
            } else {
                // Without a recorded pre-import state, the current object on the target system is
                // used, the same as when no transport item is given.
                objectThatHasParametersForTransportConfiguration = loadActualObjectStateFromTargetAgentSystem(landscape, transportConfiguration, batchMode);
            }
        } else {
            objectThatHasParametersForTransportConfiguration = loadActualObjectStateFromTargetAgentSystem(landscape, transportConfiguration, batchMode);
        }

        // Parameters are extracted with a metadata creator built for the source object, so the
        // target values are described in the source's terms.
        if (objectThatHasParametersForTransportConfiguration.isPresent()) {
            List<TransportConfigurationParameterMetadataAndValue> targetObjectParametersMetadataAndValues = transportConfigurationServiceLocator.fetchActualTransportConfigurationParameters(
                    transportConfiguration.getTransportConfigurationData().getType(),
                    objectThatHasParametersForTransportConfiguration.get(),
                    transportConfigurationServiceLocator.getParameterMetadataCreator(
                            transportConfiguration.getTransportConfigurationData().getType(),
                            sourceTrackedObject,
                            batchMode
                    )
            );
            // Open-format passwords are set to null on every captured value before the map is
            // stored on the configuration.
            targetObjectParametersMetadataAndValues.forEach(parameterMetadataAndValue -> parameterMetadataAndValue.setPasswordInOpenFormat(null));
            transportConfiguration.setTargetObjectParameterValuesBeforeTransport(
                    TransportConfigurationParameterMetadataAndValue.buildParameterKeyToMetadataAndValueMap(targetObjectParametersMetadataAndValues)
            );
        } else {
            // An empty map is set when no target object was found, replacing any earlier value on
            // the configuration.
            transportConfiguration.setTargetObjectParameterValuesBeforeTransport(new HashMap<>());
        }
    }

    /**
     * Fetches the target object from the first target item's agent system, using the object name
     * held in the configuration's metadata for that item. The metadata map must have an entry for
     * that item, since it is dereferenced without a check. If the metadata marks the object as
     * absent, the method returns empty without contacting the agent.
     */
    private <T> Optional<T> loadActualObjectStateFromTargetAgentSystem(Landscape landscape, CurrentTransportConfiguration transportConfiguration, boolean batchMode) {
        LandscapeItem targetLandscapeItem = landscape.getTargetLandscapeItems().get(0);
        TransportConfigurationObjectMetadata targetObjectMetadata = transportConfiguration.getLandscapeItemToTransportConfigurationObjectMetadataMap().get(targetLandscapeItem.getId());
        if (!targetObjectMetadata.isExists()) {
            return Optional.empty();
        }

        // The agent is loaded within the landscape's organization, and the locator returns the
        // parameter-holding object for the configuration's data type, possibly null.
        Agent targetAgent = agentDao.getByIdAndOrganizationId(targetLandscapeItem.getAgentId(), landscape.getOrganizationId(), batchMode);
        return Optional.ofNullable(
                transportConfigurationServiceLocator.getObjectWhichContainsParametersFromAgentSystem(
                        transportConfiguration.getTransportConfigurationData().getType(),
                        targetObjectMetadata.getObjectName(),
                        targetAgent,
                        batchMode
                )
        );
    }

}
