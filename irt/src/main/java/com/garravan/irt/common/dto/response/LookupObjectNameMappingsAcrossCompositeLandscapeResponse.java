/*
 * Gathers the result of a tracked-object name-mapping lookup across a composite landscape as four
 * maps that link to each other by id. A landscape item id leads to its item and to a set of
 * tracked object group ids. Each group id leads to one global mapping correlation id, and that id
 * leads to the list of cross-landscape mappings. The no-argument constructor starts every map
 * empty, so callers can fill them in place through the getters. The item-to-groups map is left out
 * of Jackson output because of the annotation on its getter.
 */
package com.garravan.irt.common.dto.response;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.devops.TrackedObjectNameMapping;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LookupObjectNameMappingsAcrossCompositeLandscapeResponse {
    /**
     * <pre>Keys - ids of landscape items. Values - corresponding landscape items.</pre>
     */
    private Map<String, LandscapeItem> landscapeItemsMap;

    /**
     * Keys - global mapping correlation ids. Values - cross landscape mappings.
     */
    private Map<String, List<TrackedObjectNameMapping>> globalMappingCorrelationIdToTrackedObjectNameMappingsMap;

    /**
     * Keys - tracked object group ids. Values - global mapping correlation ids.
     */
    private Map<String, String> trackedObjectGroupIdToGlobalMappingCorrelationIdMap;

    /**
     * Keys - landscape item ids. Values - set of tracked object group ids.
     */
    private Map<String, Set<String>> landscapeItemIdToTrackedObjectGroupIdsMap;

    /**
     * Creates each map as an empty, mutable HashMap rather than null, so code that fetches a map
     * from a fresh instance and calls put on it works. Passing null to a setter later brings back
     * the null case for that map.
     */
    public LookupObjectNameMappingsAcrossCompositeLandscapeResponse() {
        this.landscapeItemsMap = new HashMap<>();
        this.globalMappingCorrelationIdToTrackedObjectNameMappingsMap = new HashMap<>();
        this.trackedObjectGroupIdToGlobalMappingCorrelationIdMap = new HashMap<>();
        this.landscapeItemIdToTrackedObjectGroupIdsMap = new HashMap<>();
    }

    /**
     * Jackson skips this map when writing the response, so only the other three maps appear in
     * serialized output. The map still lets server-side code go from a landscape item id to its
     * group ids.
     */
    @JsonIgnore
    public Map<String, Set<String>> getLandscapeItemIdToTrackedObjectGroupIdsMap() {
        return landscapeItemIdToTrackedObjectGroupIdsMap;
    }

    public Map<String, LandscapeItem> getLandscapeItemsMap() {
        return landscapeItemsMap;
    }

    public Map<String, List<TrackedObjectNameMapping>> getGlobalMappingCorrelationIdToTrackedObjectNameMappingsMap() {
        return globalMappingCorrelationIdToTrackedObjectNameMappingsMap;
    }

    public Map<String, String> getTrackedObjectGroupIdToGlobalMappingCorrelationIdMap() {
        return trackedObjectGroupIdToGlobalMappingCorrelationIdMap;
    }

    public void setLandscapeItemsMap(Map<String, LandscapeItem> landscapeItemsMap) {
        this.landscapeItemsMap = landscapeItemsMap;
    }

    public void setGlobalMappingCorrelationIdToTrackedObjectNameMappingsMap(
            Map<String, List<TrackedObjectNameMapping>> globalMappingCorrelationIdToTrackedObjectNameMappingsMap
    ) {
        this.globalMappingCorrelationIdToTrackedObjectNameMappingsMap = globalMappingCorrelationIdToTrackedObjectNameMappingsMap;
    }

    /**
     * The values are single Strings, so each group id maps to exactly one correlation id, while
     * several group ids may share the same correlation id.
     */
    public void setTrackedObjectGroupIdToGlobalMappingCorrelationIdMap(Map<String, String> trackedObjectGroupIdToGlobalMappingCorrelationIdMap) {
        this.trackedObjectGroupIdToGlobalMappingCorrelationIdMap = trackedObjectGroupIdToGlobalMappingCorrelationIdMap;
    }

    public void setLandscapeItemIdToTrackedObjectGroupIdsMap(Map<String, Set<String>> landscapeItemIdToTrackedObjectGroupIdsMap) {
        this.landscapeItemIdToTrackedObjectGroupIdsMap = landscapeItemIdToTrackedObjectGroupIdsMap;
    }

    /**
     * Unlike the JSON form, this text includes the ignored item-to-groups map, so log output shows
     * all four maps.
     */
    @Override
    public String toString() {
        return "LookupObjectNameMappingsAcrossCompositeLandscapeResponse(landscapeItemsMap=" + this.getLandscapeItemsMap() + ", globalMappingCorrelationIdToTrackedObjectNameMappingsMap=" + this.getGlobalMappingCorrelationIdToTrackedObjectNameMappingsMap() + ", trackedObjectGroupIdToGlobalMappingCorrelationIdMap=" + this.getTrackedObjectGroupIdToGlobalMappingCorrelationIdMap() + ", landscapeItemIdToTrackedObjectGroupIdsMap=" + this.getLandscapeItemIdToTrackedObjectGroupIdsMap() + ")";
    }
}
