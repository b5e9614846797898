package com.garravan.irt.changetracking;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.CpiObjectShortInfo;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.TrackedObjectToTrackedObjectLink;
import com.garravan.irt.common.model.ctt.CpiIFlowDistributionConfig;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TagDao;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.devops.landscape.LandscapeSearchService;
import com.garravan.irt.devops.landscape.LandscapeService;
import com.garravan.irt.service.LicenseService;
import com.garravan.irt.service.UserService;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Helpers that build blob entries and tracked-object links on top of the DAOs held by
 * TrackedObjectsService.
 */
@Service
public class TrackedObjectsUtilsService extends TrackedObjectsService {

    private static final Logger log = LoggerFactory.getLogger(TrackedObjectsUtilsService.class);

    public TrackedObjectsUtilsService(
        TrackedObjectDao trackedObjectDao,
        BlobStoreEntryDao blobStoreEntryDao,
        TicketDao ticketDao,
        AgentDao agentDao,
        TagDao tagDao,
        LicenseService licenseService,
        TrackedObjectDeletionService trackedObjectDeletionService,
        UserService userService,
        LandscapeService landscapeService,
        LandscapeSearchService landscapeSearchService,
        RequestContextCreationService requestContextCreationService
    ) {
        super(
            trackedObjectDao,
            blobStoreEntryDao,
            ticketDao,
            agentDao,
            tagDao,
            licenseService,
            trackedObjectDeletionService,
            userService,
            landscapeService,
            landscapeSearchService,
            requestContextCreationService
        );
    }

    /**
     * Builds an unsaved payload entry with the configuration serialized as a named JSON blob; the
     * caller is responsible for persisting it.
     */
    public BlobStoreEntry createBlobStoreEntryForCpiIFlowDistributionConfig(
        CpiIFlowDistributionConfig cpiIFlowDistributionConfigModel,
        TrackedObject cpiIFlowDistributionConfig,
        String organizationId
    ) throws IOException {
        byte[] payload = CpiIFlowDistributionConfig.getPayloadFromCpiIFlowDistributionConfig(cpiIFlowDistributionConfigModel);
        BlobStoreEntry payloadEntry = new BlobStoreEntry();
        payloadEntry.setOrganizationId(organizationId);
        payloadEntry.setEntryType(BlobStoreEntryType.TRACKED_OBJECT_PAYLOAD);
        payloadEntry.setPayload(payload);
        // Compresses the payload before the metadata is set, so the stored bytes are the
        // compressed form.
        payloadEntry.compress();
        payloadEntry.setCreationDate(new Date());

        payloadEntry.getDeserializedAdditionalData().setName(cpiIFlowDistributionConfig.getName());
        payloadEntry.getDeserializedAdditionalData().setExtension("json");

        // Additional data is edited through the deserialized view and only reaches the entry once
        // serialized back here.
        payloadEntry.serializeAdditionalData();

        return payloadEntry;
    }

    /**
     * Adds the parent-child link only when it is missing, so repeated calls with the same pair
     * store it once.
     */
    public void addLinkBetweenParentObjectAndChildObject(String parentId, String childId, boolean batchMode) {
        TrackedObjectToTrackedObjectLink trackedObjectToTrackedObjectLink = new TrackedObjectToTrackedObjectLink();
        trackedObjectToTrackedObjectLink.setParentId(parentId);
        trackedObjectToTrackedObjectLink.setChildId(childId);
        trackedObjectToTrackedObjectLink.setCreationDate(new Date());
        if (!trackedObjectDao.isLinkToTrackedObjectExists(trackedObjectToTrackedObjectLink, batchMode)) {
            trackedObjectDao.addLinkToTrackedObject(trackedObjectToTrackedObjectLink, batchMode);
        }
    }

    /**
     * Returns tracked iFlows keyed by name: every iFlow of a chain, or just the single iFlow the
     * integration object refers to.
     */
    public Map<String, TrackedObject> getIflowTrackedObjectsMap(IntegrationObject integrationObject, boolean batchMode) {
        CpiIntegrationObjectData cpiIntegrationObjectData = integrationObject.getCpiIntegrationObjectData();
        Map<String, TrackedObject> trackedObjectsMap = new HashMap<>();
        if (integrationObject.getObjectType() == IntegrationObjectType.CHAIN) {
            // Fails early when the chain lacks its sender or chained iFlows, before the search
            // runs on an incomplete name list.
            integrationObject.throwExceptionIfSenderOrChainedIFlowsAreMissedInIFlowChain();
            TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(integrationObject.getOrganizationId());
            trackedObjectSearchCriteria.setAgentId(integrationObject.getAgentId());
            trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.CPI_IFLOW));
            trackedObjectSearchCriteria.setObjectNames(
                integrationObject.getCpiIntegrationObjectData().getIflowChainTechnicalNames()
            );
            // Only the latest, non-deleted CPI iFlow versions of this agent are searched, so each
            // name should map to one current object.
            trackedObjectSearchCriteria.setIsLastObjects(true);
            trackedObjectSearchCriteria.setIsDeleted(false);
            List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
            for (TrackedObject trackedObject : trackedObjects) {
                // If names still repeat, the last result wins because put overwrites earlier
                // entries with the same key.
                trackedObjectsMap.put(trackedObject.getName(), trackedObject);
            }
        } else {
            // A non-chain object holds the tracked object id in its additional data; a lookup
            // returning null fails at getName below.
            TrackedObject iflowTrackedObject = trackedObjectDao.getByIdAndOrganizationId(
                cpiIntegrationObjectData.getDeserializedAdditionalData().getTrackedObjectId(),
                integrationObject.getOrganizationId(),
                batchMode
            );
            trackedObjectsMap.put(
                iflowTrackedObject.getName(),
                iflowTrackedObject
            );
        }
        return trackedObjectsMap;
    }

    /**
     * Maps object name to the latest tracked object for the main iFlow and every subsequent iFlow
     * it lists.
     */
    public Map<String, TrackedObject> getIflowTrackedObjectMapForCurrentIFlowAndItsSubsequentIFlows(IntegrationObject integrationObject, boolean batchMode) {
        CpiIntegrationObjectData cpiIntegrationObjectData = integrationObject.getCpiIntegrationObjectData();

        Map<String, TrackedObject> trackedObjectsMap = new HashMap<>();

        TrackedObject mainTrackedObject = trackedObjectDao.getByIdAndOrganizationId(cpiIntegrationObjectData.getDeserializedAdditionalData().getTrackedObjectId(), integrationObject.getOrganizationId(), batchMode);
        // The main object is put first, so a subsequent iFlow with the same name overwrites it in
        // the map.
        trackedObjectsMap.put(mainTrackedObject.getName(), mainTrackedObject);
        // Skips the search when no subsequent iFlows exist; a subsequent iFlow that is not found
        // is silently absent from the result.
        if (!cpiIntegrationObjectData.getDeserializedAdditionalData().getSubsequentIflows().isEmpty()) {
            TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(integrationObject.getOrganizationId());
            trackedObjectSearchCriteria.setAgentId(integrationObject.getAgentId());
            trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.CPI_IFLOW));
            trackedObjectSearchCriteria.setObjectNames(Utils.getValuesList(cpiIntegrationObjectData.getDeserializedAdditionalData().getSubsequentIflows(), CpiObjectShortInfo::getTechnicalName));
            trackedObjectSearchCriteria.setIsLastObjects(true);
            trackedObjectSearchCriteria.setIsDeleted(false);

            List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
            for (TrackedObject trackedObject : trackedObjects) {
                trackedObjectsMap.put(trackedObject.getName(), trackedObject);
            }
        }
        return trackedObjectsMap;
    }
}
