/*
 * Keeps two sets of object names for each CPI tracked object type: the names to synchronize and
 * the names already synchronized, in a filter that applies only to CPI agent platforms. The
 * constructor and clear() build both maps with one empty HashSet for each type in
 * TrackedObjectType.getCpiObjectTypesWhichCanBeUsedInCpiSynchronizationFilterIncludingPackage(),
 * and the add and set methods throw IllegalArgumentException for any other type.
 * mergeWithSynchronizationFilter unions another CPI filter's sets into freshly built sets, and
 * copy() gives each map entry its own new set.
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Setter
@Getter
@ToString
public class CpiTrackedObjectsSynchronizationFilter extends TrackedObjectsSynchronizationFilter {

    private static final Logger log = LoggerFactory.getLogger(CpiTrackedObjectsSynchronizationFilter.class);

    /**
     * Names to synchronize, keyed by object type; the base-class lookup
     * getTrackedObjectNamesNotWrappingIntoNewSet reads this map only.
     */
    private Map<TrackedObjectType, Set<String>> objectTypeToObjectNamesMap;
    /**
     * Names already synchronized, keyed the same way; it is merged and copied alongside the first
     * map but is not read by the name lookup.
     */
    private Map<TrackedObjectType, Set<String>> objectTypeToAlreadySynchronizedObjectNamesMap;

    /**
     * Building the maps here means both are non-null and hold every CPI type before any add, set
     * or merge call.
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
        // Calling equals on the constant means a null platform gives false rather than an
        // exception.
        return Platform.CPI.equals(platform);
    }

    @Override
    public void mergeWithSynchronizationFilter(TrackedObjectsSynchronizationFilter trackedObjectsSynchronizationFilter) {
        // A null argument or a filter for another platform fails instanceof, so the merge leaves
        // this filter unchanged.
        if (!(trackedObjectsSynchronizationFilter instanceof CpiTrackedObjectsSynchronizationFilter)) {
            return;
        }
        CpiTrackedObjectsSynchronizationFilter tempCpiTrackedObjectsSynchronizationFilter = (CpiTrackedObjectsSynchronizationFilter) trackedObjectsSynchronizationFilter;
        // Only the CPI types are merged; entries the other filter holds under any other key are
        // ignored.
        for (TrackedObjectType objectType : TrackedObjectType.getCpiObjectTypesWhichCanBeUsedInCpiSynchronizationFilterIncludingPackage()) {
            mergeObjectNames(
                    tempCpiTrackedObjectsSynchronizationFilter.getTrackedObjectNames(objectType),
                    objectTypeToObjectNamesMap,
                    objectType
            );
            // The other filter's map is read directly, so a type it lacks yields null, which
            // mergeObjectNames treats as adding nothing.
            mergeObjectNames(
                    tempCpiTrackedObjectsSynchronizationFilter.getObjectTypeToAlreadySynchronizedObjectNamesMap().get(objectType),
                    objectTypeToAlreadySynchronizedObjectNamesMap,
                    objectType
            );
        }
    }

    /**
     * Adding a name that is already present leaves the set unchanged.
     */
    public void addTrackedObjectName(String trackedObjectName, TrackedObjectType trackedObjectType) {
        if (!objectTypeToObjectNamesMap.containsKey(trackedObjectType)) {
            throw new IllegalArgumentException("Unexpected object type: " + trackedObjectType);
        }
        objectTypeToObjectNamesMap.get(trackedObjectType).add(trackedObjectName);
    }

    /**
     * Names are added to the existing set rather than replacing it: a set holding {a}, given {b},
     * ends up holding {a, b}; a null set makes addAll throw NullPointerException.
     */
    public void setTrackedObjectNames(Set<String> trackedObjectName, TrackedObjectType trackedObjectType) {
        if (!objectTypeToObjectNamesMap.containsKey(trackedObjectType)) {
            throw new IllegalArgumentException("Unexpected object type: " + trackedObjectType);
        }
        objectTypeToObjectNamesMap.get(trackedObjectType).addAll(trackedObjectName);
    }

    /**
     * Adds to the existing already-synchronized set in the same way, so earlier names are kept.
     */
    public void setAlreadySynchronizedTrackedObjectNames(Set<String> trackedObjectName, TrackedObjectType trackedObjectType) {
        if (!objectTypeToAlreadySynchronizedObjectNamesMap.containsKey(trackedObjectType)) {
            throw new IllegalArgumentException("Unexpected object type: " + trackedObjectType);
        }
        objectTypeToAlreadySynchronizedObjectNamesMap.get(trackedObjectType).addAll(trackedObjectName);
    }

    /**
     * Both maps are replaced with new ones, so maps or sets a caller fetched earlier keep their
     * old contents.
     */
    public void clear() {
        initObjectTypeToObjectNamesMap();
    }

    /**
     * Copies the map entries with a new Set for each type, so adding a name through a setter on
     * one filter is not visible in the other.
     */
    @Override
    public CpiTrackedObjectsSynchronizationFilter copy() {
        // The new filter starts with empty sets for every CPI type; the copies below overwrite
        // those keys and also add any extra keys the source holds.
        CpiTrackedObjectsSynchronizationFilter newFilter = new CpiTrackedObjectsSynchronizationFilter();
        putCopiesOfSets(newFilter.getObjectTypeToObjectNamesMap(), this.objectTypeToObjectNamesMap);
        putCopiesOfSets(newFilter.getObjectTypeToAlreadySynchronizedObjectNamesMap(), this.objectTypeToAlreadySynchronizedObjectNamesMap);
        return newFilter;
    }

    private static void putCopiesOfSets(Map<TrackedObjectType, Set<String>> target,
                                        Map<TrackedObjectType, Set<String>> source) {
        for (Map.Entry<TrackedObjectType, Set<String>> entry : source.entrySet()) {
            // A null set stays null instead of being wrapped, so the copy reproduces the source's
            // entries.
            target.put(entry.getKey(), entry.getValue() == null ? null : new HashSet<>(entry.getValue()));
        }
    }

    @Override
    protected Set<String> getTrackedObjectNamesNotWrappingIntoNewSet(TrackedObjectType trackedObjectType) {
        // An unknown type only logs a warning; the map lookup then returns null, and for a known
        // type it returns the live set, so changes by the caller alter this filter.
        if (!this.objectTypeToObjectNamesMap.containsKey(trackedObjectType)) {
            log.warn("Tracked object type {} is not expected in getTrackedObjectNamesNotWrappingIntoNewSet method", trackedObjectType);
        }
        return objectTypeToObjectNamesMap.get(trackedObjectType);
    }

    /**
     * Builds a new set holding the union and puts it in place, so sets handed out earlier do not
     * see merged names; for example {a, b} merged with {b, c} gives a new set {a, b, c}, and a
     * null on either side counts as empty.
     */
    private void mergeObjectNames(Set<String> objectNamesFromAnotherFilter,
                                  Map<TrackedObjectType, Set<String>> objectTypeToObjectNamesMap,
                                  TrackedObjectType objectType) {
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
     * Two fresh maps are created rather than cleared in place, which is what lets clear() detach
     * previously returned references.
     */
    private void initObjectTypeToObjectNamesMap() {
        objectTypeToObjectNamesMap = new HashMap<>();
        objectTypeToAlreadySynchronizedObjectNamesMap = new HashMap<>();
        for (TrackedObjectType objectType : TrackedObjectType.getCpiObjectTypesWhichCanBeUsedInCpiSynchronizationFilterIncludingPackage()) {
            objectTypeToObjectNamesMap.put(objectType, new HashSet<>());
            objectTypeToAlreadySynchronizedObjectNamesMap.put(objectType, new HashSet<>());
        }
    }

}
