/*
 * Builds the diff node for a pair of JSON arrays. Each item gets an exact key, its JSON text, and
 * a loose key, its kind; SequenceAligner pairs items using both keys, each pair is passed back to
 * JsonObjectComparator, and unpaired items become DELETED or CREATED children. The object
 * comparator has to be set through the setter before compare is called, and it calls back into
 * this class for nested arrays.
 */
package com.garravan.diff.core.comparator.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.garravan.diff.core.comparator.ComparisonContext;
import com.garravan.diff.core.comparator.NodeDiff;
import com.garravan.diff.core.comparator.SequenceAligner;
import com.garravan.diff.core.enumeration.DiffType;

import java.util.ArrayList;
import java.util.List;

/**
 * Compares two JSON arrays: equal items are matched in order, and the items left between them
 * are matched by kind (object, array, value) and compared in detail.
 */
public class JsonCollectionComparator {

    private JsonObjectComparator jsonObjectComparator;

    /**
     * Sets the comparator the matched items are compared with.
     */
    public void setJsonCollectionComparator(JsonObjectComparator jsonObjectComparator) {
        this.jsonObjectComparator = jsonObjectComparator;
    }

    public NodeDiff<JsonEntry> compare(JsonEntry oldEntry, JsonEntry newEntry, int oldIndex, int newIndex, ComparisonContext context) {
        // The node for the array itself is always NONE; its differences appear only in its
        // children.
        NodeDiff<JsonEntry> nodeDiff = new NodeDiff<>(oldEntry, newEntry, oldIndex, newIndex, DiffType.NONE, context.nextDiffId());
        List<JsonNode> oldItems = items(oldEntry.getValue());
        List<JsonNode> newItems = items(newEntry.getValue());
        List<String> oldExactKeys = new ArrayList<>();
        List<String> oldLooseKeys = new ArrayList<>();
        List<String> newExactKeys = new ArrayList<>();
        List<String> newLooseKeys = new ArrayList<>();
        for (JsonNode item : oldItems) {
            // Two items have the same exact key only when their serialised JSON text is identical,
            // field order included.
            oldExactKeys.add(item.toString());
            oldLooseKeys.add(kind(item));
        }
        for (JsonNode item : newItems) {
            newExactKeys.add(item.toString());
            newLooseKeys.add(kind(item));
        }
        for (SequenceAligner.Match match : SequenceAligner.align(oldExactKeys, newExactKeys, oldLooseKeys, newLooseKeys)) {
            int i = match.getOldIndex();
            int j = match.getNewIndex();
            // A paired item is compared again in full, so a paired object can still report field
            // changes; indexes are positions in each array and -1 marks the missing side.
            if (i >= 0 && j >= 0) {
                nodeDiff.getChildren().add(jsonObjectComparator.compare(new JsonEntry(null, oldItems.get(i)), new JsonEntry(null, newItems.get(j)), i, j, context));
            } else if (i >= 0) {
                // Array items carry a null key because they have no field name.
                nodeDiff.getChildren().add(new NodeDiff<>(new JsonEntry(null, oldItems.get(i)), null, i, -1, DiffType.DELETED, context.nextDiffId()));
            } else {
                nodeDiff.getChildren().add(new NodeDiff<>(null, new JsonEntry(null, newItems.get(j)), -1, j, DiffType.CREATED, context.nextDiffId()));
            }
        }
        return nodeDiff;
    }

    private List<JsonNode> items(JsonNode array) {
        List<JsonNode> items = new ArrayList<>();
        array.elements().forEachRemaining(items::add);
        return items;
    }

    private String kind(JsonNode item) {
        if (item.isObject()) {
            return "object";
        }
        return item.isArray() ? "array" : "value";
    }
}
