/*
 * Pairs old and new message mappings by name for a comparison report, keeping the pairs in a list
 * together with a file name and the doRemoveIFlowNameFromReport flag. create() matches each old
 * mapping to the new mapping with the same name and then adds any new mappings left over as pairs
 * with no old side. It finishes through builder(), which copies the list.
 */
package com.garravan.irt.common.facade.dto;

import com.garravan.irt.common.model.TrackedObject;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

@Setter
@Getter
@NoArgsConstructor
public class BuildComparisonReportOfOldAndNewMessageMappingsRequest {
    private List<PairOfMessageMappings> pairsOfMessageMappings;
    private boolean doRemoveIFlowNameFromReport;
    private String fileName;

    /**
     * Both maps must be non-null and the new map must be mutable, because matched entries are
     * removed from it. The result lists the old entries in the old map's iteration order, then the
     * unmatched new ones. For example, old {A, B} and new {B', C}, where B' is named B, gives (A,
     * null), (B, B'), (null, C).
     */
    public static BuildComparisonReportOfOldAndNewMessageMappingsRequest create(Map<TrackedObject, byte[]> oldMessageMappingToPayloadMap,
                                                                                Map<TrackedObject, byte[]> newMessageMappingToPayloadMap,
                                                                                String fileName,
                                                                                boolean doRemoveIFlowNameFromReport) {
        // Collectors.toMap throws IllegalStateException if two new mappings share a name, so names
        // in the new map must be unique.
        Map<String, TrackedObject> mappingNameToNewMapping = newMessageMappingToPayloadMap.keySet().stream()
            .collect(Collectors.toMap(
                TrackedObject::getName,
                Function.identity()
            ));
        List<PairOfMessageMappings> pairOfMessageMappings = new ArrayList<>();
        for (Map.Entry<TrackedObject, byte[]> oldMessageMappingToPayloadEntry : oldMessageMappingToPayloadMap.entrySet()) {
            TrackedObject oldMessageMapping = oldMessageMappingToPayloadEntry.getKey();
            // Old mappings with no same-named new mapping get null here, and their pair's new side
            // stays empty.
            TrackedObject newMessageMapping = mappingNameToNewMapping.get(oldMessageMapping.getName());
            byte[] newMessageMappingPayload = newMessageMapping != null ? newMessageMappingToPayloadMap.get(newMessageMapping) : null;
            pairOfMessageMappings.add(
                PairOfMessageMappings.builder()
                    .oldMessageMapping(oldMessageMapping)
                    .oldMessageMappingPayload(oldMessageMappingToPayloadEntry.getValue())
                    .newMessageMapping(newMessageMapping)
                    .newMessageMappingPayload(newMessageMappingPayload)
                    .build()
            );
            // Removing the matched mapping means the loop below sees only the new mappings that no
            // old mapping claimed; when nothing matched, null is passed here.
            newMessageMappingToPayloadMap.remove(newMessageMapping);
        }

        // Each pair added here has a null old side, which marks a mapping that exists only on the
        // new side.
        for (Map.Entry<TrackedObject, byte[]> newMessageMappingToPayloadEntry : newMessageMappingToPayloadMap.entrySet()) {
            pairOfMessageMappings.add(
                PairOfMessageMappings.builder()
                    .oldMessageMapping(null)
                    .oldMessageMappingPayload(null)
                    .newMessageMapping(newMessageMappingToPayloadEntry.getKey())
                    .newMessageMappingPayload(newMessageMappingToPayloadEntry.getValue())
                    .build()
            );
        }

        return BuildComparisonReportOfOldAndNewMessageMappingsRequest.builder()
            .pairsOfMessageMappings(pairOfMessageMappings)
            .doRemoveIFlowNameFromReport(doRemoveIFlowNameFromReport)
            .fileName(fileName)
            .build();
    }

    /**
     * Lombok's builder() routes through this constructor, so pairs are copied into a fresh
     * ArrayList and a null list becomes empty.
     */
    @Builder
    public BuildComparisonReportOfOldAndNewMessageMappingsRequest(List<PairOfMessageMappings> pairsOfMessageMappings,
                                                                  boolean doRemoveIFlowNameFromReport,
                                                                  String fileName) {
        this.doRemoveIFlowNameFromReport = doRemoveIFlowNameFromReport;
        // keeps its own copy; a null list becomes an empty one
        this.pairsOfMessageMappings = new ArrayList<>();
        if (pairsOfMessageMappings != null) {
            this.pairsOfMessageMappings.addAll(pairsOfMessageMappings);
        }
        this.fileName = fileName;
    }
}
