/*
 * Builds and prunes parent/child links between one agent's latest, non-deleted tracked objects
 * after a synchronization. The public entry point takes one of two paths. A forced rebuild walks
 * every latest package and CPI main object, relinks them and deletes stored links it did not
 * confirm. An incremental pass handles only the ids the synchronization result reports as created
 * or updated, and never deletes. Both paths gather every link they confirm into one shared
 * processed set, and the DAO writes a link only when it is not already stored. Linking of iflows
 * to their resources goes to the external linker through a context that is built once per list of
 * iflows.
 */
package com.garravan.irt.changetracking.synchronization;

import com.garravan.commons.Utils;
import com.garravan.irt.changetracking.synchronization.cpilinking.IFlowExternalResourcesLinker;
import com.garravan.irt.changetracking.synchronization.dto.IFlowLinkingContext;
import com.garravan.irt.common.dto.criteria.BlobStoreEntrySearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResultItem;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.TrackedObjectToTrackedObjectLink;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.partnerdirectory.utils.PartnerDirectoryParameterNameManagerUtils;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import static com.garravan.irt.common.model.enumeration.RegistryType.SECURITY_CONTENT;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.BINARY_PARAMETER;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.CPI_IFLOW;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.PACKAGE;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.STRING_PARAMETER;
import static org.apache.commons.collections4.SetUtils.difference;
import static org.apache.commons.collections4.SetUtils.union;

/**
 * Spring service whose collaborators come in through the Lombok-generated constructor over the
 * final fields. It keeps no state between calls: every set, map and counter used while linking is
 * created inside a single call.
 */
@Service
@RequiredArgsConstructor
@Slf4j
public class CpiTrackedObjectsLinkingService {

    private final TrackedObjectDao trackedObjectDao;
    private final IFlowExternalResourcesLinker iflowExternalResourcesLinker;
    private final BlobStoreEntryDao blobStoreEntryDao;

    /**
     * Spring runs this in a transaction when it is called through the bean proxy, so every link
     * insert and deletion made by either path commits or rolls back together. Warnings and
     * iflow-to-additional-object links are appended to the caller's collections, which the caller
     * reads afterwards.
     */
    @Transactional
    public void buildLinksBetweenTrackedObjects(CttSynchronizationResult synchronizationResult,
                                                Agent agent,
                                                List<String> linkingObjectsWarnings,
                                                Set<TrackedObjectToTrackedObjectLink> processedIFlowToAdditionalObjectLinks) {
        // Fixed to true here and passed unchanged to every DAO call further down, so the entire
        // run uses the DAO's batch variant.
        boolean batchMode = true;
        Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks;
        // A forced rebuild ignores the reported ids and relinks every latest object, and only that
        // path removes stale links. Otherwise only the reported objects are linked and nothing is
        // deleted.
        if (synchronizationResult.isRebuildLinksForcefully()) {
            processedTrackedObjectLinks = updateLinksBetweenAllLatestObjects(agent, linkingObjectsWarnings, processedIFlowToAdditionalObjectLinks, batchMode);
        } else {
            processedTrackedObjectLinks = updateLinksBetweenChangedLatestObjects(synchronizationResult, agent, linkingObjectsWarnings, processedIFlowToAdditionalObjectLinks, batchMode);
        }
        // The size counts every link confirmed in this run, both the ones newly written and the
        // ones already stored, not only new ones.
        log.debug("{} were totally processed", processedTrackedObjectLinks.size());
    }

    /**
     * Incremental path. Each result item is one object type. Its created and updated ids are
     * reloaded as latest, non-deleted objects, then linked to their package or children, and
     * iflows also get their resource links. After the loop, links held by previous versions of
     * changed external resources are carried over to the new versions. The returned set contains
     * every link confirmed along the way.
     */
    private Set<TrackedObjectToTrackedObjectLink> updateLinksBetweenChangedLatestObjects(CttSynchronizationResult synchronizationResult,
                                                                                         Agent agent,
                                                                                         List<String> linkingObjectsWarnings,
                                                                                         Set<TrackedObjectToTrackedObjectLink> processedIFlowToAdditionalObjectLinks,
                                                                                         boolean batchMode) {

        Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks = new HashSet<>();

        for (Entry<String, CttSynchronizationResultItem> entry : synchronizationResult.getObjectsInfo().entrySet()) {

            String objectType = entry.getKey();
            CttSynchronizationResultItem resultItem = entry.getValue();

            // Items whose type is among the CPI resource types are not handled in this loop.
            // Changed objects of the external resource types are picked up after the loop by
            // updateCpiLinksBetweenExternalResourcesAndIFlows.
            if (TrackedObjectType.getCpiResourceTypes().contains(resultItem.getObjectType())) {
                continue;
            }
            // CollectionUtils.isEmpty treats null as empty, so an item with neither list filled is
            // skipped without any DAO query.
            if (CollectionUtils.isEmpty(resultItem.getCreatedObjectIds()) && CollectionUtils.isEmpty(resultItem.getUpdatedObjectIds())) {
                log.debug("No objects of type {} were created or updated, skipping current step", objectType);
                continue;
            }

            // Updated ids arrive as pairs and only the right element of each pair is used. For
            // example, created [a] and updated [(x, b)] give the id list [a, b].
            List<String> trackedObjectIds = new ArrayList<>(resultItem.getCreatedObjectIds());
            trackedObjectIds.addAll(Utils.getValuesList(resultItem.getUpdatedObjectIds(), Pair::getRight));

            log.debug("{} objects of type {} were created or updated", trackedObjectIds.size(), objectType);

            // The filters keep only this agent's latest, non-deleted objects of this item's type.
            // A reported id whose object is no longer the latest version, or has been deleted,
            // drops out of the result.
            TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
            trackedObjectSearchCriteria.setAgentId(agent.getId());
            trackedObjectSearchCriteria.setIsLastObjects(true);
            trackedObjectSearchCriteria.setIsDeleted(false);
            trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(resultItem.getObjectType()));
            trackedObjectSearchCriteria.setTrackedObjectIds(trackedObjectIds);

            List<TrackedObject> changedTrackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
            // Called for every type that reaches this point. The callee does work only for PACKAGE
            // or a CPI main object type. For any other type it just logs zero new links.
            updateCpiLinksBetweenPackageAndItsChildren(agent, resultItem.getObjectType(), changedTrackedObjects, processedTrackedObjectLinks, batchMode);

            if (CPI_IFLOW.equals(resultItem.getObjectType())) {
                // Fresh, empty id sets are passed because this path never calls deleteOldLinks.
                // Whatever ids the linker records into them are not used again here.
                updateCpiLinksBetweenIFlowsAndItsExternalResources(
                    processedTrackedObjectLinks,
                    new HashSet<>(),
                    new HashSet<>(),
                    linkingObjectsWarnings,
                    changedTrackedObjects,
                    processedIFlowToAdditionalObjectLinks,
                    agent,
                    batchMode
                );
            }
        }

        // Runs after the loop, so links already confirmed by the per-type steps are in the
        // processed set and will not be written a second time.
        updateCpiLinksBetweenExternalResourcesAndIFlows(synchronizationResult, agent, processedTrackedObjectLinks, batchMode);

        return processedTrackedObjectLinks;
    }

    /**
     * Full rebuild. The ids of all latest packages are loaded first. Then each CPI main object
     * type is loaded completely and linked to its package, and stale package links are removed.
     * Iflows additionally get their resource links rebuilt and pruned. Every step shares one
     * processed set, which is also the set deletions are checked against.
     */
    private Set<TrackedObjectToTrackedObjectLink> updateLinksBetweenAllLatestObjects(Agent agent,
                                                                                     List<String> linkingObjectsWarnings,
                                                                                     Set<TrackedObjectToTrackedObjectLink> processedIFlowToAdditionalObjectLinks,
                                                                                     boolean batchMode) {
        Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks = new HashSet<>();

        TrackedObjectSearchCriteria searchCriteria = TrackedObjectSearchCriteria.builder(agent.getOrganizationId())
            .objectTypes(Collections.singletonList(PACKAGE))
            .agentId(agent.getId())
            .isLastObjects(true)
            .isDeleted(false)
            .build();

        // Package ids later widen the deletion scope in
        // updateLinksBetweenCpiMainObjectTypeObjectsAndPackages. Without them, a stale
        // package-to-child link could never be removed, because both ends of a link must be in
        // scope.
        Set<String> packageIds = trackedObjectDao.searchByCriteria(searchCriteria, batchMode).stream()
            .map(TrackedObject::getId)
            .collect(Collectors.toSet());

        // One query per type keeps each list to a single object type. The callee relies on that,
        // because it reads the type from the first element only.
        for (TrackedObjectType objectType : TrackedObjectType.getCpiMainObjectTypes()) {

            searchCriteria = TrackedObjectSearchCriteria.builder(agent.getOrganizationId())
                .objectTypes(Collections.singletonList(objectType))
                .agentId(agent.getId())
                .isLastObjects(true)
                .isDeleted(false)
                .build();

            List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(searchCriteria, batchMode);

            updateLinksBetweenCpiMainObjectTypeObjectsAndPackages(agent, trackedObjects, processedTrackedObjectLinks, packageIds, batchMode);

            if (CPI_IFLOW.equals(objectType)) {
                updateLinksBetweenCpIFlowAndExternalResources(agent, trackedObjects, processedTrackedObjectLinks,
                    linkingObjectsWarnings, processedIFlowToAdditionalObjectLinks, batchMode);
            }

        }

        return processedTrackedObjectLinks;
    }

    /**
     * Creates the package-to-child links for the given objects, joining on the rule that a child's
     * swcName equals its package's name. For packages, it looks up their children. For main object
     * types, it looks up their package. Every matching link goes into the processed set, and only
     * links missing from storage are inserted.
     */
    private void updateCpiLinksBetweenPackageAndItsChildren(Agent agent,
                                                            TrackedObjectType trackedObjectType,
                                                            List<TrackedObject> changedTrackedObjects,
                                                            Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks,
                                                            boolean batchMode) {

        // Ids of the changed objects are used to fetch the links already stored for them, as
        // parents in the package branch and as children in the main-type branch.
        List<String> changedTrackedObjectIds = Utils.getValuesList(changedTrackedObjects, AbstractEntity::getId);
        int newLinksCounter = 0;

        if (PACKAGE.equals(trackedObjectType)) {

            TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
            trackedObjectSearchCriteria.setAgentId(agent.getId());
            // Children are matched by swcName against the names of the changed packages, across
            // all CPI main object types in one query.
            trackedObjectSearchCriteria.setSwcNames(Utils.getValuesList(changedTrackedObjects, TrackedObject::getName));
            trackedObjectSearchCriteria.setObjectTypes(TrackedObjectType.getCpiMainObjectTypes());
            trackedObjectSearchCriteria.setIsLastObjects(true);
            trackedObjectSearchCriteria.setIsDeleted(false);

            // This call passes a literal true rather than the batchMode parameter, unlike the
            // other DAO calls in this method.
            List<TrackedObject> childTrackedObjects = trackedObjectDao.searchByCriteria(
                trackedObjectSearchCriteria, true);

            Map<String, List<TrackedObject>> packageNameToChildTrackedObjects = Utils.buildMultiValueMapFromList(
                childTrackedObjects, TrackedObject::getSwcName, TrackedObject::getSelf);

            List<TrackedObjectToTrackedObjectLink> trackedObjectToTrackedObjectLinks =
                trackedObjectDao.getTrackedObjectToTrackedObjectLinksByParentIds(changedTrackedObjectIds, batchMode);

            // Groups the stored children by parent id so that each package checks only its own
            // existing links.
            Map<String, List<String>> parentIdToChildIds = Utils.buildMultiValueMapFromList(
                trackedObjectToTrackedObjectLinks, TrackedObjectToTrackedObjectLink::getParentId,
                TrackedObjectToTrackedObjectLink::getChildId);

            for (TrackedObject changedTrackedObject : changedTrackedObjects) {
                List<TrackedObject> childTrackedObjectsFromOnePackage = packageNameToChildTrackedObjects.get(changedTrackedObject.getName());
                // A package with no latest children is logged and skipped. Nothing is written for
                // it, and none of its links are marked processed.
                if (CollectionUtils.isEmpty(childTrackedObjectsFromOnePackage)) {
                    log.warn("{}: Couldn't find child objects with package name {}", trackedObjectType, changedTrackedObject.getName());
                    continue;
                }
                // getOrDefault returns an empty list for a package with no stored links, so every
                // child found for it counts as new.
                List<String> alreadyLinkedChildIds = parentIdToChildIds.getOrDefault(changedTrackedObject.getId(), new ArrayList<>());
                for (TrackedObject childTrackedObject : childTrackedObjectsFromOnePackage) {
                    TrackedObjectToTrackedObjectLink trackedObjectToTrackedObjectLink = new TrackedObjectToTrackedObjectLink(
                        changedTrackedObject.getId(),
                        childTrackedObject.getId()
                    );
                    // Added to the processed set even when the link already exists. In a full
                    // rebuild, deleteOldLinks removes every in-scope stored link that is missing
                    // from this set.
                    processedTrackedObjectLinks.add(trackedObjectToTrackedObjectLink);
                    if (!alreadyLinkedChildIds.contains(childTrackedObject.getId())) {
                        trackedObjectDao.addLinkToTrackedObject(trackedObjectToTrackedObjectLink, batchMode);
                        newLinksCounter++;
                    }
                }


            }

        } else if (TrackedObjectType.getCpiMainObjectTypes().contains(trackedObjectType)) {

            // A set, so that children sharing a package produce a single package name in the
            // query.
            Set<String> swcNames = Utils.getValuesSet(changedTrackedObjects, TrackedObject::getSwcName);

            TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
            trackedObjectSearchCriteria.setAgentId(agent.getId());
            trackedObjectSearchCriteria.setObjectNames(new ArrayList<>(swcNames));
            trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(PACKAGE));
            trackedObjectSearchCriteria.setIsLastObjects(true);
            trackedObjectSearchCriteria.setIsDeleted(false);

            List<TrackedObject> packageTrackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
            // Packages are keyed by name, because that name is what a child's swcName must match.
            Map<String, TrackedObject> packageNameToPackageTrackedObject = Utils.buildIdToObjectMap(
                packageTrackedObjects, TrackedObject::getName);
            // Copied into a HashSet for constant-time lookups. The contains check below depends on
            // the link class's equals and hashCode.
            Set<TrackedObjectToTrackedObjectLink> trackedObjectToTrackedObjectLinks = new HashSet<>(
                trackedObjectDao.getTrackedObjectToTrackedObjectLinksByChildIds(changedTrackedObjectIds, batchMode));

            for (TrackedObject changedTrackedObject : changedTrackedObjects) {
                TrackedObject packageTrackedObject = packageNameToPackageTrackedObject.get(changedTrackedObject.getSwcName());
                // A child whose package is not among the latest, non-deleted packages gets no
                // link, and the loop continues with the next child.
                if (packageTrackedObject == null) {
                    log.warn("{}: Couldn't find package with name {}", trackedObjectType, changedTrackedObject.getSwcName());
                    continue;
                }

                TrackedObjectToTrackedObjectLink trackedObjectToTrackedObjectLink = new TrackedObjectToTrackedObjectLink(
                    packageTrackedObject.getId(),
                    changedTrackedObject.getId()
                );
                processedTrackedObjectLinks.add(trackedObjectToTrackedObjectLink);

                if (!trackedObjectToTrackedObjectLinks.contains(trackedObjectToTrackedObjectLink)) {
                    trackedObjectDao.addLinkToTrackedObject(trackedObjectToTrackedObjectLink, batchMode);
                    newLinksCounter++;
                }
            }


        }

        // newLinksCounter counts only inserted links, not the ones already stored.
        log.debug("{} new links were added during {} objects linking for CPI", newLinksCounter, trackedObjectType.getTitle());
    }

    /**
     * The context is built once from the full list of iflows and then reused for each one, so
     * lookups and existing links are loaded a single time. The linker does the matching and
     * records results through the context and the processed-link sets.
     */
    private void updateCpiLinksBetweenIFlowsAndItsExternalResources(Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks,
                                                                    Set<String> idsOfProcessedIFlows,
                                                                    Set<String> idsOfProcessedExternalResources,
                                                                    List<String> linkingObjectsWarnings,
                                                                    List<TrackedObject> changedIFlows,
                                                                    Set<TrackedObjectToTrackedObjectLink> processedIFlowToAdditionalObjectLinks,
                                                                    Agent agent,
                                                                    boolean batchMode) {

        IFlowLinkingContext iFlowLinkingContext = initIFlowLinkingContext(processedTrackedObjectLinks, idsOfProcessedIFlows, idsOfProcessedExternalResources,
            linkingObjectsWarnings, changedIFlows, agent, batchMode);

        for (TrackedObject iFlow : changedIFlows) {
            iflowExternalResourcesLinker.createIFlowLinks(
                iFlow,
                iFlowLinkingContext,
                processedIFlowToAdditionalObjectLinks,
                batchMode
            );

            // The context's MutableInt is shared by every iflow, so this logs a running total. For
            // example, if the first iflow adds 2 links and the second adds 1, the logs show 2 and
            // then 3.
            log.debug("{} new links were added during CPI_IFLOW objects linking for CPI", iFlowLinkingContext.getNewLinksCounter());
        }
    }

    /**
     * Loads every latest, non-deleted object of the iflow linking types and splits them into the
     * lookups the linker needs. Those are interface determination parameters, security content
     * objects, inbound conversion endpoint parameters with their stored payloads, and external
     * resources indexed by type and then by name. The id sets and the processed link set are
     * placed into the context, so whatever the linker records there is visible to the caller.
     */
    private IFlowLinkingContext initIFlowLinkingContext(Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks, Set<String> idsOfProcessedIFlows, Set<String> idsOfProcessedExternalResources, List<String> linkingObjectsWarnings, List<TrackedObject> changedIFlows, Agent agent, boolean batchMode) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = TrackedObjectSearchCriteria.builder(agent.getOrganizationId())
            .agentId(agent.getId())
            .objectTypes(new ArrayList<>(TrackedObjectType.getCpiIFlowLinkingTypes()))
            .isDeleted(false)
            .isLastObjects(true)
            .build();
        List<TrackedObject> externalResources = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);

        // Every loaded resource id goes into the caller's set. In a full rebuild this makes all of
        // them eligible as link ends when deleteOldLinks runs.
        idsOfProcessedExternalResources.addAll(externalResources.stream().map(TrackedObject::getId).collect(Collectors.toSet()));

        // Links where the given iflows are parents, so the linker can tell which of its links are
        // already stored.
        Set<TrackedObjectToTrackedObjectLink> existentTrackedObjectLinks = new HashSet<>(
            trackedObjectDao.getTrackedObjectToTrackedObjectLinksByParentIds(
                changedIFlows.stream().map(TrackedObject::getId).collect(Collectors.toList()),
                batchMode));

        List<TrackedObject> interfaceDeterminationTrackedObjects = externalResources.stream()
            .filter(createInterfaceDeterminationCriteria())
            .collect(Collectors.toList());
        log.debug("#initIFlowLinkingContext, found {} interfaceDeterminationTrackedObjects", interfaceDeterminationTrackedObjects.size());

        // Selected by registry type, not by object type, unlike the two predicate-based filters
        // around it.
        List<TrackedObject> securityContentObjects = externalResources.stream()
            .filter(trackedObject -> trackedObject.getRegistryType() == SECURITY_CONTENT)
            .collect(Collectors.toList());
        log.debug("#initIFlowLinkingContext, found {} securityContentObjects", securityContentObjects.size());

        List<TrackedObject> inboundConversionEndpointTrackedObjects = externalResources.stream()
            .filter(createInboundConversionEndpointCriteria())
            .collect(Collectors.toList());
        log.debug("#initIFlowLinkingContext, found {} inboundConversionEndpointTrackedObjects", inboundConversionEndpointTrackedObjects.size());

        BlobStoreEntrySearchCriteria blobStoreEntrySearchCriteria = new BlobStoreEntrySearchCriteria(agent.getOrganizationId());
        // The payloads hold the parameter values, which the tracked objects alone do not carry.
        // They are fetched in one blob store query for all endpoints together.
        List<String> payloadIdsOfInboundConversionEndpoints = inboundConversionEndpointTrackedObjects.stream()
            .map(TrackedObject::getPayloadId)
            .collect(Collectors.toList());
        blobStoreEntrySearchCriteria.setBlobStoreEntryIds(payloadIdsOfInboundConversionEndpoints);
        List<BlobStoreEntry> inboundConversionEndpointValues = blobStoreEntryDao.searchWithPayloadsByCriteria(blobStoreEntrySearchCriteria, batchMode);

        List<TrackedObject> mainExternalResourcesObjects = externalResources.stream()
            .filter(trackedObject -> TrackedObjectType.getCpiExternalResourcesTypes().contains(trackedObject.getObjectType()))
            .collect(Collectors.toList());
        // Groups by object type and then keys by name. Collectors.toMap throws
        // IllegalStateException if two objects of the same type share a name.
        Map<TrackedObjectType, Map<String, TrackedObject>> objectTypeToMapOfObjectNameToObjectMap = mainExternalResourcesObjects.stream()
            .collect(Collectors.groupingBy(
                TrackedObject::getObjectType,
                java.util.stream.Collectors.toMap(TrackedObject::getName, java.util.function.Function.identity())
            ));

        // Lets the linker get from a fetched blob entry back to its tracked object. Two endpoints
        // with the same payload id would make toMap throw IllegalStateException.
        Map<String, TrackedObject> payloadIdToInboundConversionTrackedObject = inboundConversionEndpointTrackedObjects.stream()
            .collect(Collectors.toMap(TrackedObject::getPayloadId, Function.identity()));

        // The counter starts at zero for each context, so counts do not carry over from one call
        // to the next.
        return IFlowLinkingContext.builder()
            .idsOfProcessedExternalResources(idsOfProcessedExternalResources)
            .linkingObjectsWarnings(linkingObjectsWarnings)
            .interfaceDeterminationObjects(interfaceDeterminationTrackedObjects)
            .securityContentObjects(securityContentObjects)
            .idsOfProcessedIFlows(idsOfProcessedIFlows)
            .payloadIdToInboundConversionTrackedObject(payloadIdToInboundConversionTrackedObject)
            .inboundConversionEndpointValues(inboundConversionEndpointValues)
            .existentTrackedObjectLinks(existentTrackedObjectLinks)
            .processedTrackedObjectLinks(processedTrackedObjectLinks)
            .objectTypeToMapOfObjectNameToObjectMap(objectTypeToMapOfObjectNameToObjectMap)
            .newLinksCounter(new MutableInt())
            .build();
    }

    /**
     * Matches binary parameters whose parameter id, taken from the object name, equals
     * "interfaceDetermination". The type check runs first, so no name parsing happens for other
     * object types.
     */
    private Predicate<TrackedObject> createInterfaceDeterminationCriteria() {
        return trackedObject -> {
            boolean isBinaryParameter = trackedObject.getObjectType().equals(BINARY_PARAMETER);
            if (!isBinaryParameter) {
                return false;
            }

            String paramId = PartnerDirectoryParameterNameManagerUtils.retrieveParamIdFromName(trackedObject.getName());
            return paramId.equals("interfaceDetermination");
        };
    }

    /**
     * Same pattern as above for string parameters whose parameter id is
     * "InboundConversionEndpoint". String.equals makes both comparisons case-sensitive.
     */
    private Predicate<TrackedObject> createInboundConversionEndpointCriteria() {
        return trackedObject -> {
            boolean isStringParameter = trackedObject.getObjectType().equals(STRING_PARAMETER);
            if (!isStringParameter) {
                return false;
            }
            String paramId = PartnerDirectoryParameterNameManagerUtils.retrieveParamIdFromName(trackedObject.getName());
            return paramId.equals("InboundConversionEndpoint");
        };
    }

    /**
     * When an external resource gets a new version, each link that points to its previous version
     * is copied so that the same parent points to the new version. The old link is left in place.
     * For example, resource R2 with previousVersionId R1 and a stored link (F, R1) produces a new
     * link (F, R2).
     */
    private void updateCpiLinksBetweenExternalResourcesAndIFlows(CttSynchronizationResult synchronizationResult,
                                                                 Agent agent,
                                                                 Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks,
                                                                 boolean batchMode) {
        Set<String> cpiChangedExternalResourceIds = getCpiChangedExternalResourceIds(synchronizationResult);

        // Returns early when nothing changed, which avoids querying with an empty id list.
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

        // Only resources with a non-blank previous version id can inherit links. Keying by that id
        // lets each old link be mapped to its new child. Two resources naming the same previous
        // version would make toMap throw IllegalStateException.
        Map<String, TrackedObject> previousResourceIdToResourceMap = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode)
            .stream()
            .filter(resource -> StringUtils.isNoneBlank(resource.getPreviousVersionId()))
            .collect(Collectors.toMap(TrackedObject::getPreviousVersionId, Function.identity()));

        // Fetches links whose child is one of the previous versions. The lookup by child id on the
        // next line therefore always finds an entry.
        List<TrackedObjectToTrackedObjectLink> objectToExternalResourceLinks = trackedObjectDao
            .getTrackedObjectToTrackedObjectLinksByChildIds(new ArrayList<>(previousResourceIdToResourceMap.keySet()), batchMode);

        int newLinksCounter = 0;
        for (TrackedObjectToTrackedObjectLink link : objectToExternalResourceLinks) {
            TrackedObjectToTrackedObjectLink trackedObjectToResourceLink = new TrackedObjectToTrackedObjectLink(
                link.getParentId(),
                previousResourceIdToResourceMap.get(link.getChildId()).getId()
            );

            // Checked against the processed set, not against storage. A link already confirmed
            // earlier in this run is not written a second time.
            if (!processedTrackedObjectLinks.contains(trackedObjectToResourceLink)) {
                processedTrackedObjectLinks.add(trackedObjectToResourceLink);
                trackedObjectDao.addLinkToTrackedObject(trackedObjectToResourceLink, batchMode);
                newLinksCounter++;
            }
        }

        log.debug("{} new links were added during resources objects linking for CPI", newLinksCounter);
    }

    /**
     * Full-rebuild step for one main object type. It links the objects to their packages, then
     * deletes their stored parent links that this run did not confirm, as long as both ends are
     * packages or objects from this list.
     */
    private void updateLinksBetweenCpiMainObjectTypeObjectsAndPackages(Agent agent,
                                                                       List<TrackedObject> trackedObjects,
                                                                       Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks,
                                                                       Set<String> packageIds,
                                                                       boolean batchMode) {
        // Also protects the get(0) below. An empty list would otherwise throw
        // IndexOutOfBoundsException.
        if (CollectionUtils.isEmpty(trackedObjects)) {
            return;
        }

        // The type is read from the first element. This is valid because the caller queries a
        // single type per list.
        updateCpiLinksBetweenPackageAndItsChildren(agent, trackedObjects.get(0).getObjectType(), trackedObjects, processedTrackedObjectLinks, batchMode);

        List<String> childIds = trackedObjects.stream()
            .map(TrackedObject::getId)
            .collect(Collectors.toList());

        List<TrackedObjectToTrackedObjectLink> existentTrackedObjectLinks =
            trackedObjectDao.getTrackedObjectToTrackedObjectLinksByChildIds(childIds, batchMode);

        // The scope is every latest package plus these children. A stored parent link from an
        // object outside that scope survives even if it was not confirmed.
        deleteOldLinks(processedTrackedObjectLinks, new HashSet<>(existentTrackedObjectLinks), union(packageIds, new HashSet<>(childIds)), batchMode);
    }

    /**
     * Full-rebuild step for iflows. It rebuilds their resource links, then deletes stored links
     * from these iflows that were not confirmed, limited to the iflows and resources recorded
     * during linking.
     */
    private void updateLinksBetweenCpIFlowAndExternalResources(Agent agent,
                                                               List<TrackedObject> iFlows,
                                                               Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks,
                                                               List<String> linkingObjectsWarnings,
                                                               Set<TrackedObjectToTrackedObjectLink> processedIFlowsToInterfaceDeterminations,
                                                               boolean batchMode) {
        if (CollectionUtils.isEmpty(iFlows)) {
            return;
        }

        // Both sets start empty and are filled during linking: the resource ids by
        // initIFlowLinkingContext, and the iflow ids by whatever the linker records through the
        // context.
        Set<String> idsOfProcessedIFlows = new HashSet<>();
        Set<String> idsOfProcessedExternalResources = new HashSet<>();

        updateCpiLinksBetweenIFlowsAndItsExternalResources(processedTrackedObjectLinks, idsOfProcessedIFlows,
            idsOfProcessedExternalResources, linkingObjectsWarnings, iFlows, processedIFlowsToInterfaceDeterminations,
            agent, batchMode);

        // Looked up only for iflows the linker recorded, so an iflow that was never recorded keeps
        // all of its stored links.
        List<TrackedObjectToTrackedObjectLink> existentTrackedObjectLinks = trackedObjectDao.getTrackedObjectToTrackedObjectLinksByParentIds(
            new ArrayList<>(idsOfProcessedIFlows), batchMode);

        deleteOldLinks(processedTrackedObjectLinks, new HashSet<>(existentTrackedObjectLinks),
            union(idsOfProcessedIFlows, idsOfProcessedExternalResources), batchMode);
    }

    /**
     * Deletes each stored link that is missing from the processed set, but only when both its
     * parent and its child are in the given scope. For example, stored {(P,A),(P,B),(X,A)},
     * processed {(P,A)} and scope {P,A,B} delete only (P,B). (X,A) is kept because X is outside
     * the scope.
     */
    private void deleteOldLinks(Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks,
                                Set<TrackedObjectToTrackedObjectLink> existentTrackedObjectLinks,
                                Set<String> objectIdsForLinksDeletion,
                                boolean batchMode) {
        // SetUtils.difference returns a live view. Copying it gives the loop a fixed snapshot of
        // the links to delete.
        Set<TrackedObjectToTrackedObjectLink> linksForDeletion =
            new HashSet<>(difference(existentTrackedObjectLinks, processedTrackedObjectLinks));

        for (TrackedObjectToTrackedObjectLink link : linksForDeletion) {
            if (objectIdsForLinksDeletion.contains(link.getParentId()) && objectIdsForLinksDeletion.contains(link.getChildId())) {
                trackedObjectDao.deleteTrackedObjectLink(link.getParentId(), link.getChildId(), batchMode);
            }
        }
    }

    /**
     * Gathers the created ids, plus the right element of each updated pair, from every result item
     * whose type is one of the external resource types. The result is a set, so an id reported
     * under two items appears only once.
     */
    private Set<String> getCpiChangedExternalResourceIds(CttSynchronizationResult synchronizationResult) {
        Set<String> changedExternalResourceIds = new HashSet<>();
        for (Entry<String, CttSynchronizationResultItem> entry : synchronizationResult.getObjectsInfo().entrySet()) {
            CttSynchronizationResultItem resultItem = entry.getValue();
            if (!TrackedObjectType.getCpiExternalResourcesTypes().contains(resultItem.getObjectType())) {
                continue;
            }
            changedExternalResourceIds.addAll(resultItem.getCreatedObjectIds());
            changedExternalResourceIds.addAll(resultItem.getUpdatedObjectIds().stream().map(Pair::getRight).collect(Collectors.toSet()));
        }
        return changedExternalResourceIds;
    }


}
