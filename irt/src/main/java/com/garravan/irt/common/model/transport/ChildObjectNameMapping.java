/*
 * Maps landscape item ids to the name that a child object of one type has in each item, and turns
 * a list of such mappings into source-to-target name translations grouped by object type.
 * getMappingBetweenLandscapeItems reads each mapping through getObjectNameByLandscapeItemId, which
 * uses the lazily created map. As a result, a mapping without a map contributes nothing instead of
 * failing.
 */
package com.garravan.irt.common.model.transport;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Holds mappings from landscape item ids to child object names,
 * as object names can differ between landscape items.
 */

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ChildObjectNameMapping implements Serializable {

    private TrackedObjectType objectType;

    private String sourceObjectName;

    private Map<String, String> landscapeItemIdToObjectName;

    /**
     * Only mappings that name the object in both items contribute. Example: a mapping of type T
     * with {A→"orders", B→"ordersV2"}, with A as the source and B as the target, yields {T:
     * {"orders"→"ordersV2"}}. If two mappings of one type share a source name, the later target
     * name replaces the earlier one.
     */
    public static Map<TrackedObjectType, Map<String, String>> getMappingBetweenLandscapeItems(
        List<ChildObjectNameMapping> childObjectNameMappings,
        String sourceLandscapeItemId,
        String targetLandscapeItemId
    ) {
        Map<TrackedObjectType, Map<String, String>> resultMap = new HashMap<>();
        for (ChildObjectNameMapping childObjectNameMapping : childObjectNameMappings) {
            Optional<String> sourceObjectId = childObjectNameMapping.getObjectNameByLandscapeItemId(sourceLandscapeItemId);
            Optional<String> targetObjectId = childObjectNameMapping.getObjectNameByLandscapeItemId(targetLandscapeItemId);
            if (sourceObjectId.isPresent() && targetObjectId.isPresent()) {
                resultMap
                    .computeIfAbsent(childObjectNameMapping.getObjectType(), k -> new HashMap<>())
                    .put(sourceObjectId.get(), targetObjectId.get());
            }
        }
        return resultMap;
    }

    /**
     * Tests the key before reading it; a key mapped to null makes Optional.of throw
     * NullPointerException.
     */
    public Optional<String> getObjectNameByLandscapeItemId(String landscapeItemId) {
        Optional<String> objectNameToReturn;
        if (!getLandscapeItemIdToObjectName().containsKey(landscapeItemId)) {
            objectNameToReturn = Optional.empty();
        } else {
            objectNameToReturn = Optional.of(getLandscapeItemIdToObjectName().get(landscapeItemId));
        }
        return objectNameToReturn;
    }

    /**
     * Replaces a null map, as left by the no-args constructor or a builder that omits it, with a
     * stored empty HashMap, so callers always receive the same mutable map.
     */
    public Map<String, String> getLandscapeItemIdToObjectName() {
        if (landscapeItemIdToObjectName == null) {
            landscapeItemIdToObjectName = new HashMap<>();
        }
        return landscapeItemIdToObjectName;
    }
}
