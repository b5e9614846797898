/*
 * Data-access wrapper for tracked objects, the parent/child links between them and their unique
 * keys, delegating every query to a TrackedObjectsMapper obtained through
 * getMapperWithCurrentContext, with or without batch mode. Methods that take long id lists hand
 * them to performPartialOperation so each mapper call gets a sublist, and they gather the results
 * into one list or add up the counts. The criteria search picks the first list in the criteria
 * that exceeds MAX_NUMBER_OF_PARAMS and splits only that list. Payload loading goes through
 * BlobStoreEntryDao, and the link lookups join links with short infos to build parent-to-children
 * and child-to-parents maps.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.TrackedObjectPagePaginationSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.GeneralShortInfo;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.TrackedObjectToTrackedObjectLink;
import com.garravan.irt.common.model.TrackedObjectUniqueKey;
import com.garravan.irt.common.model.ctt.TrackedObjectDuplicate;
import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.projection.TrackedObjectProjectionWithAllForeignKeys;
import com.garravan.irt.dao.TrackedObjectsMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.ibatis.session.SqlSessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * The constructor takes both a regular and a "batchTrackedObjectsMapper" mapper. Passing batchMode
 * to getMapperWithCurrentContext is how each public method chooses between them.
 */
@Component
@DaoComponent
public class TrackedObjectDao extends AbstractDao<TrackedObjectsMapper> {

    private static final Logger log = LoggerFactory.getLogger(TrackedObjectDao.class);

    /**
     * Used only by initPayload to resolve a payload id into its blob store entry, in the same
     * batch mode as the object query.
     */
    private final BlobStoreEntryDao blobStoreEntryDao;

    public TrackedObjectDao(
        TrackedObjectsMapper mapper,
        @Qualifier("batchTrackedObjectsMapper")
            TrackedObjectsMapper batchMapper,
        BlobStoreEntryDao blobStoreEntryDao,
        SqlSessionFactory sqlSessionFactory
    ) {
        // The base class receives both mappers and the session factory. Every
        // getMapperWithCurrentContext call in this class relies on it.
        super(mapper, batchMapper, sqlSessionFactory);
        this.blobStoreEntryDao = blobStoreEntryDao;
    }

    public TrackedObject getById(String id) {
        return getMapperWithCurrentContext().getById(id);
    }

    public TrackedObject getById(String id, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getById(id);
    }

    /**
     * Routed through the private splitting search, so oversized id or name lists in the criteria
     * are queried in parts and the results concatenated.
     */
    public List<TrackedObject> searchByCriteria(TrackedObjectSearchCriteria trackedObjectSearchCriteria) {
        return searchByCriteria(trackedObjectSearchCriteria, getMapperWithCurrentContext()::searchByCriteria);
    }

    public List<TrackedObject> searchByCriteria(TrackedObjectSearchCriteria trackedObjectSearchCriteria, boolean batchMode) {
        return searchByCriteria(trackedObjectSearchCriteria, getMapperWithCurrentContext(batchMode)::searchByCriteria);
    }

    /**
     * Runs the same split search as searchByCriteria and turns the result into at most one object.
     */
    public Optional<TrackedObject> findOneByCriteria(TrackedObjectSearchCriteria trackedObjectSearchCriteria, boolean batchMode) {
        List<TrackedObject> foundObjects = searchByCriteria(trackedObjectSearchCriteria, getMapperWithCurrentContext(batchMode)::searchByCriteria);
        // More than one match is a broken expectation rather than a choice, so it throws instead
        // of picking the first. For example, 2 rows give "Found 2 objects by criteria but only 1
        // was expected".
        if (foundObjects.size() > 1) {
            throw new IllegalStateException(String.format("Found %d objects by criteria but only 1 was expected", foundObjects.size()));
        }
        if (foundObjects.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(foundObjects.get(0));
    }

    /**
     * Page content and getCountOfObjects take the same pagination criteria, so a caller can pair
     * the rows of one page with the total count. Neither call splits lists.
     */
    public List<TrackedObject> getObjectsOnPage(TrackedObjectPagePaginationSearchCriteria trackedObjectPagePaginationSearchCriteria, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getObjectsOnPage(trackedObjectPagePaginationSearchCriteria);
    }

    public int getCountOfObjects(TrackedObjectPagePaginationSearchCriteria trackedObjectPagePaginationSearchCriteria, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getCountOfObjects(trackedObjectPagePaginationSearchCriteria);
    }

    /**
     * Same splitting as searchByCriteria, only with a mapper method that returns projections
     * carrying the foreign keys, which is why the private search is generic in its result type.
     */
    public List<TrackedObjectProjectionWithAllForeignKeys> searchTrackedObjectProjectionWithAllForeignKeysByCriteria(TrackedObjectSearchCriteria trackedObjectSearchCriteria, boolean batchMode) {
        return searchByCriteria(trackedObjectSearchCriteria, getMapperWithCurrentContext(batchMode)::searchTrackedObjectProjectionWithAllForeignKeysByCriteria);
    }

    /**
     * Loads an agent's objects of one registry and type, honouring up to four optional list
     * filters. It uses one fully parameterised query when the lists are small and an in-memory
     * filter otherwise.
     */
    public List<TrackedObject> getExcludingGroupList(
            String agentId,
            RegistryType registryType,
            TrackedObjectType objectType,
            List<String> excludedGroupIds,
            List<String> objectNames,
            List<String> resourceObjectIds,
            Set<String> packageTrackedObjectNames,
            boolean batchMode
    ) {
        log.debug(
                "#getExcludingGroupList(String agentId, RegistryType registryType, TrackedObjectType objectType, List<String> excludedGroupIds, " +
                        "List<String> objectNames, List<String> resourceObjectIds, Set<String> packageTrackedObjectNames, " +
                        "TrackedObjectsMapper trackedObjectsMapper):\n{}, {}, {}, {}, {}, {}, {}",
                agentId, registryType, objectType, excludedGroupIds, objectNames, resourceObjectIds, packageTrackedObjectNames
        );
        // Counts the elements of all four list filters together, with null lists counting as 0.
        // For example, 3 excluded groups, 5 names, no package names and 2 resource ids give 10.
        int numberOfElementsInAllLists = CollectionUtils.size(excludedGroupIds);
        numberOfElementsInAllLists += CollectionUtils.size(objectNames);
        numberOfElementsInAllLists += CollectionUtils.size(packageTrackedObjectNames);
        numberOfElementsInAllLists += CollectionUtils.size(resourceObjectIds);

        // When the total fits, the database applies all filters in one call. Otherwise the query
        // runs with all list filters null and the loop below applies them.
        if (numberOfElementsInAllLists <= MAX_NUMBER_OF_PARAMS) {
            return
                    getMapperWithCurrentContext(batchMode).getExcludingGroupList(
                            agentId,
                            registryType,
                            objectType,
                            excludedGroupIds,
                            objectNames,
                            resourceObjectIds,
                            packageTrackedObjectNames
                    );
        } else {
            // too many parameters for one query: load without list filters and filter in memory
            List<TrackedObject> trackedObjects = getMapperWithCurrentContext(batchMode).getExcludingGroupList(
                    agentId, registryType, objectType, null, null, null, null
            );
            // In-memory equivalent of the filters: a null excludedGroupIds excludes nothing, and
            // empty or null objectNames and resourceObjectIds do not restrict. A null
            // packageTrackedObjectNames, or an object without a swc name, always passes the
            // package check. The list returned by the mapper is modified in place.
            CollectionUtils.filter(trackedObjects, trackedObject ->
                    (excludedGroupIds == null || !excludedGroupIds.contains(trackedObject.getGroupId())) &&
                            (CollectionUtils.isEmpty(objectNames) || objectNames.contains(trackedObject.getName())) &&
                            (CollectionUtils.isEmpty(resourceObjectIds) || resourceObjectIds.contains(trackedObject.getId())) &&
                            (packageTrackedObjectNames == null || trackedObject.getSwcName() == null ||
                                    packageTrackedObjectNames.contains(trackedObject.getSwcName()))
            );
            return trackedObjects;
        }
    }

    /**
     * Splits childIds into sublists and appends the links found for each sublist to one list, in
     * sublist order.
     */
    public List<TrackedObjectToTrackedObjectLink> getTrackedObjectToTrackedObjectLinksByChildIds(List<String> childIds, boolean batchMode) {
        int numberOfElementsInAllLists = CollectionUtils.size(childIds);
        List<TrackedObjectToTrackedObjectLink> consolidatedList = new ArrayList<>();
        // The consumer writes into the local consolidatedList. A sublist that yields nothing
        // simply adds nothing.
        performPartialOperation(
                numberOfElementsInAllLists,
                childIds,
                sublist ->
                        consolidatedList.addAll(getMapperWithCurrentContext(batchMode).getTrackedObjectToTrackedObjectLinksByChildIds(sublist))
        );
        return consolidatedList;
    }

    /**
     * Same chunked gathering as the child-id variant, reached through the shared helper
     * getTrackedObjectToTrackedObjectLinks.
     */
    public List<TrackedObjectToTrackedObjectLink> getTrackedObjectToTrackedObjectLinksByParentIds(List<String> parentIds, boolean batchMode) {
        return getTrackedObjectToTrackedObjectLinks(parentIds, getMapperWithCurrentContext(batchMode)::getTrackedObjectToTrackedObjectLinksByParentIds);
    }

    /**
     * The returned int is whatever the base-class helper makes of the mapper's per-call counts for
     * the id list. The same pattern holds for the other bulk updates and deletes below.
     */
    public int markDeleted(List<String> objectIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(objectIds, getMapperWithCurrentContext(batchMode)::markDeleted);
    }

    public int setNullPreviousVersionIdAndNextVersionId(List<String> objectIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(objectIds, getMapperWithCurrentContext(batchMode)::setNullPreviousVersionIdAndNextVersionId);
    }

    public int deleteByIds(List<String> objectIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(objectIds, getMapperWithCurrentContext(batchMode)::deleteByIds);
    }

    public int deleteTrackedObjectLinksByChildIds(List<String> childIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(childIds, getMapperWithCurrentContext(batchMode)::deleteTrackedObjectLinksByChildIds);
    }

    public int deleteTrackedObjectLinksByParentIds(List<String> parentIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(parentIds, getMapperWithCurrentContext(batchMode)::deleteTrackedObjectLinksByParentIds);
    }

    /**
     * The group ids come back in sublist order. Each sublist's results are appended without
     * removing repeats.
     */
    public List<String> getGroupIdsByObjectIds(List<String> objectIds, boolean batchMode) {
        int numberOfElementsInAllLists = CollectionUtils.size(objectIds);
        List<String> groupIds = new ArrayList<>();
        performPartialOperation(
                numberOfElementsInAllLists,
                objectIds,
                sublist ->
                        groupIds.addAll(getMapperWithCurrentContext(batchMode).getGroupIdsByObjectIds(sublist))
        );
        return groupIds;
    }

    /**
     * Chunks only the payload ids. Every sublist query is restricted to the same organizationId.
     */
    public List<TrackedObject> getTrackedObjectsByPayloadIds(String organizationId, List<String> payloadIds, boolean batchMode) {
        int numberOfElementsInAllLists = CollectionUtils.size(payloadIds);
        List<TrackedObject> trackedObjects = new ArrayList<>();
        performPartialOperation(
                numberOfElementsInAllLists,
                payloadIds,
                sublist ->
                        trackedObjects.addAll(getMapperWithCurrentContext(batchMode).getTrackedObjectsByPayloadIds(organizationId, sublist))
        );
        return trackedObjects;
    }

    public TrackedObject getByIdAndOrganizationId(String id, String organizationId) {
        return getMapperWithCurrentContext().getByIdAndOrganizationId(id, organizationId);
    }

    public TrackedObject getByIdAndOrganizationId(String id, String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getByIdAndOrganizationId(id, organizationId);
    }

    /**
     * Loads the object and then attaches its payload entry. If no object is found, or it has no
     * payload id, the object is returned as loaded (possibly null).
     */
    public TrackedObject getByIdAndOrganizationIdWithPayload(String id, String organizationId, boolean batchMode) {
        TrackedObject trackedObject = getMapperWithCurrentContext(batchMode).getByIdAndOrganizationId(id, organizationId);
        // Must run after the object is loaded, because it reads payloadId and organizationId from
        // the object.
        initPayload(trackedObject, batchMode);
        return trackedObject;
    }

    public List<String> getSwcNames(String agentId, RegistryType registryType, String organizationId) {
        return getMapperWithCurrentContext().getSwcNames(agentId, registryType, organizationId);
    }

    public int insert(TrackedObject trackedObject) {
        return getMapperWithCurrentContext().insert(trackedObject);
    }

    public int insert(TrackedObject trackedObject, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insert(trackedObject);
    }

    /**
     * Checks a single link. Callers can use it before addLinkToTrackedObject to avoid inserting
     * the same parent/child pair twice.
     */
    public boolean isLinkToTrackedObjectExists(TrackedObjectToTrackedObjectLink trackedObjectToTrackedObjectLink, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).isLinkToTrackedObjectExists(trackedObjectToTrackedObjectLink);
    }

    public int addLinkToTrackedObject(TrackedObjectToTrackedObjectLink trackedObjectToTrackedObjectLink, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).addLinkToTrackedObject(trackedObjectToTrackedObjectLink);
    }

    public List<String> getAllChildLinksByGroupId(String groupId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getAllChildLinksByGroupId(groupId);
    }

    public List<String> getAllChildLinksByObjectId(String id) {
        return getMapperWithCurrentContext().getAllChildLinksByObjectId(id);
    }

    public List<String> getAllChildLinksByObjectId(String id, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getAllChildLinksByObjectId(id);
    }

    public List<String> getAllParentLinksByObjectId(String id) {
        return getMapperWithCurrentContext().getAllParentLinksByObjectId(id);
    }

    public List<String> getAllParentLinksByObjectId(String id, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getAllParentLinksByObjectId(id);
    }

    public int update(TrackedObject trackedObject) {
        return getMapperWithCurrentContext().update(trackedObject);
    }

    public int update(TrackedObject trackedObject, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).update(trackedObject);
    }

    public int updatePayloadIdById(String payloadId, String id, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).updatePayloadIdById(payloadId, id);
    }

    public int updateAdditionalDataById(String additionalData, String id, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).updateAdditionalDataById(additionalData, id);
    }

    public int deleteTrackedObjectLink(String parentId, String childId) {
        return getMapperWithCurrentContext().deleteTrackedObjectLink(parentId, childId);
    }

    public int deleteTrackedObjectLink(String parentId, String childId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).deleteTrackedObjectLink(parentId, childId);
    }

    /**
     * Deletes each link by its parent and child ids.
     */
    public int deleteTrackedObjectLinksUsingCompositeKey(Collection<TrackedObjectToTrackedObjectLink> links, boolean batchMode) {
        // One mapper call per link. The counts are summed, so links that matched nothing add 0,
        // and an empty collection returns 0.
        int deletedLinks = 0;
        for (TrackedObjectToTrackedObjectLink link : links) {
            deletedLinks += deleteTrackedObjectLink(link.getParentId(), link.getChildId(), batchMode);
        }
        return deletedLinks;
    }

    /**
     * The latest, not deleted iFlows of the agent.
     */
    public List<TrackedObject> getCpiIFlows(String agentId, String organizationId, boolean batchMode) {
        // The organization goes into the criteria constructor, and the other filters are set one
        // by one: agent, CPI_IFLOW type only, last objects only, not deleted.
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setAgentId(agentId);
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.CPI_IFLOW));
        trackedObjectSearchCriteria.setIsLastObjects(true);
        trackedObjectSearchCriteria.setIsDeleted(false);
        // Uses the public batch-aware search, so the splitting logic applies even though these
        // criteria carry no big lists.
        return searchByCriteria(trackedObjectSearchCriteria, batchMode);
    }

    /**
     * Direct mapper call per organization, without any list splitting.
     */
    public List<TrackedObjectDuplicate> selectDuplicates(String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).selectDuplicates(organizationId);
    }

    public void insertTrackedObjectUniqueKey(TrackedObjectUniqueKey trackedObjectUniqueKey, boolean batchMode) {
        getMapperWithCurrentContext(batchMode).insertTrackedObjectUniqueKey(trackedObjectUniqueKey);
    }

    public void updateTrackedObjectUniqueKey(TrackedObjectUniqueKey trackedObjectUniqueKey, boolean batchMode) {
        getMapperWithCurrentContext(batchMode).updateTrackedObjectUniqueKey(trackedObjectUniqueKey);
    }

    /**
     * Looks up the key by agent, external id and swc id together. Any further meaning of the
     * result comes from the mapper.
     */
    public TrackedObjectUniqueKey selectTrackedObjectUniqueKey(String agentId, String externalId, String swcId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).selectTrackedObjectUniqueKey(agentId, externalId, swcId);
    }

    /**
     * Group ids are chunked through the void variant of the base helper, so no count is returned.
     */
    public void deleteTrackedObjectUniqueKeysByGroupIds(List<String> groupIds, boolean batchMode) {
        applyMethodWithStringCollectionArgumentAndThatReturnVoid(groupIds, getMapperWithCurrentContext(batchMode)::deleteTrackedObjectUniqueKeysByGroupIds);
    }

    /**
     * Counts how many of objectNames, trackedObjectIds and externalIds hold more than
     * BIG_COLLECTION_SIZE elements, with each list contributing at most 1. For example, 2
     * oversized lists give 2.
     */
    private int getNumberOfBigCollections(TrackedObjectSearchCriteria trackedObjectSearchCriteria) {
        int numberOfBigCollections = 0;

        if (CollectionUtils.size(trackedObjectSearchCriteria.getObjectNames()) > BIG_COLLECTION_SIZE) {
            numberOfBigCollections++;
        }
        if (CollectionUtils.size(trackedObjectSearchCriteria.getTrackedObjectIds()) > BIG_COLLECTION_SIZE) {
            numberOfBigCollections++;
        }
        if (CollectionUtils.size(trackedObjectSearchCriteria.getExternalIds()) > BIG_COLLECTION_SIZE) {
            numberOfBigCollections++;
        }

        return numberOfBigCollections;
    }

    /**
     * Sums the sizes of all nine list filters in the criteria, with null lists counting as 0. The
     * total is passed to performPartialOperation together with the one list being split.
     */
    private int getNumberOfElementsInAllLists(TrackedObjectSearchCriteria trackedObjectSearchCriteria) {
        int numberOfElementsInAllLists = 0;

        numberOfElementsInAllLists += CollectionUtils.size(trackedObjectSearchCriteria.getObjectNames());
        numberOfElementsInAllLists += CollectionUtils.size(trackedObjectSearchCriteria.getTrackedObjectIds());
        numberOfElementsInAllLists += CollectionUtils.size(trackedObjectSearchCriteria.getGroupIds());
        numberOfElementsInAllLists += CollectionUtils.size(trackedObjectSearchCriteria.getExternalIds());
        numberOfElementsInAllLists += CollectionUtils.size(trackedObjectSearchCriteria.getExternalVersionIds());
        numberOfElementsInAllLists += CollectionUtils.size(trackedObjectSearchCriteria.getHashes());
        numberOfElementsInAllLists += CollectionUtils.size(trackedObjectSearchCriteria.getSwcNames());
        numberOfElementsInAllLists += CollectionUtils.size(trackedObjectSearchCriteria.getExternalObjectAndSwcIds());
        numberOfElementsInAllLists += CollectionUtils.size(trackedObjectSearchCriteria.getExternalVersionAndSwcIds());

        return numberOfElementsInAllLists;
    }

    /**
     * Generic chunked link lookup: it applies the given mapper method to each sublist of ids and
     * concatenates the results into a fresh list.
     */
    private List<TrackedObjectToTrackedObjectLink> getTrackedObjectToTrackedObjectLinks(List<String> ids, Function<List<String>, List<TrackedObjectToTrackedObjectLink>> method) {
        int numberOfElementsInAllLists = CollectionUtils.size(ids);
        List<TrackedObjectToTrackedObjectLink> trackedObjectToTrackedObjectLinks = new ArrayList<>();
        performPartialOperation(
                numberOfElementsInAllLists,
                ids,
                sublist ->
                        trackedObjectToTrackedObjectLinks.addAll(
                                method.apply(sublist)
                        )
        );
        return trackedObjectToTrackedObjectLinks;
    }

    /**
     * Splits exactly one list of the criteria, the first oversized one in this order: externalIds,
     * externalVersionIds, objectNames, hashes, groupIds, swcNames, externalObjectAndSwcIds,
     * externalVersionAndSwcIds. If two lists are oversized, only the earlier one is split and the
     * later one is sent whole with every part.
     */
    private <R> List<R> searchByCriteria(TrackedObjectSearchCriteria trackedObjectSearchCriteria, Function<TrackedObjectSearchCriteria, List<R>> method) {
        int numberOfElementsInAllLists = getNumberOfElementsInAllLists(trackedObjectSearchCriteria);

        List<R> objects = new ArrayList<>();
        // A single copy is made, and each sublist overwrites one field of it before the mapper
        // call. All other filters therefore stay as the caller set them, and the caller's criteria
        // object is never modified.
        TrackedObjectSearchCriteria partialTrackedObjectSearchCriteria = TrackedObjectSearchCriteria.copyTrackedObjectSearchCriteria(trackedObjectSearchCriteria);

        // the first list that is too big is split into parts, each part is queried with a copy of the criteria
        if (CollectionUtils.size(trackedObjectSearchCriteria.getExternalIds()) > MAX_NUMBER_OF_PARAMS) {
            performPartialOperation(
                    numberOfElementsInAllLists,
                    trackedObjectSearchCriteria.getExternalIds(),
                    sublist -> {
                        partialTrackedObjectSearchCriteria.setExternalIds(sublist);
                        objects.addAll(method.apply(partialTrackedObjectSearchCriteria));
                    }
            );
        } else if (CollectionUtils.size(trackedObjectSearchCriteria.getExternalVersionIds()) > MAX_NUMBER_OF_PARAMS) {
            performPartialOperation(
                    numberOfElementsInAllLists,
                    trackedObjectSearchCriteria.getExternalVersionIds(),
                    sublist -> {
                        partialTrackedObjectSearchCriteria.setExternalVersionIds(sublist);
                        objects.addAll(method.apply(partialTrackedObjectSearchCriteria));
                    }
            );
        } else if (CollectionUtils.size(trackedObjectSearchCriteria.getObjectNames()) > MAX_NUMBER_OF_PARAMS) {
            performPartialOperation(
                    numberOfElementsInAllLists,
                    trackedObjectSearchCriteria.getObjectNames(),
                    sublist -> {
                        partialTrackedObjectSearchCriteria.setObjectNames(sublist);
                        objects.addAll(method.apply(partialTrackedObjectSearchCriteria));
                    }
            );
        } else if (CollectionUtils.size(trackedObjectSearchCriteria.getHashes()) > MAX_NUMBER_OF_PARAMS) {
            performPartialOperation(
                    numberOfElementsInAllLists,
                    trackedObjectSearchCriteria.getHashes(),
                    sublist -> {
                        partialTrackedObjectSearchCriteria.setHashes(sublist);
                        objects.addAll(method.apply(partialTrackedObjectSearchCriteria));
                    }
            );
        } else if (CollectionUtils.size(trackedObjectSearchCriteria.getGroupIds()) > MAX_NUMBER_OF_PARAMS) {
            performPartialOperation(
                    numberOfElementsInAllLists,
                    trackedObjectSearchCriteria.getGroupIds(),
                    sublist -> {
                        partialTrackedObjectSearchCriteria.setGroupIds(sublist);
                        objects.addAll(method.apply(partialTrackedObjectSearchCriteria));
                    }
            );
        } else if (CollectionUtils.size(trackedObjectSearchCriteria.getSwcNames()) > MAX_NUMBER_OF_PARAMS) {
            performPartialOperation(
                    numberOfElementsInAllLists,
                    trackedObjectSearchCriteria.getSwcNames(),
                    sublist -> {
                        partialTrackedObjectSearchCriteria.setSwcNames(sublist);
                        objects.addAll(method.apply(partialTrackedObjectSearchCriteria));
                    }
            );
        } else if (CollectionUtils.size(trackedObjectSearchCriteria.getExternalObjectAndSwcIds()) > MAX_NUMBER_OF_PARAMS) {
            performPartialOperation(
                    numberOfElementsInAllLists,
                    trackedObjectSearchCriteria.getExternalObjectAndSwcIds(),
                    sublist -> {
                        partialTrackedObjectSearchCriteria.setExternalObjectAndSwcIds(sublist);
                        objects.addAll(method.apply(partialTrackedObjectSearchCriteria));
                    }
            );
        } else if (CollectionUtils.size(trackedObjectSearchCriteria.getExternalVersionAndSwcIds()) > MAX_NUMBER_OF_PARAMS) {
            performPartialOperation(
                    numberOfElementsInAllLists,
                    trackedObjectSearchCriteria.getExternalVersionAndSwcIds(),
                    sublist -> {
                        partialTrackedObjectSearchCriteria.setExternalVersionAndSwcIds(sublist);
                        objects.addAll(method.apply(partialTrackedObjectSearchCriteria));
                    }
            );
        } else {
            // With no list above the limit, the tracked-object ids are the list handed over for
            // splitting, whether they are large, small or absent. The results of all parts are
            // concatenated.
            performPartialOperation(
                    numberOfElementsInAllLists,
                    trackedObjectSearchCriteria.getTrackedObjectIds(),
                    sublist -> {
                        partialTrackedObjectSearchCriteria.setTrackedObjectIds(sublist);
                        objects.addAll(method.apply(partialTrackedObjectSearchCriteria));
                    }
            );
        }
        // The parts are not deduplicated, so an object matched by two different sublists would
        // appear twice.
        return objects;
    }

    /**
     * Splits only the object ids. Each sublist call receives the full childObjectTypes list.
     */
    public List<TrackedObject> getChildObjectsByIdsAndObjectTypes(
            List<String> trackedObjectIds, List<TrackedObjectType> childObjectTypes, boolean batchMode
    ) {
        return applyMethodWithStringCollectionArgumentAndTrackedObjectTypesAndThatReturnList(
                trackedObjectIds, getMapperWithCurrentContext(batchMode)::getChildObjectsByIdsAndObjectTypes, childObjectTypes
        );
    }

    /**
     * Fills payloadEntry from the blob store using the object's own payload id and organization
     * id, in the caller's batch mode.
     */
    public void initPayload(TrackedObject trackedObject, boolean batchMode) {
        // No object or no payload id means nothing to load, and the object is left untouched.
        if (trackedObject == null || trackedObject.getPayloadId() == null) {
            return;
        }
        trackedObject.setPayloadEntry(
                blobStoreEntryDao.getByIdAndOrganizationId(
                        trackedObject.getPayloadId(), trackedObject.getOrganizationId(), batchMode
                )
        );
    }

    /**
     * Builds, for each given parent id, the list of short infos of its children whose type is in
     * childObjectTypes. It needs three steps: fetch the links, fetch short infos for all linked
     * children at once, then join them by id.
     */
    public Map<String, List<TrackedObjectShortInfo>> getParentIdToChildrenMap(
            Collection<String> parentIds, List<TrackedObjectType> childObjectTypes, boolean batchMode
    ) {
        // A null input gives an immutable empty map. An empty collection instead continues and
        // ends with an empty HashMap.
        if (parentIds == null) {
            return Collections.emptyMap();
        }
        Map<String, List<TrackedObjectShortInfo>> parentIdToChildrenMap = new HashMap<>();
        // The collection is copied into an ArrayList because the chunking helpers take a List.
        List<TrackedObjectToTrackedObjectLink> links =
                getTrackedObjectLinksByParentIdsAndChildObjectTypes(new ArrayList<>(parentIds), childObjectTypes, batchMode);
        // Groups the child ids under their parent id. For example, links (P1,C1), (P1,C2), (P2,C3)
        // give P1→[C1,C2] and P2→[C3].
        Map<String, List<String>> parentIdToChildIds = Utils.buildMultiValueMapFromList(
                links,
                TrackedObjectToTrackedObjectLink::getParentId,
                TrackedObjectToTrackedObjectLink::getChildId
        );
        // Collects the distinct child ids from all links, so each child is fetched once even when
        // several parents share it.
        List<TrackedObjectShortInfo> childObjects =
                getTrackedObjectShortInfoListByIds(new ArrayList<>(Utils.getValuesSet(links, TrackedObjectToTrackedObjectLink::getChildId)), batchMode);
        Map<String, TrackedObjectShortInfo> childObjectsMap = Utils.buildIdToObjectMap(childObjects, GeneralShortInfo::getId);
        // Iterates the caller's ids rather than the map keys, so the entries follow the requested
        // parents. If a parent is repeated, its entry is simply written again with the same
        // content.
        for (String parentId : parentIds) {
            List<String> childIds = parentIdToChildIds.get(parentId);
            // Parents without any matching link get no entry at all, so callers must expect get()
            // to return null for them.
            if (CollectionUtils.isEmpty(childIds)) {
                continue;
            }
            List<TrackedObjectShortInfo> childrenForParent = new ArrayList<>();
            for (String childId : childIds) {
                TrackedObjectShortInfo childObject = childObjectsMap.get(childId);
                // A linked child with no short info is skipped. If in the example above only C1
                // and C3 are found, the result is P1→[C1] and P2→[C3]. A parent whose children are
                // all missing still gets an empty list.
                if (childObject == null) {
                    continue;
                }
                childrenForParent.add(childObject);
            }
            parentIdToChildrenMap.put(parentId, childrenForParent);
        }
        return parentIdToChildrenMap;
    }

    /**
     * Convenience overload that always uses the non-batch mapper.
     */
    public Map<String, List<TrackedObjectShortInfo>> getChildIdToParentsMap(
            Collection<String> childIds, List<TrackedObjectType> parentObjectTypes
    ) {
        return getChildIdToParentsMap(childIds, parentObjectTypes, false);
    }

    /**
     * Mirror of getParentIdToChildrenMap with the roles swapped: it fetches links by child id
     * filtered by parent type, loads short infos for the distinct parent ids, and joins them per
     * child. It has the same null, missing-link and missing-info rules.
     */
    public Map<String, List<TrackedObjectShortInfo>> getChildIdToParentsMap(
            Collection<String> childIds, List<TrackedObjectType> parentObjectTypes, boolean batchMode
    ) {
        if (childIds == null) {
            return Collections.emptyMap();
        }
        Map<String, List<TrackedObjectShortInfo>> childIdToParentsMap = new HashMap<>();
        List<TrackedObjectToTrackedObjectLink> links =
                getTrackedObjectLinksByChildIdsAndParentObjectTypes(new ArrayList<>(childIds), parentObjectTypes, batchMode);
        Map<String, List<String>> childIdToParentIds = Utils.buildMultiValueMapFromList(
                links,
                TrackedObjectToTrackedObjectLink::getChildId,
                TrackedObjectToTrackedObjectLink::getParentId
        );
        List<TrackedObjectShortInfo> parentObjects =
                getTrackedObjectShortInfoListByIds(new ArrayList<>(Utils.getValuesSet(links, TrackedObjectToTrackedObjectLink::getParentId)), batchMode);
        // Index of parent short infos by id, used for the join below. A linked parent without a
        // short info is skipped for that child.
        Map<String, TrackedObjectShortInfo> parentObjectsMap = Utils.buildIdToObjectMap(parentObjects, GeneralShortInfo::getId);
        for (String childId : childIds) {
            List<String> parentIds = childIdToParentIds.get(childId);
            if (CollectionUtils.isEmpty(parentIds)) {
                continue;
            }
            List<TrackedObjectShortInfo> parentsForChild = new ArrayList<>();
            for (String parentId : parentIds) {
                TrackedObjectShortInfo parentObject = parentObjectsMap.get(parentId);
                if (parentObject == null) {
                    continue;
                }
                parentsForChild.add(parentObject);
            }
            childIdToParentsMap.put(childId, parentsForChild);
        }
        return childIdToParentsMap;
    }

    /**
     * Chunks the parent ids. Each chunk is filtered by the same child object types, and the link
     * lists are concatenated.
     */
    public List<TrackedObjectToTrackedObjectLink> getTrackedObjectLinksByParentIdsAndChildObjectTypes(
            List<String> parentIds, List<TrackedObjectType> childObjectTypes, boolean batchMode
    ) {
        return applyMethodWithStringCollectionArgumentAndTrackedObjectTypesAndThatReturnList(
                parentIds, getMapperWithCurrentContext(batchMode)::getTrackedObjectLinksByParentIdsAndChildObjectTypes, childObjectTypes
        );
    }

    public List<TrackedObjectToTrackedObjectLink> getTrackedObjectLinksByChildIdsAndParentObjectTypes(
            List<String> childIds, List<TrackedObjectType> parentObjectTypes, boolean batchMode
    ) {
        return applyMethodWithStringCollectionArgumentAndTrackedObjectTypesAndThatReturnList(
                childIds, getMapperWithCurrentContext(batchMode)::getTrackedObjectLinksByChildIdsAndParentObjectTypes, parentObjectTypes
        );
    }

    /**
     * Chunked short-info lookup by ids, used by both map builders to resolve every linked object
     * in as few calls as the limit allows.
     */
    public List<TrackedObjectShortInfo> getTrackedObjectShortInfoListByIds(List<String> ids, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnList(
                ids, getMapperWithCurrentContext(batchMode)::getTrackedObjectShortInfoListByIds
        );
    }

    /**
     * Single mapper call for objects of the given types lacking the given tag, with no splitting
     * of the type set.
     */
    public List<TrackedObjectShortInfo> getUnTaggedObjectsByAgentAndObjectTypes(
            String agentId, Set<TrackedObjectType> trackedObjectTypes,
            String tagIdForUnMatchedObjects, boolean batchMode
    ) {
        return getMapperWithCurrentContext(batchMode).getUnTaggedObjectsByAgentAndObjectTypes(
                agentId, trackedObjectTypes, tagIdForUnMatchedObjects
        );
    }
    
    /**
     * Shared helper for mapper methods taking an id list plus a type list. It makes one direct
     * call when the ids fit the limit, and otherwise one call per sublist with the same types.
     */
    private <R> List<R> applyMethodWithStringCollectionArgumentAndTrackedObjectTypesAndThatReturnList(
            List<String> ids, BiFunction<List<String>, List<TrackedObjectType>, List<R>> method, List<TrackedObjectType> trackedObjectTypes
    ) {
        // CollectionUtils.size treats null as 0, so a null ids list takes the direct branch and is
        // passed to the mapper as null.
        int numberOfParams = CollectionUtils.size(ids);
        if (numberOfParams <= MAX_NUMBER_OF_PARAMS) {
            return method.apply(ids, trackedObjectTypes);
        } else {
            List<R> result = new ArrayList<>();
            // Results of each sublist call are appended in order into a fresh list. The type list
            // is reused unchanged for every call.
            performPartialOperation(
                    numberOfParams,
                    ids,
                    idsSublist -> result.addAll(method.apply(idsSublist, trackedObjectTypes))
            );
            return result;
        }
    }
}
