/*
 * Builds and rebuilds chains of object name mappings that follow one development object through
 * the ordered landscapes of a composite landscape. Each landscape maps objects of its source agent
 * to names on its first target item. A chain is held as an
 * ObjectAcrossTheBranchOfCompositeLandscape: slot 0 holds the dev object and slot i+1 holds its
 * target in landscape i. buildObjectsAcrossTheBranchOfCompositeLandscape derives branches from
 * current tracked objects, feeding each landscape's target objects in as the next landscape's
 * sources, then filters the branches, validates them and stamps one global correlation id per
 * branch. getExistentObjectsAcrossTheBranchOfCompositeLandscape rebuilds the same shape from
 * stored mappings by following that id, while the two prepare methods produce mapping groups for a
 * single dev object or a single landscape.
 */
package com.garravan.irt.devops.landscape.domain;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.TrackedObjectNameMappingSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.ctt.TrackedObjectNameAndType;
import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;
import com.garravan.irt.common.model.devops.CompositeLandscape;
import com.garravan.irt.common.model.devops.ObjectAcrossTheBranchOfCompositeLandscape;
import com.garravan.irt.common.model.devops.TrackedObjectNameMapping;
import com.garravan.irt.common.model.devops.TrackedObjectNameMappingGroup;
import com.garravan.irt.common.model.devops.parametermappingrules.ParameterMappingRules;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.projection.AgentIdAndObjectTypeAndObjectName;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectNameMappingDao;
import com.garravan.irt.framework.util.DomainService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;

/**
 * Keeps no state of its own besides the three collaborators injected through Lombok's all-args
 * constructor, so every call reads current data through the DAOs and passes its batchMode flag on
 * to them.
 */
@DomainService
@Slf4j
@AllArgsConstructor
public class TrackedObjectNameMappingManager {

    /**
     * Reads the latest tracked objects of an agent, both for building groups and for looking up
     * existing target objects by name.
     */
    private final TrackedObjectDao trackedObjectDao;

    /**
     * Reads stored name mappings, either by landscape item id or by global correlation id.
     */
    private final TrackedObjectNameMappingDao trackedObjectNameMappingDao;

    /**
     * Used once, on the already filtered branch list at the end of the composite build.
     */
    private final CompositeLandscapeValidator compositeLandscapeValidator;

    /**
     * Walks the landscapes in order and carries two pieces of state between iterations. One is the
     * objects treated as sources: first the first landscape's source agent, then each previous
     * target agent. The other maps each target name and type to the branches ending there. At
     * index 0 every group starts a new branch; later, a group only extends branches whose last
     * target matches its source. An empty landscape list fails at get(0) before any query.
     */
    public List<ObjectAcrossTheBranchOfCompositeLandscape> buildObjectsAcrossTheBranchOfCompositeLandscape(CompositeLandscape compositeLandscape, boolean batchMode) {

        log.debug("#buildObjectsAcrossTheBranchOfCompositeLandscape(CompositeLandscape compositeLandscape, boolean batchMode): {}, {}", compositeLandscape, batchMode);

        // Passed to init for every new branch so that each branch has a slot for the dev object
        // and for each landscape's target.
        int countOfObjectsAcrossTheCompositeLandscape = compositeLandscape.getCountOfObjectsAcrossTheCompositeLandscape();
        List<Landscape> landscapes = compositeLandscape.getLandscapes();

        // Only the first landscape's own source agent is queried; for later landscapes the sources
        // are the previous iteration's target objects, through the swap at the end of the loop.
        Map<TrackedObjectNameAndType, TrackedObject> existingSourceObjects = getSourceObjectsMap(landscapes.get(0), batchMode);

        // Empty on the first pass; afterwards it maps each target name and type produced by the
        // previous landscape to the branches whose last filled slot holds that target.
        Map<TrackedObjectNameAndType, List<ObjectAcrossTheBranchOfCompositeLandscape>> targetObjectNameAndTypeToRelatedListFromPreviousLandscape = new HashMap<>();
        // Branches are appended only at index 0, in the sorted order of the first landscape's
        // groups; later landscapes fill further slots of these same branch objects in place.
        List<ObjectAcrossTheBranchOfCompositeLandscape> objectsLevelList = new ArrayList<>();

        for (int landscapeIndex = 0; landscapeIndex < landscapes.size(); landscapeIndex++) {
            Landscape landscape = landscapes.get(landscapeIndex);

            // Latest mappable objects on the first target item's agent; they supply target group
            // ids now and become the source objects of the next landscape.
            Map<TrackedObjectNameAndType, TrackedObject> existingTargetObjects = getTargetObjectsMap(landscape, batchMode);

            // false keeps groups even when a stored mapping already exists, so every source object
            // gets a group here.
            List<TrackedObjectNameMappingGroup> trackedObjectNameMappingGroups = prepareTrackedObjectNameMappingsForTheLandscape(
                landscape,
                existingSourceObjects,
                existingTargetObjects,
                false,
                batchMode
            );

            // For later landscapes this adds one group per previous target that no current source
            // object matches, so a branch whose target has no tracked object on this landscape's
            // source side is still extended instead of ending.
            trackedObjectNameMappingGroups.addAll(
                initMissingObjectNameMappingGroupsForNonExistentSourceObjectsMappedFromPreviousLandscape(
                    trackedObjectNameMappingGroups,
                    targetObjectNameAndTypeToRelatedListFromPreviousLandscape,
                    existingTargetObjects,
                    landscape,
                    landscapeIndex
                )
            );

            // sort groups by source object name
            trackedObjectNameMappingGroups.sort(
                Comparator.comparing(trackedObjectNameMappingGroup -> trackedObjectNameMappingGroup.getSourceMapping().getObjectName())
            );

            // Built fresh for each landscape and handed over as the previous map after the loop;
            // the sort above fixes the order in which branches enter these lists.
            Map<TrackedObjectNameAndType, List<ObjectAcrossTheBranchOfCompositeLandscape>> targetObjectNameAndTypeToRelatedListFromCurrentLandscape = new HashMap<>();

            for (TrackedObjectNameMappingGroup objectNameMappingGroup : trackedObjectNameMappingGroups) {
                // Serves as the lookup key for the tracked source object at index 0 and for the
                // branches ending at this name at later indexes.
                TrackedObjectNameAndType sourceTrackedObjectNameAndType = new TrackedObjectNameAndType(
                    objectNameMappingGroup.getSourceMapping().getObjectName(),
                    objectNameMappingGroup.getSourceMapping().getObjectType()
                );

                List<ObjectAcrossTheBranchOfCompositeLandscape> branchesToUpdate = new ArrayList<>();

                // At index 0 every group comes from existingSourceObjects, because the helper for
                // missing groups returns nothing for index 0, so the get below finds an object.
                if (landscapeIndex == 0) {
                    TrackedObject sourceTrackedObject = existingSourceObjects.get(sourceTrackedObjectNameAndType);
                    // The version is read only when the object's versioned flag is set. The target
                    // info copies it, so later landscapes inherit the dev version through
                    // getTrackedObjectInfo(landscapeIndex).getVersion().
                    String version = sourceTrackedObject.getVersionIfVersionedFlagIsTrue();
                    TrackedObjectShortInfo sourceObjectInfo = TrackedObjectShortInfo.builder()
                        .trackedObjectType(objectNameMappingGroup.getSourceMapping().getObjectType())
                        .name(objectNameMappingGroup.getSourceMapping().getObjectName())
                        .groupId(objectNameMappingGroup.getSourceMapping().getTrackedObjectGroupId())
                        .version(version)
                        .build();

                    TrackedObjectShortInfo targetObjectInfo = TrackedObjectShortInfo.builder()
                        .trackedObjectType(objectNameMappingGroup.getTargetMapping().getObjectType())
                        .name(objectNameMappingGroup.getTargetMapping().getObjectName())
                        .groupId(objectNameMappingGroup.getTargetMapping().getTrackedObjectGroupId())
                        .version(sourceObjectInfo.getVersion())
                        .build();

                    // A new branch fills slot 0 with the dev object and slot 1 with its target in
                    // the first landscape.
                    ObjectAcrossTheBranchOfCompositeLandscape newObjectsBranch = ObjectAcrossTheBranchOfCompositeLandscape.init(countOfObjectsAcrossTheCompositeLandscape);
                    newObjectsBranch.setTrackedObjectInfo(sourceObjectInfo, landscapeIndex);
                    newObjectsBranch.setTrackedObjectInfo(targetObjectInfo, landscapeIndex + 1);

                    branchesToUpdate.add(newObjectsBranch);
                    objectsLevelList.add(newObjectsBranch);
                } else {
                    // A source object of a later landscape that no previous target leads to
                    // belongs to no branch; continue also keeps its target out of the current map,
                    // so no chain starts in the middle of the composite landscape.
                    if (!targetObjectNameAndTypeToRelatedListFromPreviousLandscape.containsKey(sourceTrackedObjectNameAndType)) {
                        continue;
                    }
                    // Several branches can end at the same target name and type, for example two
                    // dev objects whose names map to one target. Each is extended by this same
                    // group and keeps its own version from its previous slot.
                    for (ObjectAcrossTheBranchOfCompositeLandscape existingObjectsBranch : targetObjectNameAndTypeToRelatedListFromPreviousLandscape.get(sourceTrackedObjectNameAndType)) {
                        TrackedObjectShortInfo targetObjectInfo = TrackedObjectShortInfo.builder()
                            .trackedObjectType(objectNameMappingGroup.getTargetMapping().getObjectType())
                            .name(objectNameMappingGroup.getTargetMapping().getObjectName())
                            .groupId(objectNameMappingGroup.getTargetMapping().getTrackedObjectGroupId())
                            .version(existingObjectsBranch.getTrackedObjectInfo(landscapeIndex).getVersion())
                            .build();

                        existingObjectsBranch.setTrackedObjectInfo(targetObjectInfo, landscapeIndex + 1);
                        branchesToUpdate.add(existingObjectsBranch);
                    }
                }

                // The same group instance is appended to every updated branch, so a later change
                // to it, such as the global correlation id, is seen through each branch holding
                // it.
                branchesToUpdate.forEach(
                    branchToUpdate -> branchToUpdate.getObjectNameMappingGroups()
                        .add(objectNameMappingGroup)
                );

                TrackedObjectNameAndType targetTrackedObjectNameAndType = new TrackedObjectNameAndType(
                    objectNameMappingGroup.getTargetMapping().getObjectName(),
                    objectNameMappingGroup.getTargetMapping().getObjectType()
                );
                // When two groups of this landscape map to the same target name and type, their
                // branch lists are merged under one key; the list stored first is appended to in
                // place, so the next landscape extends all of them.
                if (targetObjectNameAndTypeToRelatedListFromCurrentLandscape.containsKey(targetTrackedObjectNameAndType)) {
                    targetObjectNameAndTypeToRelatedListFromCurrentLandscape.get(targetTrackedObjectNameAndType).addAll(branchesToUpdate);
                } else {
                    targetObjectNameAndTypeToRelatedListFromCurrentLandscape.put(targetTrackedObjectNameAndType, branchesToUpdate);
                }
            }

            // Rolls state forward: this landscape's targets become the next landscape's expected
            // sources, both as branch keys and as tracked objects.
            targetObjectNameAndTypeToRelatedListFromPreviousLandscape = targetObjectNameAndTypeToRelatedListFromCurrentLandscape;
            existingSourceObjects = existingTargetObjects;
        }
        // Filtering runs before validation and id stamping, so removed branches are neither
        // checked for duplicate names nor given an id.
        filterVirtualObjectsFromTheDevScope(objectsLevelList, compositeLandscape);
        compositeLandscapeValidator.requireThatCompositeLandscapeDontHaveDuplicateTechnicalNames(objectsLevelList, landscapes);
        // Ids are stamped last, with one random id per surviving branch.
        initGlobalCorrelationIdsForEachBranch(objectsLevelList);
        return objectsLevelList;
    }

    /**
     * Rebuilds branches from persisted mappings. Every mapping stored under the first landscape's
     * source item id starts a branch, and its global correlation id is then looked up under each
     * landscape's first target item id in turn. Versions are left unset. As soon as one landscape
     * lacks a mapping for a branch's id, an ApplicationException ends the whole call rather than
     * yielding a short branch.
     */
    public List<ObjectAcrossTheBranchOfCompositeLandscape> getExistentObjectsAcrossTheBranchOfCompositeLandscape(
        CompositeLandscape compositeLandscape,
        String organizationId,
        boolean batchMode
    ) {
        log.debug(
            "#getExistentObjectsAcrossTheBranchOfCompositeLandscape(CompositeLandscape compositeLandscape, String organizationId, boolean batchMode): {}, {}, {}",
            compositeLandscape,
            organizationId,
            batchMode
        );

        List<TrackedObjectNameMapping> trackedObjectNameMappingsRelatedToTheFirstLandscape = getTrackedObjectNameMappingsRelatedToTheFirstLandscape(
            compositeLandscape,
            organizationId,
            batchMode
        );

        // One inner map per landscape item id, each keyed by global correlation id, so each step
        // of the loop is two map lookups instead of a query.
        Map<String/*landscapeItemId*/, Map<String/*globalCorrelationId*/, TrackedObjectNameMapping>> landscapeItemIdToTrackedObjectNameMappings =
            getLandscapeItemIdToTrackedObjectNameMappings(
                trackedObjectNameMappingsRelatedToTheFirstLandscape,
                organizationId,
                batchMode
            );

        int countOfObjectsAcrossTheCompositeLandscape = compositeLandscape.getCountOfObjectsAcrossTheCompositeLandscape();

        List<ObjectAcrossTheBranchOfCompositeLandscape> objectsAcrossTheBranchOfCompositeLandscape = new ArrayList<>();

        for (TrackedObjectNameMapping sourceTrackedObjectNameMapping : trackedObjectNameMappingsRelatedToTheFirstLandscape) {
            // Read once: every landscape lookup for this branch uses this id, although
            // sourceTrackedObjectNameMapping changes below.
            String globalCorrelationId = sourceTrackedObjectNameMapping.getGlobalCorrelationId();

            ObjectAcrossTheBranchOfCompositeLandscape objectAcrossTheBranchOfCompositeLandscape = ObjectAcrossTheBranchOfCompositeLandscape.init(
                countOfObjectsAcrossTheCompositeLandscape
            );
            objectsAcrossTheBranchOfCompositeLandscape.add(objectAcrossTheBranchOfCompositeLandscape);

            TrackedObjectShortInfo sourceObjectInfo = TrackedObjectShortInfo.builder()
                .trackedObjectType(sourceTrackedObjectNameMapping.getObjectType())
                .name(sourceTrackedObjectNameMapping.getObjectName())
                .groupId(sourceTrackedObjectNameMapping.getTrackedObjectGroupId())
                .build();

            // Slot 0 comes straight from the stored mapping, without a version.
            objectAcrossTheBranchOfCompositeLandscape.setTrackedObjectInfo(sourceObjectInfo, 0);

            for (int landscapeIndex = 0; landscapeIndex < compositeLandscape.getLandscapes().size(); landscapeIndex++) {
                Landscape landscape = compositeLandscape.getLandscapes().get(landscapeIndex);
                String firstTargetLandscapeItemId = landscape.getFirstTargetLandscapeItemId();

                // If no stored mapping carries this landscape's target item id, an empty map is
                // used so the lookup finds nothing and the ApplicationException below is thrown.
                Map<String, TrackedObjectNameMapping> globalCorrelationIdToTrackedObjectNameMapping = landscapeItemIdToTrackedObjectNameMappings.getOrDefault(
                    firstTargetLandscapeItemId,
                    Collections.emptyMap()
                );

                TrackedObjectNameMapping targetTrackedObjectNameMapping = globalCorrelationIdToTrackedObjectNameMapping.get(globalCorrelationId);

                if (targetTrackedObjectNameMapping == null) {
                    throw new ApplicationException(String.format(
                        "Can't find targetTrackedObjectNameMapping with landscapeItemId = %s and globalCorrelationId = %s. Try to rebuild object name mappings.",
                        firstTargetLandscapeItemId,
                        globalCorrelationId
                    ));
                }

                // For landscapes after the first, the group's source side is the previous
                // landscape's target mapping rather than a stored source mapping of this
                // landscape, because of the reassignment at the end of the loop.
                objectAcrossTheBranchOfCompositeLandscape.getObjectNameMappingGroups().add(
                    new TrackedObjectNameMappingGroup(sourceTrackedObjectNameMapping, targetTrackedObjectNameMapping)
                );

                TrackedObjectShortInfo targetObjectInfo = TrackedObjectShortInfo.builder()
                    .trackedObjectType(targetTrackedObjectNameMapping.getObjectType())
                    .name(targetTrackedObjectNameMapping.getObjectName())
                    .groupId(targetTrackedObjectNameMapping.getTrackedObjectGroupId())
                    .build();

                objectAcrossTheBranchOfCompositeLandscape.setTrackedObjectInfo(targetObjectInfo, landscapeIndex + 1);

                // Chains the steps, so the next group starts from the target just found.
                sourceTrackedObjectNameMapping = targetTrackedObjectNameMapping;
            }
        }
        return objectsAcrossTheBranchOfCompositeLandscape;
    }

    /**
     * Computes the whole chain for one dev object without reading stored mappings. Each
     * landscape's rules turn the current name, version and type into a target name; the target
     * agent is searched for that name, and the result becomes the next landscape's source. Returns
     * one group per landscape, in landscape order, all sharing one fresh global correlation id.
     * The object type never changes along the chain.
     */
    public List<TrackedObjectNameMappingGroup> prepareTrackedObjectNameMappingsForTheSourceDevTrackedObject(
        TrackedObject sourceDevTrackedObject,
        CompositeLandscape compositeLandscape,
        boolean batchMode
    ) {
        List<TrackedObjectNameMappingGroup> trackedObjectNameMappingGroups = new ArrayList<>();

        String organizationId = sourceDevTrackedObject.getOrganizationId();
        // One id per call, written into every group's source mapping and, through toBuilder, every
        // target mapping.
        String globalCorrelationId = UUID.randomUUID().toString();

        TrackedObjectShortInfo sourceObjectInfo = TrackedObjectShortInfo.builder()
            .name(sourceDevTrackedObject.getName())
            .groupId(sourceDevTrackedObject.getGroupId())
            .trackedObjectType(sourceDevTrackedObject.getObjectType())
            .version(sourceDevTrackedObject.getVersionIfVersionedFlagIsTrue())
            .build();

        // Carried along the chain: for later landscapes it holds the previous target's flag, which
        // is false when no target object was found.
        boolean sourceObjectDeleted = sourceDevTrackedObject.isDeleted();

        List<Landscape> landscapes = compositeLandscape.getLandscapes();
        for (Landscape landscape : landscapes) {
            // Uses the three-argument rule with the version, unlike the composite build, which
            // uses the one-argument and two-argument variants.
            String targetName = landscape.getDeserializedAdditionalData().getCommonObjectNameMappingRules().getTargetTechnicalName(
                sourceObjectInfo.getName(),
                sourceObjectInfo.getVersion(),
                sourceObjectInfo.getTrackedObjectType()
            );

            // Looks for the latest tracked object with exactly this target name and type on the
            // first target agent; only the first hit is used, and null means no object with that
            // name exists yet.
            TrackedObject targetTrackedObject = trackedObjectDao.searchByCriteria(
                    TrackedObjectSearchCriteria
                        .builder(landscape.getOrganizationId())
                        .agentId(landscape.getFirstTargetLandscapeItem().getAgentId())
                        .objectTypes(Collections.singletonList(sourceObjectInfo.getTrackedObjectType()))
                        .objectNames(Collections.singletonList(targetName))
                        .isLastObjects(true)
                        .build(),
                    batchMode
                )
                .stream()
                .findFirst()
                .orElse(null);

            // Keeps the source type and version; the group id is null when no target object
            // exists, and that null then becomes the next source mapping's group id.
            TrackedObjectShortInfo targetObjectInfo = TrackedObjectShortInfo.builder()
                .name(targetName)
                .groupId(targetTrackedObject != null ? targetTrackedObject.getGroupId() : null)
                .trackedObjectType(sourceObjectInfo.getTrackedObjectType())
                .version(sourceObjectInfo.getVersion())
                .build();

            boolean targetObjectDeleted = targetTrackedObject != null && targetTrackedObject.isDeleted();

            // Each landscape gets a fresh correlation id, while the global correlation id is the
            // same for the whole chain.
            TrackedObjectNameMapping objectNameMappingForSourceObject = TrackedObjectNameMapping.builder()
                .organizationId(organizationId)
                .trackedObjectGroupId(sourceObjectInfo.getGroupId())
                .objectName(sourceObjectInfo.getName())
                .objectType(sourceObjectInfo.getTrackedObjectType())
                .landscapeItemId(landscape.getSourceLandscapeItemId())
                .source(true)
                .correlationId(UUID.randomUUID().toString())
                .globalCorrelationId(globalCorrelationId)
                .relatedObjectDeleted(sourceObjectDeleted)
                .build();

            TrackedObjectNameMappingGroup trackedObjectNameMappingGroup = new TrackedObjectNameMappingGroup();
            trackedObjectNameMappingGroup.setSourceMapping(objectNameMappingForSourceObject);
            // toBuilder copies every field of the source mapping, so the target shares
            // organization, type, correlation id and global correlation id, and only the
            // overridden fields differ.
            trackedObjectNameMappingGroup.setTargetMapping(objectNameMappingForSourceObject.toBuilder()
                .trackedObjectGroupId(targetObjectInfo.getGroupId())
                .objectName(targetObjectInfo.getName())
                .landscapeItemId(landscape.getFirstTargetLandscapeItem().getId())
                .relatedObjectDeleted(targetObjectDeleted)
                .source(false)
                .build()
            );

            trackedObjectNameMappingGroups.add(trackedObjectNameMappingGroup);

            // The target of this landscape becomes the source of the next one, with its group id
            // and deleted flag.
            sourceObjectInfo = targetObjectInfo;
            sourceObjectDeleted = targetObjectDeleted;
        }

        return trackedObjectNameMappingGroups;
    }

    /**
     * Builds groups for one landscape from its own source and target agents. With
     * filterExistingEntries true, groups whose source name and type already have a stored source
     * mapping under this landscape's source item id are removed, so only new mappings remain.
     */
    public List<TrackedObjectNameMappingGroup> prepareTrackedObjectNameMappingsForTheLandscape(
        Landscape landscape,
        boolean filterExistingEntries,
        boolean batchMode
    ) {
        Map<TrackedObjectNameAndType, TrackedObject> sourceObjectsMap = getSourceObjectsMap(landscape, batchMode);
        Map<TrackedObjectNameAndType, TrackedObject> targetObjectsMap = getTargetObjectsMap(landscape, batchMode);

        return prepareTrackedObjectNameMappingsForTheLandscape(
            landscape,
            sourceObjectsMap,
            targetObjectsMap,
            filterExistingEntries,
            batchMode
        );
    }

    /**
     * Takes the object maps from the caller so the composite build can pass the previous
     * landscape's targets as sources. The steps run in order: create groups with null target group
     * ids, fill those ids from matching target objects, then filter if asked.
     */
    private List<TrackedObjectNameMappingGroup> prepareTrackedObjectNameMappingsForTheLandscape(
        Landscape landscape,
        Map<TrackedObjectNameAndType, TrackedObject> sourceObjectsMap,
        Map<TrackedObjectNameAndType, TrackedObject> targetObjectsMap,
        boolean filterExistingEntries,
        boolean batchMode
    ) {
        List<TrackedObjectNameMappingGroup> trackedObjectNameMappingGroups =
            createTrackedObjectNameMappingsForProvidedSourceObjects(new ArrayList<>(sourceObjectsMap.values()), landscape);

        enrichGroupIdForTargetMappingEntries(trackedObjectNameMappingGroups, new ArrayList<>(targetObjectsMap.values()));

        if (filterExistingEntries) {
            // Stored mappings are fetched only when filtering is requested.
            Set<AgentIdAndObjectTypeAndObjectName> existingMappingEntries = fetchKeysOfExistingMappingEntries(
                landscape.getSourceLandscapeItemId(),
                landscape.getOrganizationId(),
                batchMode
            );
            // CollectionUtils.filter removes, in place, the groups for which the predicate is
            // false; keys carry a null agent id on both sides, so matching is on type and name
            // only.
            CollectionUtils.filter(trackedObjectNameMappingGroups, group -> !existingMappingEntries.contains(
                new AgentIdAndObjectTypeAndObjectName(
                    null,
                    group.getSourceMapping().getObjectType(),
                    group.getSourceMapping().getObjectName()
                )
            ));
        }

        return trackedObjectNameMappingGroups;
    }

    /**
     * Returns nothing for the first landscape. For each previous target missing from this
     * landscape's sources, it builds one group, which extends every branch ending there; source group id stays null
     * because no source object exists, and deleted flags are left unset.
     */
    private List<TrackedObjectNameMappingGroup> initMissingObjectNameMappingGroupsForNonExistentSourceObjectsMappedFromPreviousLandscape(
        List<TrackedObjectNameMappingGroup> trackedObjectNameMappingGroups,
        Map<TrackedObjectNameAndType, List<ObjectAcrossTheBranchOfCompositeLandscape>> targetObjectNameAndTypeToRelatedListFromPreviousLandscape,
        Map<TrackedObjectNameAndType, TrackedObject> existingTargetObjectsFromCurrentLandscape,
        Landscape currentLandscape,
        int currentLandscapeIndex
    ) {
        // The caller appends whatever is returned, so an empty list means no extra groups.
        List<TrackedObjectNameMappingGroup> newObjectNameMappingGroups = new ArrayList<>();
        if (currentLandscapeIndex == 0) {
            return newObjectNameMappingGroups;
        }

        // Collectors.toMap throws IllegalStateException on a duplicate key; the groups here come
        // from source objects keyed by name and type, so their keys are unique.
        Map<TrackedObjectNameAndType, TrackedObjectNameMappingGroup> sourceObjectNameAndTypeToObjectNameMappingGroupFromCurrentLandscape =
            trackedObjectNameMappingGroups.stream()
                .collect(Collectors.toMap(
                    trackedObjectNameMappingGroup -> new TrackedObjectNameAndType(
                        trackedObjectNameMappingGroup.getSourceMapping().getObjectName(),
                        trackedObjectNameMappingGroup.getSourceMapping().getObjectType()
                    ),
                    Function.identity()
                ));

        // The current landscape's naming rules name the new targets.
        ParameterMappingRules parameterMappingRules = currentLandscape.getDeserializedAdditionalData().getCommonObjectNameMappingRules();
        for (TrackedObjectNameAndType targetObjectNameAndTypeFromPreviousLandscape : targetObjectNameAndTypeToRelatedListFromPreviousLandscape.keySet()) {
            // A previous target needs a group only if no current source object with the same name
            // and type produced one; otherwise the regular group already extends its branches.
            if (!sourceObjectNameAndTypeToObjectNameMappingGroupFromCurrentLandscape.containsKey(targetObjectNameAndTypeFromPreviousLandscape)) {
                for (ObjectAcrossTheBranchOfCompositeLandscape objectsBranch : targetObjectNameAndTypeToRelatedListFromPreviousLandscape.get(targetObjectNameAndTypeFromPreviousLandscape)) {
                    // Slot currentLandscapeIndex of every branch in this list holds the previous
                    // target itself, so the first branch is enough to read the name and type.
                    TrackedObjectShortInfo sourceTrackedObjectShortInfoForCurrentLandscape = objectsBranch.getTrackedObjectInfo(currentLandscapeIndex);

                    // The two-argument rule takes no version, unlike the per-object rule used for
                    // regular groups.
                    String targetTechnicalName = parameterMappingRules.getTargetTechnicalName(
                        sourceTrackedObjectShortInfoForCurrentLandscape.getName(),
                        sourceTrackedObjectShortInfoForCurrentLandscape.getTrackedObjectType()
                    );
                    // The target object is only consulted for its group id; the target name is
                    // used whether or not the object exists.
                    TrackedObject existingTargetObject = existingTargetObjectsFromCurrentLandscape.get(
                        new TrackedObjectNameAndType(
                            targetTechnicalName,
                            sourceTrackedObjectShortInfoForCurrentLandscape.getTrackedObjectType()
                        )
                    );
                    TrackedObjectNameMapping objectNameMappingForSourceObject = TrackedObjectNameMapping.builder()
                        .organizationId(currentLandscape.getOrganizationId())
                        .trackedObjectGroupId(null)
                        .objectName(sourceTrackedObjectShortInfoForCurrentLandscape.getName())
                        .objectType(sourceTrackedObjectShortInfoForCurrentLandscape.getTrackedObjectType())
                        .landscapeItemId(currentLandscape.getSourceLandscapeItemId())
                        .source(true)
                        .correlationId(UUID.randomUUID().toString())
                        .build();

                    // toBuilder carries over the organization, type and correlation id, so source
                    // and target in the group share a correlation id.
                    TrackedObjectNameMapping objectNameMappingForTargetObject = objectNameMappingForSourceObject.toBuilder()
                        .objectName(targetTechnicalName)
                        .landscapeItemId(currentLandscape.getFirstTargetLandscapeItem().getId())
                        .trackedObjectGroupId(existingTargetObject != null ? existingTargetObject.getGroupId() : null)
                        .source(false)
                        .build();

                    TrackedObjectNameMappingGroup trackedObjectNameMappingGroup = new TrackedObjectNameMappingGroup();
                    trackedObjectNameMappingGroup.setSourceMapping(objectNameMappingForSourceObject);
                    trackedObjectNameMappingGroup.setTargetMapping(objectNameMappingForTargetObject);

                    newObjectNameMappingGroups.add(trackedObjectNameMappingGroup);
                    // Stops after the first branch: one group per missing name is enough, because
                    // the main loop looks the source key up again and extends every branch under
                    // it.
                    break;
                }
            }
        }
        return newObjectNameMappingGroups;
    }

    /**
     * Used for both source and target agents; it returns the agent's latest tracked objects,
     * limited to the object types that support mapping.
     */
    private List<TrackedObject> getSourceTrackedObjects(String agentId, String organizationId, boolean batchMode) {
        return trackedObjectDao.searchByCriteria(
            TrackedObjectSearchCriteria.builder(organizationId)
                .agentId(agentId)
                .objectTypes(TrackedObjectType.getObjectTypesThatSupportMapping())
                .isLastObjects(true)
                .build(),
            batchMode
        );
    }

    private Map<TrackedObjectNameAndType, TrackedObject> getSourceObjectsMap(
        Landscape landscape,
        boolean batchMode
    ) {
        return getTrackedObjectsMap(landscape.getSourceAgentId(), landscape.getOrganizationId(), batchMode);
    }

    /**
     * Only the first target item of the landscape is read.
     */
    private Map<TrackedObjectNameAndType, TrackedObject> getTargetObjectsMap(
        Landscape landscape,
        boolean batchMode
    ) {
        return getTrackedObjectsMap(landscape.getFirstTargetLandscapeItem().getAgentId(), landscape.getOrganizationId(), batchMode);
    }

    /**
     * Keys objects by name and type; Collectors.toMap throws IllegalStateException if the DAO
     * returns two objects with the same name and type.
     */
    private Map<TrackedObjectNameAndType, TrackedObject> getTrackedObjectsMap(String agentId, String organizationId, boolean batchMode) {
        List<TrackedObject> trackedObjects = getSourceTrackedObjects(agentId, organizationId, batchMode);
        return trackedObjects.stream()
            .collect(Collectors.toMap(
                trackedObject -> new TrackedObjectNameAndType(trackedObject.getName(), trackedObject.getObjectType()),
                Function.identity()
            ));
    }

    /**
     * Each target mapping starts as a copy of its source mapping, so its deleted flag and
     * correlation id equal the source's and its group id is null until
     * enrichGroupIdForTargetMappingEntries finds a matching target object.
     */
    private List<TrackedObjectNameMappingGroup> createTrackedObjectNameMappingsForProvidedSourceObjects(
        List<TrackedObject> sourceTrackedObjectsThatCanHaveNameMapping,
        Landscape landscape
    ) {
        List<TrackedObjectNameMappingGroup> preparedObjectNameMappingGroups = new ArrayList<>();
        for (TrackedObject sourceTrackedObject : sourceTrackedObjectsThatCanHaveNameMapping) {
            TrackedObjectNameMapping objectNameMappingForSourceObject = TrackedObjectNameMapping.builder()
                .organizationId(sourceTrackedObject.getOrganizationId())
                .trackedObjectGroupId(sourceTrackedObject.getGroupId())
                .objectName(sourceTrackedObject.getName())
                .objectType(sourceTrackedObject.getObjectType())
                .landscapeItemId(landscape.getSourceLandscapeItemId())
                .source(true)
                .correlationId(UUID.randomUUID().toString())
                .relatedObjectDeleted(sourceTrackedObject.isDeleted())
                .build();

            // The target name decides which target object, if any, later supplies the group id.
            String targetName = chooseTargetNameDependingOnPlatform(landscape, sourceTrackedObject);

            TrackedObjectNameMappingGroup trackedObjectNameMappingGroup = new TrackedObjectNameMappingGroup();
            trackedObjectNameMappingGroup.setSourceMapping(objectNameMappingForSourceObject);
            trackedObjectNameMappingGroup.setTargetMapping(objectNameMappingForSourceObject.toBuilder()
                .trackedObjectGroupId(null)
                .objectName(targetName)
                .landscapeItemId(landscape.getFirstTargetLandscapeItem().getId())
                .source(false)
                .build()
            );
            preparedObjectNameMappingGroups.add(trackedObjectNameMappingGroup);
        }
        return preparedObjectNameMappingGroups;
    }

    private String chooseTargetNameDependingOnPlatform(Landscape landscape, TrackedObject trackedObject) {
        // PRO landscapes keep the source name unchanged; any other platform, including a null one,
        // applies the landscape's common naming rules to the whole object.
        if (Platform.PRO.equals(landscape.getPlatform())) {
            return trackedObject.getName();
        } else {
            return landscape.getDeserializedAdditionalData().getCommonObjectNameMappingRules().getTargetTechnicalName(trackedObject);
        }
    }

    /**
     * Overwrites fields of the target mappings in place; the groups in the list hold those same
     * mappings.
     */
    private void enrichGroupIdForTargetMappingEntries(
        List<TrackedObjectNameMappingGroup> trackedObjectNameMappingGroups,
        List<TrackedObject> existingTargetObjects
    ) {
        // Keyed without an agent id, the same way as the target mappings below; the inputs come
        // from a map keyed by name and type, so no key repeats.
        Map<AgentIdAndObjectTypeAndObjectName, TrackedObject> existingTargetObjectsMap = existingTargetObjects.stream()
            .collect(Collectors.toMap(
                trackedObject -> new AgentIdAndObjectTypeAndObjectName(null, trackedObject.getObjectType(), trackedObject.getName()),
                Function.identity()
            ));

        trackedObjectNameMappingGroups.stream()
            .map(TrackedObjectNameMappingGroup::getTargetMapping)
            .forEach(trackedObjectNameMapping -> {
                    AgentIdAndObjectTypeAndObjectName objectKey = new AgentIdAndObjectTypeAndObjectName(
                        null,
                        trackedObjectNameMapping.getObjectType(),
                        trackedObjectNameMapping.getObjectName()
                    );
                    // With no match, the group id stays null and the deleted flag stays the one
                    // copied from the source mapping.
                    if (existingTargetObjectsMap.containsKey(objectKey)) {
                        TrackedObject targetObject = existingTargetObjectsMap.get(objectKey);
                        trackedObjectNameMapping.setTrackedObjectGroupId(targetObject.getGroupId());
                        trackedObjectNameMapping.setRelatedObjectDeleted(targetObject.isDeleted());
                    }
                }
            );
    }

    /**
     * Returns the type and name keys of stored source mappings under one source item id, with the
     * agent id left null to match the keys built by the filter.
     */
    private Set<AgentIdAndObjectTypeAndObjectName> fetchKeysOfExistingMappingEntries(
        String sourceLandscapeItemId,
        String organizationId,
        boolean batchMode
    ) {
        return trackedObjectNameMappingDao.searchByCriteria(
                TrackedObjectNameMappingSearchCriteria.builder(organizationId)
                    .landscapeItemIds(Collections.singletonList(sourceLandscapeItemId))
                    .source(true)
                    .build(),
                batchMode
            ).stream()
            .map(existingMapping -> new AgentIdAndObjectTypeAndObjectName(null, existingMapping.getObjectType(), existingMapping.getObjectName()))
            .collect(Collectors.toSet());
    }

    /**
     * Drops dev branches whose object is really a generated target on the dev system. Landscapes
     * whose first target item runs on the dev agent's system are collected first. Every target
     * name produced there that differs from its branch's dev name is recorded as virtual. Then any
     * branch whose dev name is recorded is removed. Example: dev object A maps to A_X in such a
     * landscape, and A_X also exists on the dev agent; the branch starting at A_X is removed, and
     * the branch starting at A stays.
     */
    protected void filterVirtualObjectsFromTheDevScope(List<ObjectAcrossTheBranchOfCompositeLandscape> objectsAcrossTheBranchOfCompositeLandscape, CompositeLandscape compositeLandscape) {
        List<Integer> indexesOfLandscapesWhereTargetObjectIsVirtualForDevObject = new ArrayList<>();
        // The dev system is the first landscape's source system.
        String devAgentSystemId = compositeLandscape.getLandscapes().get(0).getSourceAgentSystemId();
        for (int landscapeIndex = 0; landscapeIndex < compositeLandscape.getLandscapes().size(); landscapeIndex++) {
            Landscape landscape = compositeLandscape.getLandscapes().get(landscapeIndex);
            if (landscape.getFirstTargetLandscapeItem().getAgentSystemId().equals(devAgentSystemId)) {
                indexesOfLandscapesWhereTargetObjectIsVirtualForDevObject.add(landscapeIndex);
            }
        }
        // Without such landscapes no target name can be virtual, so the list is left as it is.
        if (indexesOfLandscapesWhereTargetObjectIsVirtualForDevObject.isEmpty()) {
            return;
        }
        Set<String> namesOfVirtualObjects = new HashSet<>();
        for (ObjectAcrossTheBranchOfCompositeLandscape objectAcrossTheBranchOfCompositeLandscape : objectsAcrossTheBranchOfCompositeLandscape) {
            String devObjectName = objectAcrossTheBranchOfCompositeLandscape.getTrackedObjectInfo(0).getName();
            for (Integer indexOfLandscapeWhereTargetObjectIsVirtual : indexesOfLandscapesWhereTargetObjectIsVirtualForDevObject) {
                // Slot index + 1 holds the target of the landscape at that index.
                String targetObjectName = objectAcrossTheBranchOfCompositeLandscape.getTrackedObjectInfo(indexOfLandscapeWhereTargetObjectIsVirtual + 1).getName();
                // A target that keeps the dev name is the dev object itself and is not recorded.
                if (!devObjectName.equals(targetObjectName)) {
                    namesOfVirtualObjects.add(targetObjectName);
                }
            }
        }
        // Compares against slot 0 of every branch, so one virtual name removes each branch that
        // starts with it.
        objectsAcrossTheBranchOfCompositeLandscape.removeIf(
            branch -> {
                String devObjectName = branch.getTrackedObjectInfo(0).getName();
                return namesOfVirtualObjects.contains(devObjectName);
            }
        );
    }

    /**
     * Every group on a branch gets the same fresh id on both its source and target mapping, which
     * is the id that getExistentObjectsAcrossTheBranchOfCompositeLandscape later follows.
     */
    private void initGlobalCorrelationIdsForEachBranch(List<ObjectAcrossTheBranchOfCompositeLandscape> objectsLevelList) {
        objectsLevelList.forEach(branch -> {
            String globalCorrelationId = UUID.randomUUID().toString();
            branch.getObjectNameMappingGroups().forEach(
                group -> {
                    group.getSourceMapping().setGlobalCorrelationId(globalCorrelationId);
                    group.getTargetMapping().setGlobalCorrelationId(globalCorrelationId);
                }
            );
        });
    }

    /**
     * Searches only by organization and the first landscape's source item id, with no source flag,
     * so any mapping stored under that item id starts a branch.
     */
    private List<TrackedObjectNameMapping> getTrackedObjectNameMappingsRelatedToTheFirstLandscape(
        CompositeLandscape compositeLandscape,
        String organizationId,
        boolean batchMode
    ) {
        Landscape firstLandscape = compositeLandscape.getLandscapes().get(0);

        TrackedObjectNameMappingSearchCriteria trackedObjectNameMappingSearchCriteria = new TrackedObjectNameMappingSearchCriteria(organizationId);
        trackedObjectNameMappingSearchCriteria.setLandscapeItemIds(
            Collections.singletonList(firstLandscape.getSourceLandscapeItemId())
        );

        return trackedObjectNameMappingDao.searchByCriteria(trackedObjectNameMappingSearchCriteria, batchMode);
    }

    /**
     * Loads every mapping that shares one of the given global correlation ids, then groups them by
     * landscape item id and, inside each group, keys them by global correlation id.
     * Collectors.toMap throws IllegalStateException if one item id holds two mappings with the
     * same global correlation id, and groupingBy throws NullPointerException for a null landscape
     * item id.
     */
    private Map<String, Map<String, TrackedObjectNameMapping>> getLandscapeItemIdToTrackedObjectNameMappings(
        List<TrackedObjectNameMapping> trackedObjectNameMappingsRelatedToTheFirstLandscape,
        String organizationId,
        boolean batchMode
    ) {
        TrackedObjectNameMappingSearchCriteria trackedObjectNameMappingSearchCriteria = new TrackedObjectNameMappingSearchCriteria(organizationId);
        trackedObjectNameMappingSearchCriteria.setGlobalCorrelationIds(Utils.getValuesList(trackedObjectNameMappingsRelatedToTheFirstLandscape, TrackedObjectNameMapping::getGlobalCorrelationId));

        List<TrackedObjectNameMapping> trackedObjectNameMappingsAcrossTheCompositeLandscape = trackedObjectNameMappingDao.searchByCriteria(
            trackedObjectNameMappingSearchCriteria,
            batchMode
        );
        return trackedObjectNameMappingsAcrossTheCompositeLandscape.stream().collect(
            Collectors.groupingBy(
                TrackedObjectNameMapping::getLandscapeItemId,
                Collectors.toMap(
                    TrackedObjectNameMapping::getGlobalCorrelationId,
                    Function.identity()
                )
            )
        );
    }
}
