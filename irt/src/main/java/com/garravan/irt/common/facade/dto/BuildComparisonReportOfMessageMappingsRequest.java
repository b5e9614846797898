/*
 * Carries message mappings, each keyed to its payload bytes, plus the doRemoveIFlowNameFromReport
 * flag; built either through builder() or through the no-arg constructor and setters.
 */
package com.garravan.irt.common.facade.dto;

import com.garravan.irt.common.model.TrackedObject;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.HashMap;
import java.util.Map;

@Setter
@Getter
@NoArgsConstructor
public class BuildComparisonReportOfMessageMappingsRequest {
    /**
     * This is a HashMap when built through the constructor, so keys match by TrackedObject's
     * equals and hashCode; a setter call can replace it with any map, including null.
     */
    private Map<TrackedObject, byte[]> messageMappingToPayloadMap;
    private boolean doRemoveIFlowNameFromReport;

    /**
     * Lombok generates builder() from this constructor, so instances made by the builder get the
     * copy and null handling below, while the no-arg constructor leaves the map null.
     */
    @Builder
    public BuildComparisonReportOfMessageMappingsRequest(Map<TrackedObject, byte[]> messageMappingToPayloadMap,
                                                         boolean doRemoveIFlowNameFromReport) {
        this.doRemoveIFlowNameFromReport = doRemoveIFlowNameFromReport;
        // keeps its own copy; a null map becomes an empty one
        this.messageMappingToPayloadMap = new HashMap<>();
        if (messageMappingToPayloadMap != null) {
            this.messageMappingToPayloadMap.putAll(messageMappingToPayloadMap);
        }
    }
}
