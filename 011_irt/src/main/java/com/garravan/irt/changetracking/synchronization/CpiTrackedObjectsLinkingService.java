/*
 * Rebuilds parent–child links between the latest, non-deleted tracked objects of one agent after a
 * CPI synchronization. Packages are linked to their main objects by matching package name to the
 * child's swcName, iFlows are linked to external resources by matching each artifact reference's
 * bundle symbolic name, and links held by previous versions of changed external resources are
 * copied to the new versions. One set of processed links is shared by every step: each valid link
 * found is put in it, whether new or already stored. Only the full rebuild then deletes stored
 * links missing from that set.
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
import com.garravan.irt.common.model.ctt.CpiArtifactReference;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import static com.garravan.irt.common.model.enumeration.TrackedObjectType.PACKAGE;
import static java.util.stream.Collectors.groupingBy;
import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toMap;
import static java.util.stream.Collectors.toSet;
import static org.apache.commons.collections4.SetUtils.difference;
import static org.apache.commons.collections4.SetUtils.union;
import static org.apache.commons.lang3.StringUtils.isNoneBlank;

/**
 * Service for linking all CPI tracked objects (except CPI_RESOURCE)
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class CpiTrackedObjectsLinkingService {

    /**
     * Sole data access point: every search, link insert, link delete and object update in this
     * service goes through it.
     */
    private final TrackedObjectDao trackedObjectDao;

    /**
     * Entry point; with Spring's proxy-based transactions, all link inserts, deletes and iFlow
     * updates of one run commit or roll back together.
     */
    @Transactional
    public void buildLinksBetweenTrackedObjects(CttSynchronizationResult synchronizationResult,
        Agent agent,
        List<String> linkingObjectsWarnings) {
        // Fixed to true and passed to every DAO call below, so all searches and writes use the
        // DAO's batch variant.
        boolean batchMode = true;
        Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks;
        // A forced rebuild scans every latest object of the agent and deletes stale links;
        // otherwise only created or updated objects are linked and nothing is deleted.
        if (synchronizationResult.isRebuildLinksForcefully()) {
            processedTrackedObjectLinks = updateLinksBetweenAllLatestObjects(agent, linkingObjectsWarnings, batchMode);
        } else {
            processedTrackedObjectLinks = updateLinksBetweenChangedLatestObjects(synchronizationResult, agent, linkingObjectsWarnings, batchMode);
        }
        // The count covers every distinct link judged valid in this run, including links that
        // already existed, not only newly inserted ones.
        log.debug("{} were totally processed", processedTrackedObjectLinks.size());
    }

    /**
     * updates links between changed during the last synchronization on this agent objects and its child objects
     */
    private Set<TrackedObjectToTrackedObjectLink> updateLinksBetweenChangedLatestObjects(
        CttSynchronizationResult synchronizationResult,
        Agent agent,
        List<String> linkingObjectsWarnings,
        boolean batchMode) {
        Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks = new HashSet<>();
        // Each entry describes one object type; its key is only used in log messages, while the
        // item's own object type drives the queries.
        for (Map.Entry<String, CttSynchronizationResultItem> entry : synchronizationResult.getObjectsInfo().entrySet()) {
            String objectType = entry.getKey();
            CttSynchronizationResultItem resultItem = entry.getValue();
            // Types in getCpiResourceTypes are skipped here; changed external resources are
            // handled once, after the loop.
            if (TrackedObjectType.getCpiResourceTypes().contains(resultItem.getObjectType())) {
                // CPI external resources is processed separately
                continue;
            }
            // A type with no created and no updated ids would only produce an empty search, so it
            // is skipped.
            if (CollectionUtils.isEmpty(resultItem.getCreatedObjectIds()) && CollectionUtils.isEmpty(resultItem.getUpdatedObjectIds())) {
                log.debug("No objects of type {} were created or updated, skipping current step", objectType);
                continue;
            }

            // The ids to relink are the created ids plus the right-hand element of each updated
            // pair.
            List<String> trackedObjectIds = new ArrayList<>(resultItem.getCreatedObjectIds());
            trackedObjectIds.addAll(Utils.getValuesList(resultItem.getUpdatedObjectIds(), Pair::getRight));

            log.debug("{} objects of type {} were created or updated", trackedObjectIds.size(), objectType);

            // Restricting to latest, non-deleted objects of this agent and type drops any id that
            // has since been superseded or deleted.
            TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
            trackedObjectSearchCriteria.setAgentId(agent.getId());
            trackedObjectSearchCriteria.setIsLastObjects(true);
            trackedObjectSearchCriteria.setIsDeleted(false);
            trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(resultItem.getObjectType()));
            trackedObjectSearchCriteria.setTrackedObjectIds(trackedObjectIds);

            List<TrackedObject> changedTrackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);

            // Handles both directions: a changed package gains links to its children, and a
            // changed main object gains a link to its package; other types add nothing.
            updateCpiLinksBetweenPackageAndItsChildren(agent, resultItem.getObjectType(), changedTrackedObjects, processedTrackedObjectLinks, batchMode);

            // Fresh throwaway sets are passed because the collected iFlow and resource ids are
            // only needed for deletion, which incremental mode never does.
            if (TrackedObjectType.CPI_IFLOW.equals(resultItem.getObjectType())) {
                updateCpiLinksBetweenIFlowsAndItsExternalResources(agent, changedTrackedObjects, processedTrackedObjectLinks, new HashSet<>(), new HashSet<>(), linkingObjectsWarnings, batchMode);
            }
        }
        // Runs after the loop so links already added for changed iFlows sit in the processed set
        // and are not inserted a second time.
        updateCpiLinksBetweenExternalResourcesAndIFlows(synchronizationResult, agent, processedTrackedObjectLinks, batchMode);
        return processedTrackedObjectLinks;
    }

    /**
     * updates links between latest objects of this agent and build new that should be
     */
    private Set<TrackedObjectToTrackedObjectLink> updateLinksBetweenAllLatestObjects(Agent agent,
        List<String> linkingObjectsWarnings,
        boolean batchMode) {
        // Package ids are gathered once up front; they widen the deletion scope so stale
        // package-to-child links can be removed for every main type.
        Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks = new HashSet<>();
        TrackedObjectSearchCriteria searchCriteria = TrackedObjectSearchCriteria.builder(agent.getOrganizationId())
            .objectTypes(Collections.singletonList(PACKAGE))
            .agentId(agent.getId())
            .isLastObjects(true)
            .isDeleted(false)
            .build();
        Set<String> packageIds = trackedObjectDao
            .searchByCriteria(searchCriteria, batchMode)
            .stream()
            .map(AbstractEntity::getId)
            .collect(toSet());
        // Each main type is loaded and relinked on its own, so one call never mixes object types.
        for (TrackedObjectType objectType : TrackedObjectType.getCpiMainObjectTypes()) {
            searchCriteria = TrackedObjectSearchCriteria.builder(agent.getOrganizationId())
                .objectTypes(Collections.singletonList(objectType))
                .agentId(agent.getId())
                .isLastObjects(true)
                .isDeleted(false)
                .build();
            List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(searchCriteria, batchMode);
            updateLinksBetweenCpiMainObjectTypeObjectsAndPackages(agent, trackedObjects, processedTrackedObjectLinks, packageIds, batchMode);
            if (TrackedObjectType.CPI_IFLOW.equals(objectType)) {
                // Only iFlows carry artifact references, so only they are linked to external
                // resources and cleaned of stale resource links.
                updateLinksBetweenCpIFlowAndExternalResources(agent, trackedObjects, processedTrackedObjectLinks, linkingObjectsWarnings, batchMode);
            }
        }
        return processedTrackedObjectLinks;
    }

    /**
     * Adds missing package links for a list of objects of one type and records every valid link in
     * the processed set; it never deletes.
     */
    private void updateCpiLinksBetweenPackageAndItsChildren(
        Agent agent,
        TrackedObjectType trackedObjectType,
        List<TrackedObject> changedTrackedObjects,
        Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks,
        boolean batchMode
    ) {
        List<String> changedTrackedObjectIds = Utils.getValuesList(changedTrackedObjects, AbstractEntity::getId);

        int newLinksCounter = 0;
        // Package branch: children are main objects whose swcName equals a changed package's name,
        // e.g. package "P" gets links to every latest main object with swcName "P".
        if (PACKAGE.equals(trackedObjectType)) {
            TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
            trackedObjectSearchCriteria.setAgentId(agent.getId());
            trackedObjectSearchCriteria.setSwcNames(Utils.getValuesList(changedTrackedObjects, TrackedObject::getName));
            trackedObjectSearchCriteria.setObjectTypes(TrackedObjectType.getCpiMainObjectTypes());
            trackedObjectSearchCriteria.setIsLastObjects(true);
            trackedObjectSearchCriteria.setIsDeleted(false);

            List<TrackedObject> childTrackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, true);
            Map<String, List<TrackedObject>> packageNameToChildTrackedObjects = Utils.buildMultiValueMapFromList(childTrackedObjects, TrackedObject::getSwcName, TrackedObject::getSelf);
            // Existing links with the changed packages as parents, grouped into parent id to child
            // ids so each candidate link can be checked before insertion.
            List<TrackedObjectToTrackedObjectLink> trackedObjectToTrackedObjectLinks = trackedObjectDao.getTrackedObjectToTrackedObjectLinksByParentIds(changedTrackedObjectIds, batchMode);
            Map<String, List<String>> parentIdToChildIds = Utils.buildMultiValueMapFromList(trackedObjectToTrackedObjectLinks, TrackedObjectToTrackedObjectLink::getParentId, TrackedObjectToTrackedObjectLink::getChildId);

            for (TrackedObject changedTrackedObject : changedTrackedObjects) {
                List<TrackedObject> childTrackedObjectsFromOnePackage = packageNameToChildTrackedObjects.get(changedTrackedObject.getName());
                // A package with no latest child objects is logged and skipped, adding no links.
                if (CollectionUtils.isEmpty(childTrackedObjectsFromOnePackage)) {
                    log.warn("{}: Couldn't find child objects with package name {}", trackedObjectType, changedTrackedObject.getName());
                    continue;
                }

                // An empty default means every child of a package without stored links is treated
                // as new.
                List<String> alreadyLinkedChildIds = parentIdToChildIds.getOrDefault(changedTrackedObject.getId(), new ArrayList<>());

                for (TrackedObject childTrackedObject : childTrackedObjectsFromOnePackage) {
                    TrackedObjectToTrackedObjectLink trackedObjectToTrackedObjectLink = new TrackedObjectToTrackedObjectLink(changedTrackedObject.getId(), childTrackedObject.getId());
                    // Added to the processed set even when the link is already stored, so a later
                    // deleteOldLinks keeps it.
                    processedTrackedObjectLinks.add(trackedObjectToTrackedObjectLink);
                    if (!alreadyLinkedChildIds.contains(childTrackedObject.getId())) {
                        trackedObjectDao.addLinkToTrackedObject(trackedObjectToTrackedObjectLink, batchMode);
                        newLinksCounter++;
                    }
                }
            }
        } else if (TrackedObjectType.getCpiMainObjectTypes().contains(trackedObjectType)) {
            Set<String> swcNames = Utils.getValuesSet(changedTrackedObjects, TrackedObject::getSwcName);
            TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
            trackedObjectSearchCriteria.setAgentId(agent.getId());
            trackedObjectSearchCriteria.setObjectNames(new ArrayList<>(swcNames));
            trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(PACKAGE));
            trackedObjectSearchCriteria.setIsLastObjects(true);
            trackedObjectSearchCriteria.setIsDeleted(false);

            List<TrackedObject> packageTrackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
            // Packages are keyed by name, so the swcName of a child resolves directly to its
            // package.
            Map<String, TrackedObject> packageNameToPackageTrackedObject = Utils.buildIdToObjectMap(packageTrackedObjects, TrackedObject::getName);
            // Held as a set so the membership check below depends on the link type's equals and
            // hashCode, as do the processed-set checks.
            Set<TrackedObjectToTrackedObjectLink> trackedObjectToTrackedObjectLinks = new HashSet<>(trackedObjectDao.getTrackedObjectToTrackedObjectLinksByChildIds(changedTrackedObjectIds, batchMode));

            for (TrackedObject changedTrackedObject : changedTrackedObjects) {
                TrackedObject packageTrackedObject = packageNameToPackageTrackedObject.get(changedTrackedObject.getSwcName());
                // An object whose package is not among the latest, non-deleted packages gets no
                // link and only a warning.
                if (packageTrackedObject == null) {
                    log.warn("{}: Couldn't find package with name {}", trackedObjectType, changedTrackedObject.getSwcName());
                    continue;
                }

                TrackedObjectToTrackedObjectLink trackedObjectToTrackedObjectLink = new TrackedObjectToTrackedObjectLink(packageTrackedObject.getId(), changedTrackedObject.getId());
                processedTrackedObjectLinks.add(trackedObjectToTrackedObjectLink);

                if (!trackedObjectToTrackedObjectLinks.contains(trackedObjectToTrackedObjectLink)) {
                    trackedObjectDao.addLinkToTrackedObject(trackedObjectToTrackedObjectLink, batchMode);
                    newLinksCounter++;
                }
            }
        }
        // For a type that is neither a package nor a main type, neither branch runs and the logged
        // count is zero.
        log.debug("{} new links were added during {} objects linking for CPI", newLinksCounter, trackedObjectType.getTitle());
    }

    /**
     * Links each iFlow to the external resources its artifact references name, records unresolved
     * and unsupported references in the iFlow's additional data, and fills the two id sets the
     * caller uses as deletion scope.
     */
    private void updateCpiLinksBetweenIFlowsAndItsExternalResources(
        Agent agent,
        List<TrackedObject> changedIFlows,
        Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks,
        Set<String> idsOfProcessedIFlows,
        Set<String> idsOfProcessedExternalResources,
        List<String> linkingObjectsWarnings,
        boolean batchMode
    ) {
        // All latest external resources of the agent are loaded, whatever iFlows changed, because
        // any iFlow may reference any of them.
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = TrackedObjectSearchCriteria.builder(agent.getOrganizationId())
            .agentId(agent.getId())
            .objectTypes(new ArrayList<>(TrackedObjectType.getCpiExternalResourcesTypes()))
            .isDeleted(false)
            .isLastObjects(true)
            .build();

        List<TrackedObject> externalResources = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);

        // Every loaded resource id goes into the caller's deletion scope, not only the ones that
        // end up linked.
        idsOfProcessedExternalResources.addAll(externalResources.stream().map(AbstractEntity::getId).collect(toSet()));

        // Indexed by type, then name; Collectors.toMap throws IllegalStateException if two
        // resources of the same type share a name.
        Map<TrackedObjectType, Map<String, TrackedObject>> objectTypeToMapOfObjectNameToObjectMap = externalResources.stream()
            .collect(groupingBy(
                TrackedObject::getObjectType,
                toMap(TrackedObject::getName, Function.identity())
            ));

        // Existing links having these iFlows as parents, used to insert only links that are not
        // yet stored.
        Set<TrackedObjectToTrackedObjectLink> existentTrackedObjectLinks = new HashSet<>(
            trackedObjectDao.getTrackedObjectToTrackedObjectLinksByParentIds(
                changedIFlows.stream().map(AbstractEntity::getId).collect(toList()),
                batchMode
            ));

        int newLinksCounter = 0;
        for (TrackedObject iFlow : changedIFlows) {
            // Edits to this deserialized copy reach storage only through serializeAdditionalData
            // and update at the end of the loop body.
            TrackedObject.AdditionalData iFlowAdditionalData = iFlow.getDeserializedAdditionalData();
            Set<CpiArtifactReference> references = iFlowAdditionalData.getArtifactReferences();

            Set<CpiArtifactReference> notFoundReferences = new HashSet<>();
            Set<CpiArtifactReference> notSupportedReferences = new HashSet<>();
            for (CpiArtifactReference reference : references) {
                // References whose type has no tracked counterpart are collected for a warning and
                // never looked up.
                if (!TrackedObjectType.supportsCpiReferenceType(reference.getType())) {
                    notSupportedReferences.add(reference);
                    continue;
                }
                TrackedObjectType referenceType = TrackedObjectType.determineCpiExternalResourcesTypeByCpiReferenceType(reference.getType());

                // The empty-map default means a reference to a type with no loaded resources
                // resolves to null and is reported as not found.
                TrackedObject referenceObject = objectTypeToMapOfObjectNameToObjectMap
                    .getOrDefault(referenceType, new HashMap<>())
                    .get(reference.getBundleSymbolicName());

                if (referenceObject == null) {
                    notFoundReferences.add(reference);
                    continue;
                }
                TrackedObjectToTrackedObjectLink trackedObjectToTrackedObjectLink = new TrackedObjectToTrackedObjectLink(iFlow.getId(), referenceObject.getId());
                processedTrackedObjectLinks.add(trackedObjectToTrackedObjectLink);
                if (!existentTrackedObjectLinks.contains(trackedObjectToTrackedObjectLink)) {
                    trackedObjectDao.addLinkToTrackedObject(trackedObjectToTrackedObjectLink, batchMode);
                    newLinksCounter++;
                }
            }

            // Set only when the stored not-found or not-supported references change, so unchanged
            // iFlows are not written back.
            boolean updateIFlowTrackedObject = false;
            // New unresolved references replace the stored ones; if none remain but some were
            // stored, the stored set is cleared, e.g. a resource created since the last run clears
            // its earlier warning.
            if (!notFoundReferences.isEmpty()) {
                String errorMessage = String.format(
                    "Couldn't find linked external resources for IFlow with name %s: %s",
                    iFlow.getName(),
                    notFoundReferences.stream()
                        .map(reference -> String.format("%s %s", reference.getType(), reference.getName()))
                        .collect(Collectors.joining(", "))
                );
                // Warnings go both to the caller's list and to the log.
                linkingObjectsWarnings.add(errorMessage);
                iFlowAdditionalData.setNotFoundArtifactReferences(notFoundReferences);
                updateIFlowTrackedObject = true;

                log.warn(errorMessage);
            } else if (!iFlowAdditionalData.getNotFoundArtifactReferences().isEmpty()) {
                iFlowAdditionalData.getNotFoundArtifactReferences().clear();
                updateIFlowTrackedObject = true;
            }
            // Same replace-or-clear rule as above, applied to unsupported references.
            if (!notSupportedReferences.isEmpty()) {
                String errorMessage = String.format(
                    "IFlow with name %s has references that are not supported: %s",
                    iFlow.getName(),
                    notSupportedReferences.stream()
                        .map(reference -> String.format("%s %s", reference.getType(), reference.getName()))
                        .collect(Collectors.joining(", "))
                );
                iFlowAdditionalData.setNotSupportedArtifactReferences(notSupportedReferences);
                linkingObjectsWarnings.add(errorMessage);
                updateIFlowTrackedObject = true;

                log.warn(errorMessage);
            } else if (!iFlowAdditionalData.getNotSupportedArtifactReferences().isEmpty()) {
                iFlowAdditionalData.getNotSupportedArtifactReferences().clear();
                updateIFlowTrackedObject = true;
            }
            if (updateIFlowTrackedObject) {
                // Serialization must precede update so the saved object carries the edited
                // additional data.
                iFlow.serializeAdditionalData();
                trackedObjectDao.update(iFlow);
            }

            // Every iFlow is recorded, even one with no references, so its stale resource links
            // fall inside the deletion scope.
            idsOfProcessedIFlows.add(iFlow.getId());
        }
        log.debug("{} new links were added during CPI_IFLOW objects linking for CPI", newLinksCounter);
    }

    /**
     * build links between resources objects and iFlows
     */
    private void updateCpiLinksBetweenExternalResourcesAndIFlows(
        CttSynchronizationResult synchronizationResult,
        Agent agent,
        Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks,
        boolean batchMode) {
        // Nothing to carry over when no external resource was created or updated.
        Set<String> cpiChangedExternalResourceIds = getCpiChangedExternalResourceIds(synchronizationResult);
        if (CollectionUtils.isEmpty(cpiChangedExternalResourceIds)) {
            log.debug("No resources objects were created or updated");
            return;
        }

        TrackedObjectSearchCriteria trackedObjectSearchCriteria = TrackedObjectSearchCriteria.builder(agent.getOrganizationId())
            .agentId(agent.getId())
            .objectTypes(new ArrayList<>(TrackedObjectType.getCpiExternalResourcesTypes()))
            .trackedObjectIds(new ArrayList<>(cpiChangedExternalResourceIds))
            .isDeleted(false)
            .isLastObjects(true)
            .build();

        // Maps each changed resource's previous version id to its new version; resources without a
        // previous version have no links to copy and are filtered out.
        Map<String, TrackedObject> previousResourceIdToResourceMap = trackedObjectDao
            .searchByCriteria(trackedObjectSearchCriteria, batchMode).stream()
            .filter(resource -> isNoneBlank(resource.getPreviousVersionId()))
            .collect(toMap(TrackedObject::getPreviousVersionId, Function.identity()));

        // Finds every link whose child is a previous resource version, i.e. the objects that
        // pointed at the old version.
        List<TrackedObjectToTrackedObjectLink> objectToExternalResourceLinks = trackedObjectDao
            .getTrackedObjectToTrackedObjectLinksByChildIds(
                new ArrayList<>(previousResourceIdToResourceMap.keySet()),
                batchMode
            );
        int newLinksCounter = 0;
        for (TrackedObjectToTrackedObjectLink link : objectToExternalResourceLinks) {
            TrackedObjectToTrackedObjectLink trackedObjectToResourceLink = new TrackedObjectToTrackedObjectLink(
                link.getParentId(),
                previousResourceIdToResourceMap.get(link.getChildId()).getId()
            );

            // Skips links already produced in this run, such as those the iFlow step just created.
            if (!processedTrackedObjectLinks.contains(trackedObjectToResourceLink)) {
                processedTrackedObjectLinks.add(trackedObjectToResourceLink);
                trackedObjectDao.addLinkToTrackedObject(trackedObjectToResourceLink, batchMode);
                newLinksCounter++;
            }
        }
        log.debug("{} new links were added during resources objects linking for CPI", newLinksCounter);
    }

    /**
     * Full-rebuild step for one main type: adds package links, then removes stored links to these
     * objects that were not confirmed.
     */
    private void updateLinksBetweenCpiMainObjectTypeObjectsAndPackages(
        Agent agent,
        List<TrackedObject> trackedObjects,
        Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks,
        Set<String> packageIds,
        boolean batchMode) {
        // Returns early on an empty list, which also keeps the get(0) below from failing.
        if (CollectionUtils.isEmpty(trackedObjects)) {
            return;
        }
        // The first element's type stands for the whole list, which holds one type because the
        // caller queries per type.
        updateCpiLinksBetweenPackageAndItsChildren(agent, trackedObjects.get(0).getObjectType(), trackedObjects, processedTrackedObjectLinks, batchMode);

        List<String> childIds = trackedObjects.stream().map(AbstractEntity::getId).collect(toList());
        List<TrackedObjectToTrackedObjectLink> existentTrackedObjectLinks =
            trackedObjectDao.getTrackedObjectToTrackedObjectLinksByChildIds(childIds, batchMode);
        // Scope is all package ids plus these objects' ids; e.g. object C moved from package P1 to
        // P2 leaves P1→C unconfirmed with both ends in scope, so it is deleted.
        deleteOldLinks(processedTrackedObjectLinks, new HashSet<>(existentTrackedObjectLinks), union(packageIds, new HashSet<>(childIds)), batchMode);
    }

    /**
     * Full-rebuild step for iFlows: relinks them to external resources, then deletes their stored
     * links that no current reference confirms.
     */
    private void updateLinksBetweenCpIFlowAndExternalResources(
        Agent agent,
        List<TrackedObject> iFlows,
        Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks,
        List<String> linkingObjectsWarnings,
        boolean batchMode) {
        if (CollectionUtils.isEmpty(iFlows)) {
            return;
        }
        Set<String> idsOfProcessedIFlows = new HashSet<>();
        Set<String> idsOfProcessedExternalResources = new HashSet<>();
        updateCpiLinksBetweenIFlowsAndItsExternalResources(agent, iFlows, processedTrackedObjectLinks, idsOfProcessedIFlows, idsOfProcessedExternalResources, linkingObjectsWarnings, batchMode);
        List<TrackedObjectToTrackedObjectLink> existentTrackedObjectLinks =
            trackedObjectDao.getTrackedObjectToTrackedObjectLinksByParentIds(new ArrayList<>(idsOfProcessedIFlows), batchMode);
        // Scope is the processed iFlows plus all loaded resources; an iFlow that switched from R1
        // to R2 loses I→R1 only if R1 is still a latest, non-deleted resource.
        deleteOldLinks(processedTrackedObjectLinks, new HashSet<>(existentTrackedObjectLinks), union(idsOfProcessedIFlows, idsOfProcessedExternalResources), batchMode);
    }

    /**
     * Deletes stored links absent from the processed set, but only when both the parent and the
     * child id are in the given scope, so links to objects outside this step survive.
     */
    private void deleteOldLinks(Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks,
        Set<TrackedObjectToTrackedObjectLink> existentTrackedObjectLinks,
        Set<String> objectIdsForLinksDeletion,
        boolean batchMode) {
        // Copied into a new set so the loop iterates a plain set rather than a view backed by the
        // two inputs.
        Set<TrackedObjectToTrackedObjectLink> linksForDeletion = new HashSet<>(difference(existentTrackedObjectLinks, processedTrackedObjectLinks));
        for (TrackedObjectToTrackedObjectLink link : linksForDeletion) {
            if (objectIdsForLinksDeletion.contains(link.getParentId()) && objectIdsForLinksDeletion.contains(link.getChildId())) {
                trackedObjectDao.deleteTrackedObjectLink(link.getParentId(), link.getChildId(), batchMode);
            }
        }
    }

    /**
     * Collects created ids and the right-hand element of each updated pair for every external
     * resource type; the set removes duplicates across types.
     */
    private Set<String> getCpiChangedExternalResourceIds(CttSynchronizationResult synchronizationResult) {

        Set<String> changedExternalResourceIds = new HashSet<>();

        for (Map.Entry<String, CttSynchronizationResultItem> entry : synchronizationResult.getObjectsInfo().entrySet()) {
            CttSynchronizationResultItem resultItem = entry.getValue();
            if (!TrackedObjectType.getCpiExternalResourcesTypes().contains(resultItem.getObjectType())) {
                continue;
            }

            changedExternalResourceIds.addAll(resultItem.getCreatedObjectIds());
            changedExternalResourceIds.addAll(
                resultItem.getUpdatedObjectIds().stream()
                    .map(Pair::getRight)
                    .collect(toSet())
            );
        }

        return changedExternalResourceIds;
    }

}
