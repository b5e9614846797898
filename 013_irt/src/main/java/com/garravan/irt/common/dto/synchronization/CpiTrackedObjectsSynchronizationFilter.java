/*
 * Keeps, for the CPI platform, the names of objects to synchronize and the names already
 * synchronized, each grouped by object type in two maps. The constructor and clear() build both
 * maps with an empty set for every CPI object-with-archive type plus PACKAGE, and the add and set
 * methods reject any type that has no key there. Merging unions another CPI filter's sets into
 * fresh sets per type. copy() gives a new filter whose sets are copies, so later changes on one
 * filter never reach the other.
 */
package com.garravan.irt.common.dto.synchronization;

import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

@ToString
@Slf4j
public class CpiTrackedObjectsSynchronizationFilter extends TrackedObjectsSynchronizationFilter {

    /**
     * Names to synchronize per type; its key set decides which types the add and set methods
     * accept.
     */
    @Getter
    @Setter
    private Map<TrackedObjectType, Set<String>> objectTypeToObjectNamesMap;

    /**
     * Names already synchronized per type; after init it is keyed by the same types as the names
     * map.
     */
    @Getter
    @Setter
    private Map<TrackedObjectType, Set<String>> objectTypeToAlreadySynchronizedObjectNamesMap;

    /**
     * Both maps must be filled here, because the add and set methods look the type up and throw
     * when it has no key.
     */
    public CpiTrackedObjectsSynchronizationFilter() {
        initObjectTypeToObjectNamesMap();
    }

    @Override
    public String getType() {
        return "cpi-filter";
    }

    @Override
    public boolean isApplicableToAgentPlatform(Platform platform) {
        return Platform.CPI.equals(platform);
    }

    @Override
    public void mergeWithSynchronizationFilter(TrackedObjectsSynchronizationFilter trackedObjectsSynchronizationFilter) {
        if (!(trackedObjectsSynchronizationFilter instanceof CpiTrackedObjectsSynchronizationFilter)) {
            return;
        }

        CpiTrackedObjectsSynchronizationFilter tempCpiTrackedObjectsSynchronizationFilter
            = (CpiTrackedObjectsSynchronizationFilter) trackedObjectsSynchronizationFilter;

        mergeObjectNames(tempCpiTrackedObjectsSynchronizationFilter.getTrackedObjectNames(TrackedObjectType.PACKAGE), objectTypeToObjectNamesMap, TrackedObjectType.PACKAGE);
        // The other filter's map may lack the key and so give null, which mergeObjectNames treats
        // as an empty set.
        mergeObjectNames(tempCpiTrackedObjectsSynchronizationFilter.getObjectTypeToAlreadySynchronizedObjectNamesMap().get(TrackedObjectType.PACKAGE), objectTypeToAlreadySynchronizedObjectNamesMap, TrackedObjectType.PACKAGE);

        for (TrackedObjectType objectType : TrackedObjectType.getCpiObjectWithArchiveTypes()) {
            mergeObjectNames(tempCpiTrackedObjectsSynchronizationFilter.getTrackedObjectNames(objectType), objectTypeToObjectNamesMap, objectType);
            mergeObjectNames(tempCpiTrackedObjectsSynchronizationFilter.getObjectTypeToAlreadySynchronizedObjectNamesMap().get(objectType), objectTypeToAlreadySynchronizedObjectNamesMap, objectType);
        }
    }

    public void addTrackedObjectName(String trackedObjectName, TrackedObjectType trackedObjectType) {
        if (!objectTypeToObjectNamesMap.containsKey(trackedObjectType)) {
            throw new IllegalArgumentException("Unexpected object type: " + trackedObjectType);
        }
        objectTypeToObjectNamesMap.get(trackedObjectType).add(trackedObjectName);
    }

    /**
     * Adds the given names to the existing set rather than replacing it; a null set makes addAll
     * throw.
     */
    public void setTrackedObjectNames(Set<String> trackedObjectName, TrackedObjectType trackedObjectType) {
        if (!objectTypeToObjectNamesMap.containsKey(trackedObjectType)) {
            throw new IllegalArgumentException("Unexpected object type: " + trackedObjectType);
        }
        objectTypeToObjectNamesMap.get(trackedObjectType).addAll(trackedObjectName);
    }

    public void setAlreadySynchronizedTrackedObjectNames(Set<String> trackedObjectName, TrackedObjectType trackedObjectType) {
        if (!objectTypeToAlreadySynchronizedObjectNamesMap.containsKey(trackedObjectType)) {
            throw new IllegalArgumentException("Unexpected object type: " + trackedObjectType);
        }
        objectTypeToAlreadySynchronizedObjectNamesMap.get(trackedObjectType).addAll(trackedObjectName);
    }

    /**
     * Replaces both maps with new ones, so sets handed out earlier by the getters are no longer
     * tied to this filter.
     */
    public void clear() {
        initObjectTypeToObjectNamesMap();
    }

    @Override
    public CpiTrackedObjectsSynchronizationFilter copy() {
        // The new filter's constructor already made empty sets, and the put calls below overwrite
        // them entry by entry; a null set stays null.
        CpiTrackedObjectsSynchronizationFilter newFilter = new CpiTrackedObjectsSynchronizationFilter();
        // Each set is copied, so adding a name to one filter does not show up in the other.
        objectTypeToObjectNamesMap.forEach((type, names) -> newFilter.getObjectTypeToObjectNamesMap().put(type, names == null ? null : new HashSet<>(names)));
        objectTypeToAlreadySynchronizedObjectNamesMap.forEach((type, names) -> newFilter.getObjectTypeToAlreadySynchronizedObjectNamesMap().put(type, names == null ? null : new HashSet<>(names)));
        return newFilter;
    }

    @Override
    protected Set<String> getTrackedObjectNamesNotWrappingIntoNewSet(TrackedObjectType trackedObjectType) {
        // Returns the live set, not a copy, so callers can change this filter through it; an
        // unknown type logs a warning and returns null.
        if (!objectTypeToObjectNamesMap.containsKey(trackedObjectType)) {
            log.warn("Tracked object type {} is not expected in getTrackedObjectNamesNotWrappingIntoNewSet method", trackedObjectType);
        }
        return objectTypeToObjectNamesMap.get(trackedObjectType);
    }

    /**
     * Builds a fresh set from the current entry plus the other names, then puts it back, so this
     * map never shares a set with the other filter. Example: current {A, B} and other {B, C} give
     * a new set {A, B, C}; null on either side counts as empty.
     */
    private void mergeObjectNames(
        Set<String> objectNamesFromAnotherFilter,
        Map<TrackedObjectType, Set<String>> objectTypeToObjectNamesMap,
        TrackedObjectType objectType
    ) {
        Set<String> tempNames = new HashSet<>();
        if (objectTypeToObjectNamesMap.get(objectType) != null) {
            tempNames.addAll(objectTypeToObjectNamesMap.get(objectType));
        }

        if (objectNamesFromAnotherFilter != null) {
            tempNames.addAll(objectNamesFromAnotherFilter);
        }

        objectTypeToObjectNamesMap.put(objectType, tempNames);
    }

    /**
     * PACKAGE is put after the loop, so it always gets its own empty set whether or not the
     * archive types list holds it.
     */
    private void initObjectTypeToObjectNamesMap() {
        objectTypeToObjectNamesMap = new HashMap<>();
        objectTypeToAlreadySynchronizedObjectNamesMap = new HashMap<>();
        for (TrackedObjectType objectType : TrackedObjectType.getCpiObjectWithArchiveTypes()) {
            objectTypeToObjectNamesMap.put(objectType, new HashSet<>());
            objectTypeToAlreadySynchronizedObjectNamesMap.put(objectType, new HashSet<>());
        }

        objectTypeToObjectNamesMap.put(TrackedObjectType.PACKAGE, new HashSet<>());
        objectTypeToAlreadySynchronizedObjectNamesMap.put(TrackedObjectType.PACKAGE, new HashSet<>());
    }
}
