/*
 * Holds ordered substring replacement rules and applies them to the names of the objects in each
 * tag's set. Rules run in insertion order against the name as already rewritten, so an earlier
 * replacement can create or remove a match for a later one. After renaming, each tag's set is
 * rebuilt in place.
 */
package com.garravan.irt.changetracking.tagging.dto;

import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class TagsImportObjectNameMappingRules {

    private Map<String, String> substringReplacementRules;

    public Map<String, String> getSubstringReplacementRules() {
        if (substringReplacementRules == null) {
            substringReplacementRules = new LinkedHashMap<>();
        }
        return substringReplacementRules;
    }

    /**
     * A repeated lookup substring overwrites its earlier replacement but keeps its original
     * position in the order; returning this allows chained calls.
     */
    public TagsImportObjectNameMappingRules addSubstringReplacementRule(String substringToLookup,
                                                                        String replacementString) {
        getSubstringReplacementRules().put(substringToLookup, replacementString);
        return this;
    }

    /**
     * A null list is ignored; with no rules the names stay unchanged, but each set is still
     * rebuilt.
     */
    public void mapObjectNames(List<TagToImport> tagsToImport) {
        if (tagsToImport == null) {
            return;
        }

        for (TagToImport tagToImport : tagsToImport) {
            // renaming changes the objects' hashes, so the set is rebuilt afterwards
            Set<TrackedObjectShortInfo> mappedObjects = tagToImport.getObjectsWhereTagShouldBeAttached()
                .stream().peek(object -> {
                    getSubstringReplacementRules().forEach(
                        (substringToLookup, replacementString) -> {
                            // Example: rules "DEV"->"PRD" then "PRD_"->"" turn "DEV_Order" into
                            // "PRD_Order" and then into "Order".
                            if (object.getName().contains(substringToLookup)) {
                                object.setName(object.getName().replace(substringToLookup, replacementString));
                            }
                        }
                    );
                }).collect(Collectors.toCollection(LinkedHashSet::new));
            // Clearing and re-adding keeps the same set instance the tag holds while placing the
            // renamed objects under their new hashes.
            tagToImport.getObjectsWhereTagShouldBeAttached().clear();
            tagToImport.getObjectsWhereTagShouldBeAttached().addAll(mappedObjects);
        }
    }

}
