/*
 * Deletes tracked objects together with the records that point at them. Deletion can be started by
 * an agent, by a list of group ids, by a list of objects, or by a single object whose neighbouring
 * versions are linked to each other first. Each public entry point gathers up to three id lists
 * (object ids, group ids and payload blob ids) and passes them to one private routine. That
 * routine clears group-scoped records first, then object links and the objects themselves, and
 * payload blobs last. Name mappings of deleted groups are cleaned up by helpers that look up CPI,
 * API management and PRO landscapes for their source landscape item ids.
 */
package com.garravan.irt.changetracking;

import com.garravan.commons.Assert;
import com.garravan.irt.changetracking.deletion.dto.UpdatedNeighbourTrackedObjects;
import com.garravan.irt.common.dto.criteria.LandscapeSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectNameMappingSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.devops.CompositeLandscape;
import com.garravan.irt.common.model.devops.TrackedObjectNameMapping;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.projection.TrackedObjectProjectionWithAllForeignKeys;
import com.garravan.irt.common.util.Validator;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.CpiEndpointDao;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.dao.daowrapper.ScriptTestCaseDao;
import com.garravan.irt.dao.daowrapper.TagDao;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectNameMappingDao;
import com.garravan.irt.dao.daowrapper.TransportConfigurationDao;
import com.garravan.irt.devops.landscape.domain.CompositeLandscapeSearchService;
import com.garravan.irt.devops.landscape.dto.request.SearchCompositeLandscapesRequest;
import com.garravan.irt.devops.transport.TransportDeletionService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Contains all methods used for deletion of {@link TrackedObject}s by other entities ids
 *
 */
@Service
public class TrackedObjectDeletionService {

    private static final Logger log = LoggerFactory.getLogger(TrackedObjectDeletionService.class);

    private final AgentDao agentDao;

    private final BlobStoreEntryDao blobStoreEntryDao;

    private final TrackedObjectDao trackedObjectDao;

    private final TicketDao ticketDao;

    private final TransportConfigurationDao transportConfigurationDao;

    private final TagDao tagDao;

    private final TrackedObjectNameMappingDao trackedObjectNameMappingDao;

    private final LandscapeDao landscapeDao;

    private final CpiEndpointDao cpiEndpointDao;

    private final ScriptTestCaseDao scriptTestCaseDao;

    private final TransportDeletionService transportDeletionService;

    private final CompositeLandscapeSearchService compositeLandscapeSearchService;

    /**
     * Spring supplies every collaborator through this constructor, and each one is stored in the
     * field of the same type.
     */
    public TrackedObjectDeletionService(
            AgentDao agentDao,
            BlobStoreEntryDao blobStoreEntryDao,
            TrackedObjectDao trackedObjectDao,
            TicketDao ticketDao,
            TransportConfigurationDao transportConfigurationDao,
            TagDao tagDao, TrackedObjectNameMappingDao trackedObjectNameMappingDao,
            LandscapeDao landscapeDao,
            CpiEndpointDao cpiEndpointDao,
            ScriptTestCaseDao scriptTestCaseDao,
            TransportDeletionService transportDeletionService,
            CompositeLandscapeSearchService compositeLandscapeSearchService
    ) {
        this.agentDao = agentDao;
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.trackedObjectDao = trackedObjectDao;
        this.transportConfigurationDao = transportConfigurationDao;
        this.ticketDao = ticketDao;
        this.tagDao = tagDao;
        this.trackedObjectNameMappingDao = trackedObjectNameMappingDao;
        this.landscapeDao = landscapeDao;
        this.cpiEndpointDao = cpiEndpointDao;
        this.scriptTestCaseDao = scriptTestCaseDao;
        this.transportDeletionService = transportDeletionService;
        this.compositeLandscapeSearchService = compositeLandscapeSearchService;
    }

    /**
     * Deletes every tracked object recorded for the agent, along with their groups' records and
     * their payloads, then resets the agent's per-type last change dates. A null agentId, or an id
     * that loads no agent, makes Assert fail before anything is deleted.
     */
    @Transactional
    public void deleteWithRelatingObjectsByAgentId(String agentId, String organizationId) {
        log.debug("#deleteWithRelatingObjectsByAgentId(String agentId, String organizationId): {}, {}", agentId, organizationId);
        // Fixed to false, so every DAO call in this method runs with batch mode off.
        boolean batchMode = false;
        Assert.notNull(agentId, "Agent Id must be not null!");
        Agent agent = agentDao.getById(agentId, batchMode);
        Assert.notNull(agent, String.format("Agent with id = '%s' wasn't found!", agentId));

        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setAgentId(agentId);

        // The loop reads only the id, group id, payload id and internal payload id of each row,
        // which is all the private delete routine needs.
        List<TrackedObjectProjectionWithAllForeignKeys> trackedObjectProjectionWithAllForeignKeysList = trackedObjectDao.searchTrackedObjectProjectionWithAllForeignKeysByCriteria(trackedObjectSearchCriteria, batchMode);
        List<String> trackedObjectsIds = new ArrayList<>();
        // A set because versions of one object share a group id: three versions in one group add
        // one group id, which keeps duplicates out of the group-level deletes.
        Set<String> groupIds = new HashSet<>();
        List<String> payloadIds = new ArrayList<>();
        for (TrackedObjectProjectionWithAllForeignKeys trackedObjectProjectionWithAllForeignKeys : trackedObjectProjectionWithAllForeignKeysList) {
            trackedObjectsIds.add(trackedObjectProjectionWithAllForeignKeys.getId());
            groupIds.add(trackedObjectProjectionWithAllForeignKeys.getGroupId());
            if (trackedObjectProjectionWithAllForeignKeys.getPayloadId() != null) {
                payloadIds.add(trackedObjectProjectionWithAllForeignKeys.getPayloadId());
            }
            if (trackedObjectProjectionWithAllForeignKeys.getInternalPayloadId() != null) {
                payloadIds.add(trackedObjectProjectionWithAllForeignKeys.getInternalPayloadId());
            }
        }

        // Only API management agents take this branch. Their API proxy archive ids sit in the
        // objects' additional data, so API proxies are searched again as full objects and their
        // archive ids are added as payloads to delete.
        if (agent.getPlatform().equals(Platform.API_MANAGEMENT)) {
            trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
            trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.API_PROXY));
            trackedObjectSearchCriteria.setAgentId(agent.getId());
            List<TrackedObject> apiProxies = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
            for (TrackedObject apiProxy : apiProxies) {
                if (apiProxy.getDeserializedAdditionalData().getApiProxyArchiveId() != null) {
                    payloadIds.add(apiProxy.getDeserializedAdditionalData().getApiProxyArchiveId());
                }
            }
        }

        // The organization id comes from the loaded agent here, while the organizationId parameter
        // only scoped the two searches above.
        deleteTrackedObjectsAndRelatedObjects(
                trackedObjectsIds,
                new ArrayList<>(groupIds),
                payloadIds,
                agent.getOrganizationId(),
                batchMode);
        // The map is cleared on the deserialized data and then serialized again, so the serialized
        // additional data holds the cleared map when the agent is updated.
        agent.getDeserializedAdditionalData().clearLastChangeDateByObjectTypeMap();
        agent.serializeAdditionalData();
        agentDao.update(agent, batchMode);
    }

    /**
     * Deletes every version in the given groups, then the records tied to those groups. An empty
     * id list makes the validator throw IllegalArgumentException before any search.
     */
    @Transactional
    public void deleteTrackedObjectsWithRelatedObjectsByGroupIds(List<String> trackedObjectGroupIds, String organizationId, boolean batchMode) {
        log.debug("#deleteTrackedObjectsWithRelatedObjectsByIds(List<String> trackedObjectGroupIds, String organizationId, boolean batchMode): {}, {}, {}", trackedObjectGroupIds, organizationId, batchMode);

        Validator<IllegalArgumentException> validator = new Validator<>(IllegalArgumentException::new, false, "");
        validator.requireCollectionIsNotEmpty(trackedObjectGroupIds, "Tracked object ids list must be not empty");

        TrackedObjectSearchCriteria trackedObjectSearchCriteria = TrackedObjectSearchCriteria.builder(organizationId).groupIds(trackedObjectGroupIds).build();

        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);

        // This first pass removes the objects, their links and their payloads, keeping shared
        // payloads that other objects still use. Group-scoped records are left for the next call.
        deleteTrackedObjectsWithRelatedObjectsWithoutRewiringNeighbours(trackedObjects, organizationId, batchMode);

        // The object-id and payload lists are null here, so the private routine skips those blocks
        // and deletes only the group-scoped records of these groups.
        deleteTrackedObjectsAndRelatedObjects(
                null,
                trackedObjectGroupIds,
                null,
                organizationId,
                batchMode);
    }

    /**
     * Deletes the given objects, their links and the payloads no other object uses. An empty group
     * list is passed, so transport configurations, tags, name mappings, unique keys, endpoints and
     * script test cases of the groups stay, and neighbouring versions are not linked to each
     * other.
     */
    @Transactional
    public void deleteTrackedObjectsWithRelatedObjectsWithoutRewiringNeighbours(List<TrackedObject> trackedObjects, String organizationId, boolean batchMode) {
        log.debug("#deleteTrackedObjectsVersionsWithRelatedObjects(List<TrackedObject> trackedObjects, String organizationId). trackedObjects size: {}, {}",
                CollectionUtils.size(trackedObjects), organizationId);
        List<String> trackedObjectsIds = new ArrayList<>();
        List<String> payloadIds = new ArrayList<>();
        Set<String> sharedPayloadIds = new HashSet<>();
        // Payloads of parent and child object types can be shared with other objects, so for these
        // types the payload id is only a candidate for deletion.
        List<TrackedObjectType> objectTypesWithSharedPayloads = new ArrayList<>();
        objectTypesWithSharedPayloads.addAll(TrackedObjectType.getParentObjectTypes());
        objectTypesWithSharedPayloads.addAll(TrackedObjectType.getChildObjectTypes());
        for (TrackedObject trackedObject : trackedObjects) {
            trackedObjectsIds.add(trackedObject.getId());
            // For example, a non-shared type with payload p1 puts p1 straight on the delete list,
            // while a parent type with payload p2 puts p2 in the candidate set. Internal payload
            // ids and API proxy archive ids always go to the delete list, whatever the type.
            if (trackedObject.getPayloadId() != null && !objectTypesWithSharedPayloads.contains(trackedObject.getObjectType())) {
                payloadIds.add(trackedObject.getPayloadId());
            } else if (trackedObject.getPayloadId() != null && objectTypesWithSharedPayloads.contains(trackedObject.getObjectType())) {
                sharedPayloadIds.add(trackedObject.getPayloadId());
            }
            if (trackedObject.getInternalPayloadId() != null) {
                payloadIds.add(trackedObject.getInternalPayloadId());
            }
            if (trackedObject.getDeserializedAdditionalData().getApiProxyArchiveId() != null) {
                payloadIds.add(trackedObject.getDeserializedAdditionalData().getApiProxyArchiveId());
            }
        }

        // Any tracked object outside the deleted set still found with one of the candidate payload
        // ids keeps that payload alive. Only candidates referenced by no such object are added to
        // the delete list below.
        // For example, with candidates {p1, p2}, if an object still has p1, only p2 is deleted.
        List<TrackedObject> trackedObjectsWithSharedPayloads = trackedObjectDao.getTrackedObjectsByPayloadIds(organizationId, new ArrayList<>(sharedPayloadIds), batchMode);
        for (TrackedObject trackedObject : trackedObjectsWithSharedPayloads) {
            if (!trackedObjectsIds.contains(trackedObject.getId())) {
                sharedPayloadIds.remove(trackedObject.getPayloadId());
            }
        }

        // Candidates that survived the check join the payloads to delete. The set has already
        // removed duplicate candidates.
        payloadIds.addAll(sharedPayloadIds);

        deleteTrackedObjectsAndRelatedObjects(
                trackedObjectsIds,
                Collections.emptyList(),
                payloadIds,
                organizationId,
                batchMode
        );
    }

    /**
     * Takes one version out of its group's version chain, links its neighbours to each other, then
     * deletes it. For example, with A, B and C linked in that order, deleting B sets A's next to C
     * and C's previous to A.
     */
    @Transactional
    public UpdatedNeighbourTrackedObjects deleteTrackedObjectWithRelatedObjectsAndRewiringNeighbours(TrackedObject trackedObject, String organizationId, boolean batchMode) {
        log.debug("#deleteTrackedObjectWithRelatedObjectsAndRewiringNeighbours(TrackedObject trackedObject, String organizationId). trackedObject {}, organizationId {}", trackedObject, organizationId);

        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setGroupIds(Collections.singletonList(trackedObject.getGroupId()));
        // Unlike the rest of this class, this search and the updates below pass no batchMode
        // argument.
        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria);

        // Neighbours are looked up only among objects of the same group, so a version id pointing
        // outside the group counts as no neighbour.
        Optional<TrackedObject> nextTrackedObject = trackedObjects.stream().filter(trackedObjectToUpdate -> trackedObjectToUpdate.getId().equals(trackedObject.getNextVersionId())).findFirst();
        Optional<TrackedObject> previousTrackedObject = trackedObjects.stream().filter(trackedObjectToUpdate -> trackedObjectToUpdate.getId().equals(trackedObject.getPreviousVersionId())).findFirst();

        if (nextTrackedObject.isPresent() && previousTrackedObject.isPresent()) {
            nextTrackedObject.get().setPreviousVersionId(previousTrackedObject.get().getId());
            previousTrackedObject.get().setNextVersionId(nextTrackedObject.get().getId());
            trackedObjectDao.update(nextTrackedObject.get());
            trackedObjectDao.update(previousTrackedObject.get());
        } else if (nextTrackedObject.isPresent()) {
            nextTrackedObject.get().setPreviousVersionId(null);
            trackedObjectDao.update(nextTrackedObject.get());
        } else if (previousTrackedObject.isPresent()) {
            previousTrackedObject.get().setNextVersionId(null);
            trackedObjectDao.update(previousTrackedObject.get());
        }
        // The object is deleted after its neighbours are updated. The deletion also clears the
        // version pointers of the deleted object itself.
        deleteTrackedObjectsWithRelatedObjectsWithoutRewiringNeighbours(Collections.singletonList(trackedObject), organizationId, batchMode);
        // Returns the true-flag result when no neighbour was found. Otherwise both neighbours are
        // returned, and either one may be null.
        if (!nextTrackedObject.isPresent() && !previousTrackedObject.isPresent()) {
            return new UpdatedNeighbourTrackedObjects(true);
        } else {
            TrackedObject nextNeighbourTrackedObject = nextTrackedObject.orElse(null);
            TrackedObject previoustNeighbourTrackedObject = previousTrackedObject.orElse(null);
            return new UpdatedNeighbourTrackedObjects(nextNeighbourTrackedObject, previoustNeighbourTrackedObject);
        }
    }

    /**
     * Runs three blocks in a fixed order: group records, then object records, then payload blobs.
     * Each block is skipped when its list is null or empty. In the object block, transport items,
     * parent and child links, ticket links and version pointers are removed before deleteByIds
     * deletes the objects.
     */
    private void deleteTrackedObjectsAndRelatedObjects(
            List<String> trackedObjectIds,
            List<String> groupIds,
            List<String> payloadIds,
            String organizationId,
            boolean batchMode
    ) {
        if (CollectionUtils.isNotEmpty(groupIds)) {
            transportConfigurationDao.deleteByTrackedObjectGroupIds(groupIds, batchMode);
            tagDao.deleteTagToTrackedObjectGroupLinksByGroupIds(groupIds, batchMode);
            // Name mappings are cleaned up before the group's unique keys and endpoints are
            // removed.
            deleteTrackedObjectNameMappingsRelatedToObjectGroupIds(groupIds, organizationId, batchMode);
            trackedObjectDao.deleteTrackedObjectUniqueKeysByGroupIds(groupIds, batchMode);
            cpiEndpointDao.deleteByTrackedObjectGroupIds(groupIds, batchMode);
            scriptTestCaseDao.deleteByTrackedObjectGroupIds(groupIds, batchMode);
        }
        if (CollectionUtils.isNotEmpty(trackedObjectIds)) {
            transportDeletionService.deleteTransportItemsByTrackedObjectIds(trackedObjectIds, batchMode);
            trackedObjectDao.deleteTrackedObjectLinksByChildIds(trackedObjectIds, batchMode);
            trackedObjectDao.deleteTrackedObjectLinksByParentIds(trackedObjectIds, batchMode);
            ticketDao.deleteLinksOnTrackedObjectsByTrackedObjectIds(trackedObjectIds, batchMode);
            // Clears the previous and next version ids of the objects being deleted, just before
            // the objects themselves are deleted.
            trackedObjectDao.setNullPreviousVersionIdAndNextVersionId(trackedObjectIds, batchMode);
            trackedObjectDao.deleteByIds(trackedObjectIds, batchMode);
        }
        if (CollectionUtils.isNotEmpty(payloadIds)) {
            // Blobs are deleted last, after the objects that reference them are gone.
            blobStoreEntryDao.deleteByIds(payloadIds, batchMode);
        }
    }

    /**
     * Handles mappings in three steps: delete mapping chains for CPI and API management
     * landscapes, delete PRO mapping groups by correlation id, then set the group id to null on
     * any mapping of these groups in the organization that still remains.
     */
    private void deleteTrackedObjectNameMappingsRelatedToObjectGroupIds(List<String> trackedObjectGroupIds, String organizationId, boolean batchMode) {
        log.debug("#handleTrackedObjectGroupsDeletion(List<String> trackedObjectGroupIds, String organizationId, boolean batchMode): {}, {}, {}", trackedObjectGroupIds, organizationId, batchMode);
        deleteTrackedObjectNameMappingsForCpiAndApiMgmt(trackedObjectGroupIds, organizationId, batchMode);
        deleteTrackedObjectNameMappingsForPro(trackedObjectGroupIds, organizationId, batchMode);
        trackedObjectNameMappingDao.setGroupIdNullByTrackedObjectGroupIdsAndOrganizationId(trackedObjectGroupIds, organizationId, batchMode);
    }

    private void deleteTrackedObjectNameMappingsForCpiAndApiMgmt(List<String> trackedObjectGroupIds, String organizationId, boolean batchMode) {
        SearchCompositeLandscapesRequest searchCompositeLandscapesRequest = new SearchCompositeLandscapesRequest();
        searchCompositeLandscapesRequest.setPlatforms(Arrays.asList(Platform.CPI, Platform.API_MANAGEMENT));
        List<CompositeLandscape> compositeLandscapes = compositeLandscapeSearchService.searchCompositeLandscapes(searchCompositeLandscapesRequest, organizationId, batchMode);
        // Only the first landscape of each composite landscape supplies a source landscape item
        // id.
        List<String> sourceLandscapeItemIds = compositeLandscapes.stream()
                .map(compositeLandscape -> compositeLandscape.getLandscapes().get(0).getSourceLandscapeItemId())
                .collect(Collectors.toList());

        trackedObjectNameMappingDao.deleteChainsByLandscapeItemIdsAndGroupIds(sourceLandscapeItemIds, trackedObjectGroupIds, batchMode);
    }

    /**
     * Finds the source-side mappings of the groups within PRO landscapes. It then deletes every
     * mapping that shares one of their correlation ids, so mappings in the same correlation that
     * are not source-side are removed as well.
     */
    private void deleteTrackedObjectNameMappingsForPro(List<String> trackedObjectGroupIds, String organizationId, boolean batchMode) {
        LandscapeSearchCriteria landscapeSearchCriteria = new LandscapeSearchCriteria(organizationId);
        landscapeSearchCriteria.setPlatforms(Collections.singletonList(Platform.PRO));
        List<Landscape> landscapes = landscapeDao.searchByCriteria(landscapeSearchCriteria, batchMode);
        List<String> proSourceLandscapeItemIds = landscapes.stream()
                .map(Landscape::getSourceLandscapeItemId)
                .collect(Collectors.toList());

        List<TrackedObjectNameMapping> trackedObjectNameMappings = trackedObjectNameMappingDao.searchByCriteria(TrackedObjectNameMappingSearchCriteria.builder(organizationId)
                .trackedObjectGroupIds(trackedObjectGroupIds)
                .landscapeItemIds(proSourceLandscapeItemIds)
                .source(true)
                .build(), batchMode);
        // With no matching source mappings this list is empty, and the delete call below receives
        // an empty list.
        List<String> correlationIdsOfGroupsToDelete = trackedObjectNameMappings.stream()
                .map(TrackedObjectNameMapping::getCorrelationId)
                .collect(Collectors.toList());

        trackedObjectNameMappingDao.deleteByCorrelationIds(correlationIdsOfGroupsToDelete, batchMode);
    }
}
