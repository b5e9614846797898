/*
 * Rebuilds parent-to-child links among one agent's CloudTPM tracked objects after a
 * synchronization run, using the linked-object names stored in each object's deserialized
 * additional data. The public entry point does one of two things for each CloudTPM type in the
 * result: it deletes and recreates the links of every latest object, or it only adds links for the
 * created and updated objects. Linked names are resolved against stored objects in two passes:
 * first non-MIG objects by name alone, then CLOUD_MIG objects by name plus external version id.
 * When changed objects include MIGs, existing cloud agreements that name those MIG versions but
 * have no child link to them get the missing link added. Every link is written through the DAO and
 * also collected in a set that is used only for the log count.
 */
package com.garravan.irt.changetracking.synchronization;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResultItem;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.TrackedObjectToTrackedObjectLink;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service whose only collaborator is the DAO injected through the Lombok-generated
 * constructor; every private method is reached only from the transactional entry point.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class CloudTpmTrackedObjectsLinkingService {

    private final TrackedObjectDao trackedObjectDao;

    /**
     * Builds links between affected CloudTPM tracked objects
     */
    @Transactional
    public void buildLinksBetweenTpmTrackedObjects(CttSynchronizationResult synchronizationResult, Agent agent) {
        log.debug("#buildLinksBetweenTpmTrackedObjects: start linking tpm objects, agent={}", agent);

        // The flag is fixed to true here and passed down to each DAO call that accepts it; a few
        // searches use the overload without it.
        boolean batchMode = true;

        // A forced rebuild deletes and recreates links for all latest objects of each CloudTPM
        // type; otherwise only objects listed as created or updated are processed and no stored
        // links are removed.
        if (synchronizationResult.isRebuildLinksForcefully()) {
            updateLinksBetweenAllLatestObjects(synchronizationResult, agent, batchMode);
        } else {
            updateChangedTrackedObjectsLinks(synchronizationResult, agent, batchMode);
        }
    }

    /**
     * For each CloudTPM type in the result, loads every latest, non-deleted object of that type
     * for the agent, deletes the links where those objects are parents, then links them again from
     * their stored names.
     */
    private void updateLinksBetweenAllLatestObjects(CttSynchronizationResult synchronizationResult,
                                                    Agent agent,
                                                    boolean batchMode) {
        Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks = new HashSet<>();
        for (Map.Entry<String, CttSynchronizationResultItem> entry : synchronizationResult.getObjectsInfo().entrySet()) {
            String objectType = entry.getKey();
            CttSynchronizationResultItem resultItem = entry.getValue();

            // Types outside the CloudTPM registry are skipped even under a forced rebuild.
            if (!resultItem.getObjectType().registryType().isCloudTpm()) {
                log.debug("linking was skipped for objectType {}", objectType);
                continue;
            }

            List<TrackedObject> latestTrackedObjects = trackedObjectDao.searchByCriteria(
                createTrackedObjectSearchCriteria(resultItem.getObjectType(), agent),
                batchMode
            );

            // Deletion must come before linking so that the rebuilt links replace the stored ones
            // rather than being added beside them; only links whose parent is one of these objects
            // are removed.
            List<String> parentIds = latestTrackedObjects.stream().map(AbstractEntity::getId).collect(Collectors.toList());
            unlinkAllRelatedObjectsByParentIds(parentIds, batchMode);

            linkTrackedObjects(latestTrackedObjects, processedTrackedObjectLinks, agent, batchMode);
        }
        log.debug("{} were totally processed", processedTrackedObjectLinks.size());
    }

    /**
     * Deletes every stored link whose parent id is in the given list.
     */
    private void unlinkAllRelatedObjectsByParentIds(List<String> parentIds, boolean batchMode) {
        trackedObjectDao.deleteTrackedObjectLinksByParentIds(parentIds, batchMode);
    }

    /**
     * Adds links only for objects named in the result, restricted to latest, non-deleted CloudTPM
     * objects of each item's type, and never deletes existing links.
     */
    private void updateChangedTrackedObjectsLinks(CttSynchronizationResult synchronizationResult,
                                                  Agent agent,
                                                  boolean batchMode) {
        Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks = new HashSet<>();
        for (Map.Entry<String, CttSynchronizationResultItem> entry : synchronizationResult.getObjectsInfo().entrySet()) {
            String objectType = entry.getKey();
            CttSynchronizationResultItem resultItem = entry.getValue();
            if (shouldSkipTpmLinking(resultItem)) {
                log.debug("linking was skipped for objectType {}", objectType);
                continue;
            }

            // The created ids are combined with the right element of each updated pair; for
            // example, created [a] and updated [(p, q)] give [a, q].
            List<String> trackedObjectIds = new ArrayList<>(resultItem.getCreatedObjectIds());
            trackedObjectIds.addAll(Utils.getValuesList(resultItem.getUpdatedObjectIds(), Pair::getRight));

            log.debug("{} objects of type {} were created or updated", trackedObjectIds.size(), objectType);

            // The search can return fewer objects than there are ids, for example when some are
            // deleted or not latest; an empty result skips both steps below.
            List<TrackedObject> changedTrackedObjects = trackedObjectDao.searchByCriteria(
                createTrackedObjectSearchCriteria(trackedObjectIds, resultItem.getObjectType(), agent),
                batchMode
            );

            if (CollectionUtils.isEmpty(changedTrackedObjects)) {
                log.debug("no changed tpm objects were fetched, agent={}", agent);
                continue;
            }

            // Rewiring acts only when the batch holds CLOUD_MIG objects, and the search limits the
            // batch to the item's type, so it takes effect for the CLOUD_MIG item; both steps add
            // to the same counting set.
            rewireCloudAgreementWithMigIfNecessary(changedTrackedObjects, processedTrackedObjectLinks, agent, batchMode);
            linkTrackedObjects(changedTrackedObjects, processedTrackedObjectLinks, agent, batchMode);
        }
        log.debug("linked objects ={}", processedTrackedObjectLinks.size());
    }

    /**
     * Scans every latest, non-deleted cloud agreement of the agent and adds a child link to each
     * changed MIG version that the agreement names by name and version id but is not yet linked
     * to.
     */
    private void rewireCloudAgreementWithMigIfNecessary(List<TrackedObject> changedTrackedObjects, Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks,
                                                        Agent agent, boolean batchMode) {

        // Keys are name plus external version id; a batch with no MIGs gives an empty set and the
        // method returns before any agreement is loaded.
        Set<NameAndVersionId> changedMIGs = changedTrackedObjects.stream()
            .filter(changedTrackedObject -> changedTrackedObject.getObjectType().equals(TrackedObjectType.CLOUD_MIG))
            .map(changedTrackedObject -> new NameAndVersionId(changedTrackedObject.getName(), changedTrackedObject.getExternalVersionId()))
            .collect(Collectors.toSet());

        if (CollectionUtils.isEmpty(changedMIGs)) {
            return;
        }

        // Uses the search overload without the batch flag.
        trackedObjectDao.searchByCriteria(createTrackedObjectSearchCriteria(TrackedObjectType.CLOUD_AGREEMENT, agent))
            .forEach(cloudAgreementTrackedObject -> {

                // Only those linked names on the agreement that declare the CLOUD_MIG type are
                // considered.
                List<TrackedObject.AdditionalData.LinkToTrackedObjectByName> linkedMigs = cloudAgreementTrackedObject.getDeserializedAdditionalData()
                    .getLinkedTrackedObjectNames()
                    .stream()
                    .filter(linkToTrackedObjectByName -> linkToTrackedObjectByName.getObjectType()
                        .equals(TrackedObjectType.CLOUD_MIG))
                    .collect(Collectors.toList());

                // The child ids of the agreement's existing links are narrowed to latest,
                // non-deleted CLOUD_MIG objects, so a child link to any other type does not count
                // as an existing MIG link.
                List<String> existingChildLinks = trackedObjectDao.getAllChildLinksByObjectId(cloudAgreementTrackedObject.getId(), batchMode);
                List<TrackedObject> existingMigChildLinks = trackedObjectDao.searchByCriteria(
                    createTrackedObjectSearchCriteria(existingChildLinks, TrackedObjectType.CLOUD_MIG, agent)
                );

                Set<NameAndVersionId> existingMigChildLinkIds = existingMigChildLinks.stream()
                    .map(existingMigChildLink -> new NameAndVersionId(existingMigChildLink.getName(), existingMigChildLink.getExternalVersionId()))
                    .collect(Collectors.toSet());

                // Example: the agreement names MIG "m" with version "2", the changed MIGs contain
                // ("m", "2"), and the existing MIG children hold only ("m", "1"), so a link to
                // version 2 is added. If either check fails, that name is left alone.
                for (TrackedObject.AdditionalData.LinkToTrackedObjectByName linkedMig : linkedMigs) {
                    NameAndVersionId linkedMigNameAndVersionId = new NameAndVersionId(linkedMig.getName(), linkedMig.getVersionId());
                    if (changedMIGs.contains(linkedMigNameAndVersionId)
                        && !existingMigChildLinkIds.contains(linkedMigNameAndVersionId)) {
                        // The target is looked up again with no type, latest or deleted filter,
                        // and the first match is linked; if nothing matches, no link is added.
                        Optional<TrackedObject> migTrackedObjectToLink = retrieveMigWithSameNameAndExternalVersionId(
                            linkedMigNameAndVersionId.getName(), linkedMigNameAndVersionId.getVersionId(), agent.getId(), agent.getOrganizationId(), batchMode
                        );

                        migTrackedObjectToLink
                            .ifPresent(migLinkToAdd -> addLinkToTrackedObject(
                                cloudAgreementTrackedObject, migLinkToAdd, processedTrackedObjectLinks, batchMode
                            ));
                    }
                }

            });

    }

    /**
     * Searches by a single name and a single external version id within the agent and
     * organization, with no type, registry, latest or deleted filter, and returns the first result
     * the DAO gives, or empty.
     */
    private Optional<TrackedObject> retrieveMigWithSameNameAndExternalVersionId(String name, String versionId, String agentId, String organizationId, boolean batchMode) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setObjectNames(Collections.singletonList(name));
        trackedObjectSearchCriteria.setExternalVersionIds(Collections.singletonList(versionId));
        trackedObjectSearchCriteria.setAgentId(agentId);

        return trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode).stream().findFirst();
    }


    /**
     * Resolves each object's stored linked names in bulk: one query for non-MIG targets by name,
     * one for MIG targets by name and version, then one link for each resolved name.
     */
    private void linkTrackedObjects(List<TrackedObject> trackedObjects,
                                    Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks,
                                    Agent agent,
                                    boolean batchMode) {

        // Names are gathered from all objects with duplicates kept; this list is modified below.
        List<String> linkedTrackedObjectNames = extractLinkedTrackedObjectNames(trackedObjects);

        // Latest CloudTPM objects of any type except CLOUD_MIG, keyed by name.
        Map<String, TrackedObject> tmpLinkedTrackedObjectsWithoutMig = findTrackedObjectsWithoutMig(linkedTrackedObjectNames, agent);
        List<String> fetchedTpmLinkedNamesWithoutMig = extractTrackedObjectNames(tmpLinkedTrackedObjectsWithoutMig);
        // removeAll drops every occurrence of each resolved name, so the MIG query asks only for
        // names not already found as non-MIG objects.
        linkedTrackedObjectNames.removeAll(fetchedTpmLinkedNamesWithoutMig);

        // Example: the links are [X, M@v2]. The non-MIG query finds X, so the list becomes [M].
        // The MIG query returns M v1 and M v2, keyed (M,v1) and (M,v2). The object then links to X
        // and to M v2.
        Map<NameAndVersionId, TrackedObject> migLinkedTrackedObjects = findMigLinkedTrackedObjects(linkedTrackedObjectNames, agent);

        // Each name is tried against the name map first, whatever type the link declares; a hit
        // adds the link and returns from the lambda, so no MIG lookup happens for that name.
        trackedObjects.forEach(trackedObject -> trackedObject.getDeserializedAdditionalData().getLinkedTrackedObjectNames().forEach(linkedTrackedObjectName -> {

            TrackedObject linkedTrackedObject = tmpLinkedTrackedObjectsWithoutMig.get(linkedTrackedObjectName.getName());
            if (Optional.ofNullable(linkedTrackedObject).isPresent()) {
                addLinkToTrackedObject(trackedObject, linkedTrackedObject, processedTrackedObjectLinks, batchMode);
                return;
            }

            // MIG resolution needs a non-blank version id and a declared CLOUD_MIG type; a name
            // that matches neither map gets no link and no log entry.
            if (StringUtils.isNotBlank(linkedTrackedObjectName.getVersionId()) && linkedTrackedObjectName.getObjectType().equals(TrackedObjectType.CLOUD_MIG)) {
                NameAndVersionId nameAndVersionId = new NameAndVersionId(linkedTrackedObjectName.getName(), linkedTrackedObjectName.getVersionId());
                TrackedObject miglinkedTrackedObject = migLinkedTrackedObjects.get(nameAndVersionId);
                if (Optional.ofNullable(miglinkedTrackedObject).isPresent()) {
                    addLinkToTrackedObject(trackedObject, miglinkedTrackedObject, processedTrackedObjectLinks, batchMode);
                }
            }

        })
        );

    }

    /**
     * Makes the first object the parent and the second the child, stores the link through the DAO
     * and records it in the set used for the final log count.
     */
    private void addLinkToTrackedObject(TrackedObject trackedObject,
                                        TrackedObject linkedTrackedObject,
                                        Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks,
                                        boolean batchMode) {
        TrackedObjectToTrackedObjectLink trackedObjectToTrackedObjectLink = createTrackedObjectToTrackedObjectLink(trackedObject.getId(), linkedTrackedObject.getId());
        trackedObjectDao.addLinkToTrackedObject(trackedObjectToTrackedObjectLink, batchMode);
        processedTrackedObjectLinks.add(trackedObjectToTrackedObjectLink);
    }

    /**
     * Flattens the linked names of all given objects into one list, in order and with duplicates.
     */
    private List<String> extractLinkedTrackedObjectNames(List<TrackedObject> trackedObjects) {
        return trackedObjects.stream()
            .flatMap(trackedObject -> trackedObject.getDeserializedAdditionalData().getLinkedTrackedObjectNames().stream())
            .map(TrackedObject.AdditionalData.LinkToTrackedObjectByName::getName).collect(Collectors.toList());
    }

    /**
     * Collectors.toMap throws IllegalStateException when two returned objects share a name, so
     * this search must return at most one object per name or the linking fails.
     */
    private Map<String, TrackedObject> findTrackedObjectsWithoutMig(List<String> linkedTrackedObjectNames, Agent agent) {
        return trackedObjectDao.searchByCriteria(createTrackedObjectSearchCriteria(linkedTrackedObjectNames, Collections.singletonList(TrackedObjectType.CLOUD_MIG), agent))
            .stream().collect(Collectors.toMap(TrackedObject::getName, Function.identity()));
    }

    private List<String> extractTrackedObjectNames(Map<String, TrackedObject> trackedObjects) {
        return new ArrayList<>(trackedObjects.keySet());
    }

    /**
     * MIGs are keyed by name and external version id; as above, two results with the same key make
     * toMap throw.
     */
    private Map<NameAndVersionId, TrackedObject> findMigLinkedTrackedObjects(List<String> linkedTrackedObjectNames, Agent agent) {
        return trackedObjectDao.searchByCriteria(createMigSearchCriteria(linkedTrackedObjectNames, agent))
            .stream()
            .collect(
                Collectors.toMap(
                    migTrackedObject -> new NameAndVersionId(migTrackedObject.getName(), migTrackedObject.getExternalVersionId()),
                    Function.identity()
                )
            );
    }

    /**
     * Parent and child are object ids, and the creation date is the current time.
     */
    private TrackedObjectToTrackedObjectLink createTrackedObjectToTrackedObjectLink(String parentId, String linkId) {
        TrackedObjectToTrackedObjectLink trackedObjectToTrackedObjectLink = new TrackedObjectToTrackedObjectLink();
        trackedObjectToTrackedObjectLink.setParentId(parentId);
        trackedObjectToTrackedObjectLink.setCreationDate(new Date());
        trackedObjectToTrackedObjectLink.setChildId(linkId);
        return trackedObjectToTrackedObjectLink;
    }

    /**
     * Criteria for latest, non-deleted CloudTPM objects of one type, limited to the given ids, the
     * agent and the agent's organization.
     */
    private TrackedObjectSearchCriteria createTrackedObjectSearchCriteria(List<String> trackedObjectIds, TrackedObjectType trackedObjectType, Agent agent) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        trackedObjectSearchCriteria.setAgentId(agent.getId());
        trackedObjectSearchCriteria.setIsLastObjects(true);
        trackedObjectSearchCriteria.setIsDeleted(false);
        trackedObjectSearchCriteria.setRegistryTypes(Collections.singletonList(RegistryType.CLOUD_TPM));
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(trackedObjectType));
        trackedObjectSearchCriteria.setTrackedObjectIds(trackedObjectIds);
        return trackedObjectSearchCriteria;
    }

    /**
     * Criteria for CloudTPM MIGs by name; unlike the other builders it sets neither the latest nor
     * the deleted filter, so objects not flagged as latest can also match.
     */
    private TrackedObjectSearchCriteria createMigSearchCriteria(List<String> objectNames, Agent agent) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        trackedObjectSearchCriteria.setAgentId(agent.getId());
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.CLOUD_MIG));
        trackedObjectSearchCriteria.setRegistryTypes(Collections.singletonList(RegistryType.CLOUD_TPM));
        trackedObjectSearchCriteria.setObjectNames(objectNames);
        return trackedObjectSearchCriteria;
    }

    /**
     * Criteria for latest CloudTPM objects by name, minus the excluded types; deleted objects are
     * not filtered out here.
     */
    private TrackedObjectSearchCriteria createTrackedObjectSearchCriteria(List<String> objectNames, List<TrackedObjectType> excludedTrackedObjectTypes, Agent agent) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        trackedObjectSearchCriteria.setAgentId(agent.getId());
        trackedObjectSearchCriteria.setIsLastObjects(true);
        // A null or empty list leaves the exclusions unset.
        if (CollectionUtils.isNotEmpty(excludedTrackedObjectTypes)) {
            trackedObjectSearchCriteria.setExcludedTrackedObjectTypes(excludedTrackedObjectTypes);
        }
        trackedObjectSearchCriteria.setRegistryTypes(Collections.singletonList(RegistryType.CLOUD_TPM));
        trackedObjectSearchCriteria.setObjectNames(objectNames);
        return trackedObjectSearchCriteria;
    }

    /**
     * Criteria for every latest, non-deleted CloudTPM object of one type for the agent.
     */
    private TrackedObjectSearchCriteria createTrackedObjectSearchCriteria(TrackedObjectType trackedObjectType, Agent agent) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        trackedObjectSearchCriteria.setAgentId(agent.getId());
        trackedObjectSearchCriteria.setIsLastObjects(true);
        trackedObjectSearchCriteria.setIsDeleted(false);
        trackedObjectSearchCriteria.setRegistryTypes(Collections.singletonList(RegistryType.CLOUD_TPM));
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(trackedObjectType));
        return trackedObjectSearchCriteria;
    }

    /**
     * Skips items outside the CloudTPM registry and items that have neither created nor updated
     * ids.
     */
    private boolean shouldSkipTpmLinking(CttSynchronizationResultItem resultItem) {
        if (!resultItem.getObjectType().registryType().isCloudTpm()) {
            // skip all tracked object linking, except tpm objects
            return true;
        }

        return CollectionUtils.isEmpty(resultItem.getCreatedObjectIds()) && CollectionUtils.isEmpty(resultItem.getUpdatedObjectIds());
    }


    /**
     * Lookup key whose Lombok equals and hashCode use both fields, so it works in sets and maps,
     * and either field may be null. Because it has setters, changing a key after it is put in a
     * set or map would make it impossible to find.
     */
    @Getter
    @Setter
    @EqualsAndHashCode
    @AllArgsConstructor
    static class NameAndVersionId {
        private String name;
        private String versionId;
    }
}
