/*
 * Creates and removes parent-child links between tracked objects after a synchronization run for
 * one agent. buildLinksBetweenTrackedObjects walks the result one object type at a time and
 * reloads the latest versions of the created or updated objects. It then matches the references
 * stored in each object's additional data against other tracked objects in three ways: by external
 * version and swc id, by external object id and swc id, and by name. Two link sets are passed down
 * to every helper. One holds links known to exist and the other holds links confirmed during this
 * run; their difference decides which links get deleted. In non-forced runs the method then
 * carries links over from previous object versions to their new versions.
 */
package com.garravan.irt.changetracking.synchronization;

import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResultItem;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.TrackedObject.AdditionalData;
import com.garravan.irt.common.model.TrackedObjectToTrackedObjectLink;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.util.IrtUtils;
import com.garravan.irt.common.util.Wrapper;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;
import com.garravan.irt.pro.simplequery.ProSimpleQueryClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.collections4.SetUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import static com.garravan.commons.Utils.buildMultiValueMapFromList;
import static com.garravan.commons.Utils.getValuesList;
import static com.garravan.commons.Utils.getValuesSet;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.COMPONENT;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.PARTY;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.SYSTEM;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.getFileTransportObjectTypes;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.getTransportObjectTypes;
import static org.apache.commons.collections4.CollectionUtils.filter;
import static org.apache.commons.collections4.CollectionUtils.isEmpty;
import static org.apache.commons.collections4.CollectionUtils.isNotEmpty;

/**
 * Spring service with constructor injection through Lombok. It keeps no state between calls: every
 * working set is local to one buildLinksBetweenTrackedObjects call and is passed explicitly to the
 * private helpers.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ProTrackedObjectsLinkingService {

    /**
     * Source of every tracked object search and every link read, insert and delete made by this
     * service.
     */
    private final TrackedObjectDao trackedObjectDao;
    /**
     * Only used to fetch the swc id mapping from the remote system.
     */
    private final ProSimpleQueryClient proSimpleQueryClient;

    /**
     * Returns, for each swc id, an ordered set of other swc ids.
     * updateLinksThroughExternalObjectIdAndSwcIds tries these one position at a time when a
     * reference cannot be resolved with its own swc id. The connection settings come from the
     * agent.
     */
    public Map<String, LinkedHashSet<String>> querySoftwareVersionComponentsMap(Agent agent) {
        return proSimpleQueryClient.querySoftwareVersionComponentsMap(IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(agent));
    }

    /**
     * Runs inside one Spring transaction when called through the proxy, so every link insert and
     * delete below commits or rolls back together. The last argument is an output: the ids of
     * transport objects that became parents of new links are added to it. Deletion is computed
     * before the previous-version recovery and transport relinking steps, so links created in
     * those steps can never be deleted by the same call.
     */
    @Transactional
    public void buildLinksBetweenTrackedObjects(
        CttSynchronizationResult synchronizationResult,
        Agent agent,
        Set<String> linkedTransportTrackedObjectIds
    ) {
        log.info("Starting linking algorithm for PRO objects.");
        // Passed to every DAO call made from this method, and to most of the helpers below.
        boolean batchMode = true;
        // Links known to exist. DAO links are loaded into it only in forced mode; in both modes
        // every link inserted during the run is added to it, so a later step never inserts the
        // same link twice.
        Set<TrackedObjectToTrackedObjectLink> existentTrackedObjectLinks = new HashSet<>();
        // Links confirmed by the matching steps. In non-forced mode every link added to the
        // existent set inside the loop is also added here, so the deletion set computed after the
        // loop is empty and deletion only happens in forced rebuilds.
        Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks = new HashSet<>();

        log.debug("Linking integration PRO objects. Processing created objects.");
        // Maps previous version id to new version id for every updated object of every type, for
        // the recovery steps after the loop.
        Map<String, String> allUpdatedObjectIds = new HashMap<>();
        // Holds the objectsInfo key under which each previous version was reported. Child recovery
        // compares it with type titles.
        Map<String, String> previousVersionIdToTrackedObjectTypeTitle = new HashMap<>();

        // Loaded lazily and at most once: the agent's non-deleted integration directory
        // transports, which are relinked at the end of a non-forced run. It stays null if no
        // integration directory type was processed or the run is forced.
        List<TrackedObject> integrationDirectoryTransportTrackedObjects = null;
        List<String> changedIntegrationDirectoryTransportTrackedObjectIds = new ArrayList<>();
        List<String> changedIntegrationDirectoryObjectExternalObjectAndSwcIds = new ArrayList<>();

        // Fetched once per call, before the loop, even if no type later needs it.
        Map<String, LinkedHashSet<String>> swcIdsMapping = querySoftwareVersionComponentsMap(agent);

        for (Entry<String, CttSynchronizationResultItem> entry : synchronizationResult.getObjectsInfo().entrySet()) {
            String objectType = entry.getKey();
            CttSynchronizationResultItem resultItem = entry.getValue();
            log.debug("Processing {} objects. ", objectType);
            // In forced mode every type is processed even if nothing changed, so all of its links
            // can be rebuilt and checked.
            if (!synchronizationResult.isRebuildLinksForcefully()
                && CollectionUtils.isEmpty(resultItem.getCreatedObjectIds())
                && CollectionUtils.isEmpty(resultItem.getUpdatedObjectIds())
            ) {
                log.debug("No objects of type {} were created or updated and force linking is disabled, skipping current step.", objectType);
                continue;
            }

            TrackedObjectType trackedObjectType = resultItem.getObjectType();
            // The null check makes the transport search run only for the first integration
            // directory type reached.
            if (integrationDirectoryTransportTrackedObjects == null
                && !synchronizationResult.isRebuildLinksForcefully()
                && RegistryType.INTEGRATION_DIRECTORY.equals(trackedObjectType.registryType())
            ) {
                TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
                trackedObjectSearchCriteria.setAgentId(agent.getId());
                trackedObjectSearchCriteria.setObjectTypes(Arrays.asList(TrackedObjectType.ID_CTS_CHILD_TRANSPORT, TrackedObjectType.ID_FILE_TRANSPORT));
                trackedObjectSearchCriteria.setIsDeleted(false);
                integrationDirectoryTransportTrackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
            }

            // Pairs are previous id on the left and new id on the right; both are kept across
            // types for the recovery steps.
            if (CollectionUtils.isNotEmpty(resultItem.getUpdatedObjectIds())) {
                resultItem.getUpdatedObjectIds().forEach(updatedObjectEntry -> {
                    allUpdatedObjectIds.put(updatedObjectEntry.getLeft(), updatedObjectEntry.getRight());
                    previousVersionIdToTrackedObjectTypeTitle.put(updatedObjectEntry.getLeft(), objectType);
                });
            }

            List<String> trackedObjectIds;
            // In forced mode the id list is left null, so the search is limited only by agent,
            // type and the latest-version flag.
            if (synchronizationResult.isRebuildLinksForcefully()) {
                trackedObjectIds = null;
            } else {
                // Created ids plus the new-version ids of updated objects; the previous-version
                // ids are not searched here.
                trackedObjectIds = new ArrayList<>(resultItem.getCreatedObjectIds());
                trackedObjectIds.addAll(getValuesList(resultItem.getUpdatedObjectIds(), Pair::getRight));
            }
            TrackedObjectSearchCriteria createdObjectsSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
            createdObjectsSearchCriteria.setAgentId(agent.getId());
            createdObjectsSearchCriteria.setIsLastObjects(true);
            createdObjectsSearchCriteria.setObjectTypes(Collections.singletonList(trackedObjectType));
            createdObjectsSearchCriteria.setTrackedObjectIds(trackedObjectIds);
            List<TrackedObject> changedTrackedObjects = trackedObjectDao.searchByCriteria(createdObjectsSearchCriteria, batchMode);

            // Taken before the filter below, so that in forced mode links of every latest object
            // are loaded, including objects that reference nothing.
            List<String> lastVersionTrackedObjectIds = getValuesList(changedTrackedObjects, AbstractEntity::getId);
            // The filter changes the list in place: only objects that carry version/swc references
            // or name references stay. The matching steps below only need these objects.
            filter(
                changedTrackedObjects,
                trackedObject -> isNotEmpty(trackedObject.getDeserializedAdditionalData().getLinkedTrackedObjectExternalVersionAndSwcIds())
                    || isNotEmpty(trackedObject.getDeserializedAdditionalData().getLinkedTrackedObjectNames())
            );

            List<String> changedTrackedObjectIds = getValuesList(changedTrackedObjects, AbstractEntity::getId);
            // Remembered so the final transport relinking skips transports that were already
            // relinked here.
            if (TrackedObjectType.ID_CTS_CHILD_TRANSPORT.equals(trackedObjectType) || TrackedObjectType.ID_FILE_TRANSPORT.equals(trackedObjectType)) {
                changedIntegrationDirectoryTransportTrackedObjectIds.addAll(changedTrackedObjectIds);
            }
            // Collects the external id and swc id of each changed integration directory object.
            // The final transport relinking only considers references whose key is in this list.
            if (RegistryType.INTEGRATION_DIRECTORY.equals(trackedObjectType.registryType())) {
                changedIntegrationDirectoryObjectExternalObjectAndSwcIds.addAll(getValuesList(changedTrackedObjects, TrackedObject::getExternalIdAndSwcId));
            }

            // Forced mode loads every existing link in which a latest object of this type is the
            // parent or the child. A link that no matching step confirms again becomes a deletion
            // candidate.
            if (synchronizationResult.isRebuildLinksForcefully()) {
                existentTrackedObjectLinks.addAll(
                    trackedObjectDao.getTrackedObjectToTrackedObjectLinksByParentIds(lastVersionTrackedObjectIds, batchMode)
                );
                existentTrackedObjectLinks.addAll(
                    trackedObjectDao.getTrackedObjectToTrackedObjectLinksByChildIds(lastVersionTrackedObjectIds, batchMode)
                );
            }

            // Transports resolve references by external version and swc id and report the parent
            // ids that got new links. All other types resolve by external object id and swc id,
            // with fallback swc ids and then the bare external id.
            if (getTransportObjectTypes().contains(trackedObjectType)) {
                linkedTransportTrackedObjectIds.addAll(
                    updateLinksThroughExternalVersionAndSwcIds(
                        agent, trackedObjectType, changedTrackedObjects, existentTrackedObjectLinks,
                        processedTrackedObjectLinks, batchMode
                    )
                );
            } else {
                updateLinksThroughExternalObjectIdAndSwcIds(
                    agent, trackedObjectType, changedTrackedObjects, existentTrackedObjectLinks,
                    processedTrackedObjectLinks, swcIdsMapping, batchMode
                );
            }
            // Name-based references are resolved for every type in addition to the id-based step
            // above.
            updateLinksThroughObjectNames(
                agent, trackedObjectType, changedTrackedObjects, existentTrackedObjectLinks,
                processedTrackedObjectLinks, batchMode
            );
        }

        // Links known to exist that no matching step confirmed during this run.
        Set<TrackedObjectToTrackedObjectLink> linksForDeletion = new HashSet<>(SetUtils.difference(existentTrackedObjectLinks, processedTrackedObjectLinks));
        if (isNotEmpty(linksForDeletion)) {
            TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
            trackedObjectSearchCriteria.setIsDeleted(false);
            trackedObjectSearchCriteria.setIsLastObjects(true);
            // The endpoints are searched only among non-deleted latest objects of the registries
            // synchronized in this run, so links that point outside those registries are left
            // alone.
            trackedObjectSearchCriteria.setRegistryTypes(new ArrayList<>(synchronizationResult.getSynchronizedRegistries()));
            Set<String> objectIds = new HashSet<>();
            linksForDeletion.forEach(link -> {
                objectIds.add(link.getParentId());
                objectIds.add(link.getChildId());
            });
            trackedObjectSearchCriteria.setTrackedObjectIds(new ArrayList<>(objectIds));
            // Endpoints not returned here are deleted, not from the latest version, or outside the
            // synchronized registries.
            List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
            Set<String> objectIdsForLinksDeletion = new HashSet<>();
            Set<String> transportObjectIds = new HashSet<>();
            for (TrackedObject trackedObject : trackedObjects) {
                objectIdsForLinksDeletion.add(trackedObject.getId());
                // A found file transport parent is enough on its own for deletion, whatever the
                // child is.
                if (getFileTransportObjectTypes().contains(trackedObject.getObjectType())) {
                    transportObjectIds.add(trackedObject.getId());
                }
            }
            for (TrackedObjectToTrackedObjectLink link : linksForDeletion) {
                // The && binds tighter than the ||: a link is removed when both ends were found,
                // or when its parent is a found file transport.
                if (objectIdsForLinksDeletion.contains(link.getParentId()) && objectIdsForLinksDeletion.contains(link.getChildId()) || transportObjectIds.contains(link.getParentId())) {
                    trackedObjectDao.deleteTrackedObjectLink(link.getParentId(), link.getChildId(), batchMode);
                }
            }
        }

        // Recovery only runs in non-forced mode, where links of previous versions are not reloaded
        // into the existent set by the loop.
        if (!synchronizationResult.isRebuildLinksForcefully()) {
            // Links in which a previous version of an updated object is the child.
            List<TrackedObjectToTrackedObjectLink> parentLinksOfPreviousVersions = trackedObjectDao.getTrackedObjectToTrackedObjectLinksByChildIds(new ArrayList<>(allUpdatedObjectIds.keySet()), batchMode);
            Set<String> parentIds = getValuesSet(parentLinksOfPreviousVersions, TrackedObjectToTrackedObjectLink::getParentId);

            TrackedObjectSearchCriteria parentObjectsSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
            parentObjectsSearchCriteria.setAgentId(agent.getId());
            parentObjectsSearchCriteria.setTrackedObjectIds(new ArrayList<>(parentIds));
            // Only used to tell which of these parents are file transports; this search sets
            // neither the latest-version nor the deleted filter.
            parentObjectsSearchCriteria.setObjectTypes(TrackedObjectType.getFileTransportObjectTypes());
            List<TrackedObject> transportTrackedObjects = trackedObjectDao.searchByCriteria(parentObjectsSearchCriteria, batchMode);
            List<String> transportTrackedObjectIds = getValuesList(transportTrackedObjects, AbstractEntity::getId);

            // towards parent recovering
            Wrapper<Integer> newParentLinksCounter = new Wrapper<>(0);
            parentLinksOfPreviousVersions.forEach(parentLink -> {
                // Example: object X updated from P1 to P2, and link A to P1 exists. If A is
                // neither a previous version itself nor a file transport, link A to P2 is
                // inserted. Parents that are file transports are left out of this step.
                if (!allUpdatedObjectIds.containsKey(parentLink.getParentId()) && !transportTrackedObjectIds.contains(parentLink.getParentId())) {
                    TrackedObjectToTrackedObjectLink newLink = new TrackedObjectToTrackedObjectLink(
                        parentLink.getParentId(),
                        allUpdatedObjectIds.get(parentLink.getChildId())
                    );
                    // Checking the existent set avoids inserting a link a matching step already
                    // inserted in this run.
                    if (!existentTrackedObjectLinks.contains(newLink)) {
                        trackedObjectDao.addLinkToTrackedObject(newLink, batchMode);
                        existentTrackedObjectLinks.add(newLink);
                        newParentLinksCounter.setItem(newParentLinksCounter.getItem() + 1);
                    }
                }
            });
            log.debug("{} new links were added during indirect parent links recovering.", newParentLinksCounter.getItem());

            // towards child recovering
            List<TrackedObjectToTrackedObjectLink> childLinksOfPreviousVersions = trackedObjectDao.getTrackedObjectToTrackedObjectLinksByParentIds(new ArrayList<>(allUpdatedObjectIds.keySet()), batchMode);
            Wrapper<Integer> newChildLinksCounter = new Wrapper<>(0);
            childLinksOfPreviousVersions.forEach(childLink -> {
                String parentId = childLink.getParentId();
                String parentObjectTypeTitle = previousVersionIdToTrackedObjectTypeTitle.get(parentId);
                // Only previous versions recorded under the PARTY, COMPONENT or SYSTEM title pass
                // on their child links. A child that is itself a previous version is skipped, and
                // the new parent gets the same untouched child.
                if ((PARTY.getTitle().equals(parentObjectTypeTitle) || COMPONENT.getTitle().equals(parentObjectTypeTitle) || SYSTEM.getTitle().equals(parentObjectTypeTitle))
                    && !allUpdatedObjectIds.containsKey(childLink.getChildId())
                ) {
                    TrackedObjectToTrackedObjectLink newLink = new TrackedObjectToTrackedObjectLink(
                        allUpdatedObjectIds.get(parentId),
                        childLink.getChildId()
                    );
                    if (!existentTrackedObjectLinks.contains(newLink)) {
                        trackedObjectDao.addLinkToTrackedObject(newLink, batchMode);
                        existentTrackedObjectLinks.add(newLink);
                        newChildLinksCounter.setItem(newChildLinksCounter.getItem() + 1);
                    }
                }
            });
            log.debug("{} new links were added during indirect child links recovering.", newChildLinksCounter.getItem());

            // Keeps only transports not changed in this run. A null list is left as it is by
            // CollectionUtils.filter, and the isNotEmpty check then skips the step.
            filter(
                integrationDirectoryTransportTrackedObjects,
                transportTrackedObject -> !changedIntegrationDirectoryTransportTrackedObjectIds.contains(transportTrackedObject.getId())
            );
            // Unchanged transports whose references point to integration directory objects changed
            // in this run get their links to those objects.
            if (isNotEmpty(integrationDirectoryTransportTrackedObjects)) {
                linkedTransportTrackedObjectIds.addAll(
                    updateLinksWithTransportsThroughExternalVersionIds(
                        agent, changedIntegrationDirectoryObjectExternalObjectAndSwcIds, existentTrackedObjectLinks,
                        integrationDirectoryTransportTrackedObjects, batchMode
                    )
                );
            }
        }
        log.info("Linking algorithm for PRO objects has been processed.");
    }

    /**
     * Links each changed object, as parent, to the objects whose external version and swc id it
     * lists. Child object types are excluded from the targets. Returns the parent ids that got at
     * least one newly inserted link. Links that already existed are still marked as processed.
     */
    private Set<String> updateLinksThroughExternalVersionAndSwcIds(
        Agent agent,
        TrackedObjectType trackedObjectType,
        List<TrackedObject> changedTrackedObjects,
        Set<TrackedObjectToTrackedObjectLink> existentTrackedObjectLinks,
        Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks,
        boolean batchMode
    ) {
        Set<String> linkedParentTrackedObjectIds = new HashSet<>();
        Set<String> linkedObjectExternalObjectAndSwcIds = new HashSet<>();
        Map<String, List<String>> childExternalObjectAndSwcIdToParentTrackedObjectIdsMap = new HashMap<>();
        // Fills the key set and the key-to-parent-ids map from the changed objects' additional
        // data.
        handleLinkedTrackedObjectExternalObjectAndSwcIds(changedTrackedObjects, linkedObjectExternalObjectAndSwcIds, childExternalObjectAndSwcIdToParentTrackedObjectIdsMap);

        TrackedObjectSearchCriteria linkedObjectsSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        linkedObjectsSearchCriteria.setAgentId(agent.getId());
        // Child object types are excluded from the targets; the criteria carries neither the
        // latest-version nor the deleted filter.
        linkedObjectsSearchCriteria.setExternalVersionAndSwcIds(new ArrayList<>(linkedObjectExternalObjectAndSwcIds));
        linkedObjectsSearchCriteria.setExcludedTrackedObjectTypes(TrackedObjectType.getChildObjectTypes());
        List<TrackedObject> linkedTrackedObjects = getLinkedTrackedObjects(linkedObjectExternalObjectAndSwcIds, linkedObjectsSearchCriteria);
        // Nothing found means no new parents are reported and nothing is marked processed for this
        // type.
        if (CollectionUtils.isEmpty(linkedTrackedObjects)) {
            return linkedParentTrackedObjectIds;
        }

        Wrapper<Integer> newLinksCounter = new Wrapper<>(0);
        // Confirmed links are added to the shared processed set here, so they are kept out of
        // deletion.
        processedTrackedObjectLinks.addAll(
            linkTrackedObjectsByExternalVersionAndSwcId(
                linkedTrackedObjects,
                existentTrackedObjectLinks,
                linkedParentTrackedObjectIds,
                childExternalObjectAndSwcIdToParentTrackedObjectIdsMap,
                newLinksCounter,
                batchMode
            )
        );

        log.debug("{} new links were added during {} objects linking through external version and swc ids.", newLinksCounter.getItem(), trackedObjectType.getTitle());
        return linkedParentTrackedObjectIds;
    }

    /**
     * Makes the unchanged integration directory transports parents of the changed objects they
     * reference. Returns the transport ids that got new links. The key map is built from the
     * transports, and the key set is reduced to the keys reported by the changed objects.
     */
    private Set<String> updateLinksWithTransportsThroughExternalVersionIds(
        Agent agent,
        List<String> changedIntegrationDirectoryObjectExternalObjectAndSwcIds,
        Set<TrackedObjectToTrackedObjectLink> existentTrackedObjectLinks,
        List<TrackedObject> transportTrackedObjects,
        boolean batchMode
    ) {
        Set<String> linkedParentTrackedObjectIds = new HashSet<>();
        Set<String> linkedObjectExternalVersionAndSwcIds = new HashSet<>();
        Map<String, List<String>> childExternalVersionIdAndSwcIdToParentTrackedObjectIdsMap = new HashMap<>();
        handleLinkedTrackedObjectExternalObjectAndSwcIds(transportTrackedObjects, linkedObjectExternalVersionAndSwcIds, childExternalVersionIdAndSwcIdToParentTrackedObjectIdsMap);

        // Keeps only references whose key appears in the list from the main loop; keys of
        // unchanged objects are dropped.
        filter(linkedObjectExternalVersionAndSwcIds, changedIntegrationDirectoryObjectExternalObjectAndSwcIds::contains);

        TrackedObjectSearchCriteria linkedObjectsSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        linkedObjectsSearchCriteria.setAgentId(agent.getId());
        // Unlike the method above, these keys are passed to the search as external version ids.
        linkedObjectsSearchCriteria.setExternalVersionIds(new ArrayList<>(linkedObjectExternalVersionAndSwcIds));
        linkedObjectsSearchCriteria.setExcludedTrackedObjectTypes(TrackedObjectType.getChildObjectTypes());
        List<TrackedObject> linkedTrackedObjects = getLinkedTrackedObjects(linkedObjectExternalVersionAndSwcIds, linkedObjectsSearchCriteria);
        if (isEmpty(linkedTrackedObjects)) {
            return linkedParentTrackedObjectIds;
        }

        Wrapper<Integer> newLinksCounter = new Wrapper<>(0);
        // The processed links returned here are not used, since deletion has already been decided
        // by the time this method runs.
        linkTrackedObjectsByExternalVersionAndSwcId(
            linkedTrackedObjects,
            existentTrackedObjectLinks,
            linkedParentTrackedObjectIds,
            childExternalVersionIdAndSwcIdToParentTrackedObjectIdsMap,
            newLinksCounter,
            batchMode
        );

        log.debug("{} new links were added during objects linking with transports through external version ids", newLinksCounter.getItem());
        return linkedParentTrackedObjectIds;
    }

    /**
     * Creates a link from every parent id registered under a found object's external version and
     * swc id to that object. A found object whose key is not in the map is logged and skipped.
     * Returns every link built, new or already existing, and adds parents of newly inserted links
     * to linkedParentTrackedObjectIds.
     */
    private Set<TrackedObjectToTrackedObjectLink> linkTrackedObjectsByExternalVersionAndSwcId(
        List<TrackedObject> linkedTrackedObjects,
        Set<TrackedObjectToTrackedObjectLink> existentTrackedObjectLinks,
        Set<String> linkedParentTrackedObjectIds,
        Map<String, List<String>> childExternalVersionIdAndSwcIdToParentTrackedObjectIdsMap,
        Wrapper<Integer> newLinksCounter,
        boolean batchMode
    ) {
        Set<TrackedObjectToTrackedObjectLink> processedLinks = new HashSet<>();
        linkedTrackedObjects.forEach(linkedTrackedObject -> {
            // A search result whose key was never requested has no parent list to use; the object
            // is skipped instead of failing.
            if (!childExternalVersionIdAndSwcIdToParentTrackedObjectIdsMap.containsKey(linkedTrackedObject.getExternalVersionIdAndSwcId())) {
                log.warn("Unexpected state has been determined during linking of PRO object. versionIdAndSwcId {} of tracked object {} ({}) wasn't registered in the map before.",
                    linkedTrackedObject.getExternalVersionIdAndSwcId(), linkedTrackedObject.getName(), linkedTrackedObject.getId()
                );
                return;
            }
            // Several found objects with the same key are each linked to all parents under that
            // key.
            childExternalVersionIdAndSwcIdToParentTrackedObjectIdsMap.get(linkedTrackedObject.getExternalVersionIdAndSwcId()).forEach(parentTrackedObjectId -> {
                TrackedObjectToTrackedObjectLink newLink = new TrackedObjectToTrackedObjectLink(
                    parentTrackedObjectId,
                    linkedTrackedObject.getId()
                );

                // Recorded before the existence check, so links that already exist are confirmed
                // too and not deleted.
                processedLinks.add(newLink);
                if (!existentTrackedObjectLinks.contains(newLink)) {
                    trackedObjectDao.addLinkToTrackedObject(newLink, batchMode);
                    existentTrackedObjectLinks.add(newLink);
                    // Only parents of newly inserted links are reported.
                    linkedParentTrackedObjectIds.add(newLink.getParentId());
                    newLinksCounter.setItem(newLinksCounter.getItem() + 1);
                }
            });
        });
        return processedLinks;
    }

    /**
     * Resolves references by external object id and swc id in three stages. First the swc id
     * exactly as stored. Then, level by level, the alternative swc ids from swcIdsMapping. Last,
     * the bare external id with no swc id. Each stage removes the keys it resolved from the shared
     * map, so later stages only see what is still unresolved. Keys left after the last stage are
     * dropped without a link.
     */
    private void updateLinksThroughExternalObjectIdAndSwcIds(
        Agent agent,
        TrackedObjectType trackedObjectType,
        List<TrackedObject> changedTrackedObjects,
        Set<TrackedObjectToTrackedObjectLink> existentTrackedObjectLinks,
        Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks,
        Map<String, LinkedHashSet<String>> swcIdsMapping,
        boolean batchMode
    ) {
        Set<String> linkedObjectExternalObjectAndSwcIds = new HashSet<>();
        Map<String, List<String>> childExternalObjectIdAndSwcIdToParentTrackedObjectIdsMap = new HashMap<>();
        // The map keys come from the linked external version and swc id list, but they are
        // searched below as external object and swc ids.
        handleLinkedTrackedObjectExternalObjectAndSwcIds(changedTrackedObjects, linkedObjectExternalObjectAndSwcIds, childExternalObjectIdAndSwcIdToParentTrackedObjectIdsMap);

        // Finds the latest non-deleted objects of the agent that have one of these keys.
        List<TrackedObject> linkedTrackedObjects = getLinkedTrackedObjects(agent, linkedObjectExternalObjectAndSwcIds);

        Wrapper<Integer> newLinksCounter = new Wrapper<>(0);
        // Also removes the matched keys from the map, which the loop below relies on.
        List<String> ids =
            linkTrackedObjectsByExternalIdAndSwcId(
                existentTrackedObjectLinks,
                processedTrackedObjectLinks,
                childExternalObjectIdAndSwcIdToParentTrackedObjectIdsMap,
                linkedTrackedObjects,
                newLinksCounter,
                batchMode
            );
        log.debug("{}: {} ids were processed by initial externalIdAndSwcId", trackedObjectType, CollectionUtils.size(ids));

        // Position in each swc id's alternative set to try next; one position per loop pass.
        int lookupDepth = 0;
        // The loop ends when every key is resolved, or when no key has an alternative at the
        // current depth. Depth goes up on every pass that gets past the empty check, so once it is
        // beyond the largest alternative set, rebuild returns an empty map and the loop breaks.
        while (MapUtils.isNotEmpty(childExternalObjectIdAndSwcIdToParentTrackedObjectIdsMap)) {
            Map<String, String> newExternalIdAndSwcIdToOldExternalIdAndSwcId = new HashMap<>();
            // Example: unresolved key with external id E1 and swc id S1, where the mapping for S1
            // is [S2, S3]. Depth 0 tries E1 with S2. If nothing is found, depth 1 tries E1 with
            // S3. A match there links the parents and removes the S1 key.
            Map<String, List<String>> replacedKeysMap = rebuildKeysForChildExternalIdAndSwcIdToParentTrackedObjectIdsMap(
                newExternalIdAndSwcIdToOldExternalIdAndSwcId,
                childExternalObjectIdAndSwcIdToParentTrackedObjectIdsMap,
                swcIdsMapping,
                lookupDepth
            );
            // No key has an alternative at this depth; deeper levels cannot have one either,
            // because position n only exists when position n-1 does.
            if (MapUtils.isEmpty(replacedKeysMap)) {
                break;
            }

            linkedTrackedObjects = getLinkedTrackedObjects(agent, replacedKeysMap.keySet());
            // Nothing matched at this depth; the same keys are tried again with the next
            // alternative.
            if (CollectionUtils.isEmpty(linkedTrackedObjects)) {
                lookupDepth++;
                continue;
            }
            List<String> processedNewExternalObjectAndSwcIds =
                linkTrackedObjectsByExternalIdAndSwcId(
                    existentTrackedObjectLinks,
                    processedTrackedObjectLinks,
                    replacedKeysMap,
                    linkedTrackedObjects,
                    newLinksCounter,
                    batchMode
                );

            // The link call removed only the rebuilt keys from replacedKeysMap. The original keys
            // are found through the reverse map and removed from the shared map, so they are not
            // retried.
            for (String newExternalIdAndSwcId : processedNewExternalObjectAndSwcIds) {
                String oldExternalIdAndSwcId = newExternalIdAndSwcIdToOldExternalIdAndSwcId.get(newExternalIdAndSwcId);
                childExternalObjectIdAndSwcIdToParentTrackedObjectIdsMap.remove(oldExternalIdAndSwcId);
            }
            log.debug("{}: {} ids were processed after {} iteration(s): {}", trackedObjectType, CollectionUtils.size(processedNewExternalObjectAndSwcIds), lookupDepth, processedNewExternalObjectAndSwcIds);
            lookupDepth++;
        }

        // Last fallback: keys that no swc id variant resolved are matched on the external id
        // alone.
        if (MapUtils.isNotEmpty(childExternalObjectIdAndSwcIdToParentTrackedObjectIdsMap)) {
            Map<String, String> externalToOldExternalIdAndSwcId = new HashMap<>();
            // Rebuilt keys are the external id part only. The reverse map lets matched ids be
            // traced back to the original keys.
            Map<String, List<String>> replacedKeysMap = rebuildKeysForChildObjectIdToParentTrackedObjectIdsMap(childExternalObjectIdAndSwcIdToParentTrackedObjectIdsMap, externalToOldExternalIdAndSwcId);
            linkedTrackedObjects = getLinkedTrackedObjectsByExternalIds(agent, replacedKeysMap.keySet());
            List<String> processedExternalIds = linkTrackedObjectsByExternalId(existentTrackedObjectLinks, processedTrackedObjectLinks, replacedKeysMap, linkedTrackedObjects, newLinksCounter, batchMode);
            for (String externalId : processedExternalIds) {
                String oldExternalIdAndSwcId = externalToOldExternalIdAndSwcId.get(externalId);
                childExternalObjectIdAndSwcIdToParentTrackedObjectIdsMap.remove(oldExternalIdAndSwcId);
            }
            log.debug("{}: {} ids were processed by externalId: {}", trackedObjectType, CollectionUtils.size(processedExternalIds), processedExternalIds);
        }

        log.debug("{} new links were added during {} objects linking through external objects and swc ids",
            newLinksCounter.getItem(),
            trackedObjectType.getTitle()
        );
    }

    /**
     * Reduces every key to its part before the first "|" and merges the parent lists of keys that
     * share it. For example, E1 with S1 and E1 with S4 both become E1, with both parent lists
     * merged. The reverse map keeps only the last original key written for each new key.
     */
    private Map<String, List<String>> rebuildKeysForChildObjectIdToParentTrackedObjectIdsMap(Map<String, List<String>> childExternalIdAndSwcIdToParentTrackedObjectIdsMap, Map<String, String> externalIdToOldExternalIdAndSwcId) {
        Iterator<Entry<String, List<String>>> iterator = childExternalIdAndSwcIdToParentTrackedObjectIdsMap.entrySet().iterator();
        Map<String, List<String>> newMap = new HashMap<>();
        while (iterator.hasNext()) {
            Entry<String, List<String>> entry = iterator.next();
            String oldKey = entry.getKey();
            // StringUtils.split drops empty tokens, so a key that starts with "|" yields the swc
            // part as its first element.
            String[] split = StringUtils.split(oldKey, "|");
            String newKey = split[0];
            List<String> values = newMap.computeIfAbsent(newKey, k -> new ArrayList<String>());
            values.addAll(entry.getValue());
            externalIdToOldExternalIdAndSwcId.put(newKey, oldKey);
        }
        return newMap;
    }

    /**
     * Same linking as the version-based variant, keyed by each found object's external id and swc
     * id. Links are added straight to the shared processed set. Returns the keys that matched, and
     * removes those keys from the given map once every found object is handled.
     */
    private List<String> linkTrackedObjectsByExternalIdAndSwcId(
        Set<TrackedObjectToTrackedObjectLink> existentTrackedObjectLinks,
        Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks,
        Map<String, List<String>> childExternalIdAndSwcIdToParentTrackedObjectIdsMap,
        List<TrackedObject> linkedTrackedObjects,
        Wrapper<Integer> newLinksCounter,
        boolean batchMode
    ) {
        List<String> processedExternalObjectAndSwcIds = new ArrayList<>();
        linkedTrackedObjects.forEach(linkedTrackedObject -> {
            // An object found for a key that was never requested is logged and skipped.
            if (!childExternalIdAndSwcIdToParentTrackedObjectIdsMap.containsKey(linkedTrackedObject.getExternalIdAndSwcId())) {
                log.warn("Unexpected state has been determined during linking of PRO object. externalIdAndSwcId {} of tracked object {} ({}) wasn't registered in the map before.",
                    linkedTrackedObject.getExternalIdAndSwcId(), linkedTrackedObject.getName(), linkedTrackedObject.getId()
                );
                return;
            }
            childExternalIdAndSwcIdToParentTrackedObjectIdsMap.get(linkedTrackedObject.getExternalIdAndSwcId()).forEach(parentTrackedObjectId -> {
                TrackedObjectToTrackedObjectLink newLink = new TrackedObjectToTrackedObjectLink(
                    parentTrackedObjectId,
                    linkedTrackedObject.getId()
                );

                // Marked processed before the existence check, so links that already existed are
                // kept out of deletion.
                processedTrackedObjectLinks.add(newLink);
                if (!existentTrackedObjectLinks.contains(newLink)) {
                    trackedObjectDao.addLinkToTrackedObject(newLink, batchMode);
                    existentTrackedObjectLinks.add(newLink);
                    newLinksCounter.setItem(newLinksCounter.getItem() + 1);
                }
            });
            // A key shared by several found objects is added once per object; removing it again
            // later does no harm.
            processedExternalObjectAndSwcIds.add(linkedTrackedObject.getExternalIdAndSwcId());
        });
        // Removal waits until the forEach ends, so every found object with the same key still sees
        // its parent list.
        for (String externalIdAndSwcId : processedExternalObjectAndSwcIds) {
            childExternalIdAndSwcIdToParentTrackedObjectIdsMap.remove(externalIdAndSwcId);
        }
        return processedExternalObjectAndSwcIds;
    }

    /**
     * Builds a map in which each key's swc id is replaced by the entry at lookupDepth in that swc
     * id's alternative set. Parent lists of keys that end up the same are merged. Keys without an
     * alternative at this depth are left out. It also fills the reverse map from new key to
     * original key, keeping the last original key when several collapse into one.
     */
    private Map<String, List<String>> rebuildKeysForChildExternalIdAndSwcIdToParentTrackedObjectIdsMap(
        Map<String, String> newExternalIdAndSwcIdToOldExternalIdAndSwcId,
        Map<String, List<String>> childExternalIdAndSwcIdToParentTrackedObjectIdsMap,
        Map<String, LinkedHashSet<String>> swcIdsMapping,
        int lookupDepth
    ) {
        Map<String, List<String>> replacedKeysMap = new HashMap<>();
        for (Entry<String, List<String>> entry : childExternalIdAndSwcIdToParentTrackedObjectIdsMap.entrySet()) {
            String oldKey = entry.getKey();
            // Each key must contain a "|" with a swc part after it, because split[1] is read
            // without checking the array length.
            String[] split = StringUtils.split(oldKey, "|");
            LinkedHashSet<String> newSwcIds = swcIdsMapping.get(split[1]);
            // Example: an alternative set of size 2 serves depths 0 and 1; at depth 2 the key is
            // skipped.
            if (CollectionUtils.isEmpty(newSwcIds) || newSwcIds.size() <= lookupDepth) {
                continue;
            }

            // IterableUtils.get walks the set in insertion order, so the position is stable across
            // depths.
            String newSwcId = IterableUtils.get(newSwcIds, lookupDepth);
            if (newSwcId == null) {
                continue;
            }
            // The new key is built with IrtUtils.joinIds and must match the format returned by
            // getExternalIdAndSwcId for the search and the lookup to work.
            String newKey = IrtUtils.joinIds(split[0], newSwcId);
            List<String> values = replacedKeysMap.computeIfAbsent(newKey, k -> new ArrayList<String>());
            values.addAll(entry.getValue());
            newExternalIdAndSwcIdToOldExternalIdAndSwcId.put(newKey, oldKey);
        }
        return replacedKeysMap;
    }

    /**
     * Last-stage linking keyed by each found object's bare external id. It works like the swc id
     * variant: links go straight into the processed set, matched ids are returned, and those ids
     * are removed from the given map afterwards.
     */
    private List<String> linkTrackedObjectsByExternalId(
        Set<TrackedObjectToTrackedObjectLink> existentTrackedObjectLinks,
        Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks,
        Map<String, List<String>> childExternalIdToParentTrackedObjectIdsMap,
        List<TrackedObject> linkedTrackedObjects,
        Wrapper<Integer> newLinksCounter,
        boolean batchMode
    ) {
        List<String> processedExternalIds = new ArrayList<>();
        linkedTrackedObjects.forEach(linkedTrackedObject -> {
            // A search result whose external id was never requested is logged and skipped.
            if (!childExternalIdToParentTrackedObjectIdsMap.containsKey(linkedTrackedObject.getExternalId())) {
                log.warn("Unexpected state has been determined during linking of PRO object. External id {} of tracked object {} ({}) wasn't registered in the map before.",
                    linkedTrackedObject.getExternalId(), linkedTrackedObject.getName(), linkedTrackedObject.getId()
                );
                return;
            }
            childExternalIdToParentTrackedObjectIdsMap.get(linkedTrackedObject.getExternalId()).forEach(parentTrackedObjectId -> {
                TrackedObjectToTrackedObjectLink newLink = new TrackedObjectToTrackedObjectLink(
                    parentTrackedObjectId,
                    linkedTrackedObject.getId()
                );

                processedTrackedObjectLinks.add(newLink);
                if (!existentTrackedObjectLinks.contains(newLink)) {
                    trackedObjectDao.addLinkToTrackedObject(newLink, batchMode);
                    existentTrackedObjectLinks.add(newLink);
                    newLinksCounter.setItem(newLinksCounter.getItem() + 1);
                }
            });
            processedExternalIds.add(linkedTrackedObject.getExternalId());
        });
        // Only the bare ids are removed here; the caller maps them back to the original keys.
        for (String externalId : processedExternalIds) {
            childExternalIdToParentTrackedObjectIdsMap.remove(externalId);
        }
        return processedExternalIds;
    }

    /**
     * Searches the agent's latest non-deleted objects that have one of the given external object
     * and swc ids.
     */
    private List<TrackedObject> getLinkedTrackedObjects(Agent agent, Set<String> linkedObjectExternalObjectAndSwcIds) {
        TrackedObjectSearchCriteria linkedObjectsSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        linkedObjectsSearchCriteria.setAgentId(agent.getId());
        linkedObjectsSearchCriteria.setExternalObjectAndSwcIds(new ArrayList<>(linkedObjectExternalObjectAndSwcIds));
        linkedObjectsSearchCriteria.setIsLastObjects(true);
        linkedObjectsSearchCriteria.setIsDeleted(false);
        return getLinkedTrackedObjects(linkedObjectExternalObjectAndSwcIds, linkedObjectsSearchCriteria);
    }

    /**
     * Searches the agent's latest non-deleted objects that have one of the given external ids.
     */
    private List<TrackedObject> getLinkedTrackedObjectsByExternalIds(Agent agent, Set<String> externalIds) {
        TrackedObjectSearchCriteria linkedObjectsSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        linkedObjectsSearchCriteria.setAgentId(agent.getId());
        linkedObjectsSearchCriteria.setExternalIds(new ArrayList<>(externalIds));
        linkedObjectsSearchCriteria.setIsLastObjects(true);
        linkedObjectsSearchCriteria.setIsDeleted(false);
        return getLinkedTrackedObjects(externalIds, linkedObjectsSearchCriteria);
    }

    /**
     * Shared search runner. The set is only used for the count in the log, and the DAO is always
     * called in batch mode here, whatever the callers were given.
     */
    private List<TrackedObject> getLinkedTrackedObjects(Set<String> linkedObjectExternalObjectAndSwcIds, TrackedObjectSearchCriteria linkedObjectsSearchCriteria) {
        log.debug("Requesting {} linked tracked objects.", linkedObjectExternalObjectAndSwcIds.size());
        List<TrackedObject> linkedTrackedObjects = trackedObjectDao.searchByCriteria(linkedObjectsSearchCriteria, true);
        log.debug("{} linked tracked objects were found. ", linkedTrackedObjects.size());
        // Only logs; the empty list is returned and every caller handles it.
        if (CollectionUtils.isEmpty(linkedTrackedObjects)) {
            log.debug("Linked tracked object were not found, skipping current step.");
        }
        return linkedTrackedObjects;
    }

    /**
     * Resolves name-based references. Each reference names a target object type and name and says
     * whether the target is the parent. References are grouped by target type, and one search per
     * type finds the latest objects with those names. Each match is linked to the referencing
     * object in the stated direction.
     */
    private void updateLinksThroughObjectNames(
        Agent agent,
        TrackedObjectType trackedObjectType,
        List<TrackedObject> changedTrackedObjects,
        Set<TrackedObjectToTrackedObjectLink> existentTrackedObjectLinks,
        Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks,
        boolean batchMode
    ) {
        // Groups the references of all changed objects by target object type, so one search is
        // made per type.
        Map<TrackedObjectType, List<AdditionalData.LinkToTrackedObjectByName>> linksGroupedByObjectType = new HashMap<>();
        changedTrackedObjects.forEach(trackedObject -> {
            if (isNotEmpty(trackedObject.getDeserializedAdditionalData().getLinkedTrackedObjectNames())) {
                log.trace("{}: {}: {}", trackedObject.getObjectType(), trackedObject.getName(), trackedObject.getDeserializedAdditionalData().getLinkedTrackedObjectNames());
                trackedObject.getDeserializedAdditionalData().getLinkedTrackedObjectNames().forEach(
                    linkToTrackedObjectByName -> {
                        // Stamps the referencing object's id onto the reference object, since the
                        // grouping below no longer carries it.
                        linkToTrackedObjectByName.setOwnerTrackedObjectId(trackedObject.getId());
                        if (!linksGroupedByObjectType.containsKey(linkToTrackedObjectByName.getObjectType())) {
                            linksGroupedByObjectType.put(linkToTrackedObjectByName.getObjectType(), new ArrayList<>());
                        }
                        linksGroupedByObjectType.get(linkToTrackedObjectByName.getObjectType()).add(linkToTrackedObjectByName);
                    }
                );
            }
        });

        Wrapper<Integer> newLinksCounter = new Wrapper<>(0);
        linksGroupedByObjectType.forEach(
            (objectType, linksToTrackedObject) -> {
                // Groups the references of this type by the name they point to; several objects
                // may point to the same name.
                Map<String, List<AdditionalData.LinkToTrackedObjectByName>> objectNameToLinkMap = buildMultiValueMapFromList(
                    linksToTrackedObject,
                    AdditionalData.LinkToTrackedObjectByName::getName,
                    AdditionalData.LinkToTrackedObjectByName::getSelf
                );

                TrackedObjectSearchCriteria linkedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
                linkedObjectSearchCriteria.setAgentId(agent.getId());
                linkedObjectSearchCriteria.setObjectTypes(Collections.singletonList(objectType));
                linkedObjectSearchCriteria.setIsLastObjects(true);
                // Names are passed as a list, so repeated names go to the search more than once.
                // The search sets no deleted filter.
                linkedObjectSearchCriteria.setObjectNames(getValuesList(linksToTrackedObject, AdditionalData.LinkToTrackedObjectByName::getName));
                // No match means no link for this type; the other types are still processed.
                List<TrackedObject> linkedTrackedObjectSearchResult = trackedObjectDao.searchByCriteria(linkedObjectSearchCriteria, true);
                if (isEmpty(linkedTrackedObjectSearchResult)) {
                    return;
                }
                log.trace("{}: linksToTrackedObject: {}", objectType, linksToTrackedObject);
                log.trace("{}: linkedTrackedObjectSearchResult: {}", objectType, getValuesList(linkedTrackedObjectSearchResult, TrackedObject::getName));
                linkedTrackedObjectSearchResult.forEach(linkedTrackedObject -> {
                    // The same name may match several found objects, for example objects of the
                    // same type in different places; each match is linked to every reference with
                    // that name.
                    if (objectNameToLinkMap.containsKey(linkedTrackedObject.getName()) && objectNameToLinkMap.get(linkedTrackedObject.getName()) != null) {
                        objectNameToLinkMap.get(linkedTrackedObject.getName()).forEach(linkToTrackedObject -> {
                            TrackedObjectToTrackedObjectLink newLink;
                            // When the reference marks its target as parent, the found object
                            // becomes the parent and the referencing object the child; otherwise
                            // the referencing object is the parent.
                            if (linkToTrackedObject.isParent()) {
                                newLink = new TrackedObjectToTrackedObjectLink(
                                    linkedTrackedObject.getId(),
                                    linkToTrackedObject.getOwnerTrackedObjectId()
                                );
                            } else {
                                newLink = new TrackedObjectToTrackedObjectLink(
                                    linkToTrackedObject.getOwnerTrackedObjectId(),
                                    linkedTrackedObject.getId()
                                );
                            }

                            // Marked processed before the existence check, so existing name links
                            // are kept out of deletion.
                            processedTrackedObjectLinks.add(newLink);
                            if (!existentTrackedObjectLinks.contains(newLink)) {
                                trackedObjectDao.addLinkToTrackedObject(newLink, batchMode);
                                existentTrackedObjectLinks.add(newLink);
                                newLinksCounter.setItem(newLinksCounter.getItem() + 1);
                            }
                        });
                    } else if (!objectNameToLinkMap.containsKey(linkedTrackedObject.getName())) {
                        log.warn("{}: Couldn't find {} object in the objectNameToLinkMap", objectType, linkedTrackedObject.getName());
                    } else if (objectNameToLinkMap.get(linkedTrackedObject.getName()) == null) {
                        log.warn("{}: Object {} in the objectNameToLinkMap has null value", objectType, linkedTrackedObject.getName());
                    }
                });
            }
        );

        log.debug("{} new links were added during {} objects linking through object names.", newLinksCounter.getItem(), trackedObjectType.getTitle());
    }

    /**
     * Fills the output set with every key listed by the given objects. In the output map each key
     * points to the ids of the objects that listed it. An object that lists a key twice appears
     * twice in that key's list; the link sets then drop the repeated link.
     */
    private void handleLinkedTrackedObjectExternalObjectAndSwcIds(
        List<TrackedObject> changedTrackedObjects,
        Set<String> linkedObjectExternalObjectAndSwcIds,
        Map<String, List<String>> childExternalIdAndSwcIdToParentTrackedObjectIdsMap
    ) {
        changedTrackedObjects.forEach(trackedObject -> {
            // Each object acts as the parent of whatever it references, so its id is put under
            // each of its keys.
            trackedObject.getDeserializedAdditionalData().getLinkedTrackedObjectExternalVersionAndSwcIds().forEach(externalObjectAndSwcId -> {
                if (!childExternalIdAndSwcIdToParentTrackedObjectIdsMap.containsKey(externalObjectAndSwcId)) {
                    childExternalIdAndSwcIdToParentTrackedObjectIdsMap.put(externalObjectAndSwcId, new ArrayList<>());
                }
                childExternalIdAndSwcIdToParentTrackedObjectIdsMap.get(externalObjectAndSwcId).add(trackedObject.getId());
            });
            // Keys of all objects are collected into one set for a single search.
            linkedObjectExternalObjectAndSwcIds.addAll(trackedObject.getDeserializedAdditionalData().getLinkedTrackedObjectExternalVersionAndSwcIds());
        });
    }
}
