/*
 * Produces the NodeDiff tree for two JSON documents. compareRoots handles a root missing on either
 * side and otherwise calls compare, which recurses through objects field by field and passes array
 * pairs to JsonCollectionComparator, which calls back here for each paired item; both comparators
 * must be wired to each other through their setters before use. Each node asks the context for its
 * next diff id as it is created.
 */
package com.garravan.diff.core.comparator.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.garravan.diff.core.comparator.ComparisonContext;
import com.garravan.diff.core.comparator.NodeDiff;
import com.garravan.diff.core.enumeration.DiffType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Compares two JSON values. Objects are compared field by field, matched by name whatever their
 * order; arrays go to the collection comparator; values of different kinds count as replaced.
 */
public class JsonObjectComparator {

    private JsonCollectionComparator jsonCollectionComparator;

    public void setJsonCollectionComparator(JsonCollectionComparator jsonCollectionComparator) {
        this.jsonCollectionComparator = jsonCollectionComparator;
    }

    public List<NodeDiff<JsonEntry>> compareRoots(JsonNode oldRoot, JsonNode newRoot, ComparisonContext context) {
        // Two missing roots give an empty list; a single missing root makes the other side one
        // CREATED or DELETED node with index 0.
        if (oldRoot == null && newRoot == null) {
            return Collections.emptyList();
        }
        if (oldRoot == null) {
            return Collections.singletonList(new NodeDiff<>(null, new JsonEntry(null, newRoot), -1, 0, DiffType.CREATED, context.nextDiffId()));
        }
        if (newRoot == null) {
            return Collections.singletonList(new NodeDiff<>(new JsonEntry(null, oldRoot), null, 0, -1, DiffType.DELETED, context.nextDiffId()));
        }
        return Collections.singletonList(compare(new JsonEntry(null, oldRoot), new JsonEntry(null, newRoot), 0, 0, context));
    }

    public NodeDiff<JsonEntry> compare(JsonEntry oldEntry, JsonEntry newEntry, int oldIndex, int newIndex, ComparisonContext context) {
        JsonNode oldValue = oldEntry.getValue();
        JsonNode newValue = newEntry.getValue();
        // JsonNode.equals compares whole subtrees, so identical values end the recursion at once
        // and get no children.
        if (oldValue.equals(newValue)) {
            return new NodeDiff<>(oldEntry, newEntry, oldIndex, newIndex, DiffType.NONE, context.nextDiffId());
        }
        if (oldValue.isArray() && newValue.isArray()) {
            return jsonCollectionComparator.compare(oldEntry, newEntry, oldIndex, newIndex, context);
        }
        if (oldValue.isObject() && newValue.isObject()) {
            NodeDiff<JsonEntry> nodeDiff = new NodeDiff<>(oldEntry, newEntry, oldIndex, newIndex, DiffType.NONE, context.nextDiffId());
            // The new field names are listed so that j is a field's position in the new object:
            // for old {a,b} and new {b,a}, field a gets i=0 and j=1.
            List<String> newFieldNames = new ArrayList<>();
            newValue.fieldNames().forEachRemaining(newFieldNames::add);
            int i = 0;
            for (Iterator<Map.Entry<String, JsonNode>> fields = oldValue.fields(); fields.hasNext(); i++) {
                Map.Entry<String, JsonNode> field = fields.next();
                JsonEntry oldField = new JsonEntry(field.getKey(), field.getValue());
                int j = newFieldNames.indexOf(field.getKey());
                if (j >= 0) {
                    nodeDiff.getChildren().add(compare(oldField, new JsonEntry(field.getKey(), newValue.get(field.getKey())), i, j, context));
                } else {
                    // A field found only in the old object is DELETED, with new index -1.
                    nodeDiff.getChildren().add(new NodeDiff<>(oldField, null, i, -1, DiffType.DELETED, context.nextDiffId()));
                }
            }
            // A second pass over the new names adds the fields the old object lacks as CREATED,
            // after all old-side children, so created fields come last whatever their position.
            for (int j = 0; j < newFieldNames.size(); j++) {
                if (!oldValue.has(newFieldNames.get(j))) {
                    String fieldName = newFieldNames.get(j);
                    nodeDiff.getChildren().add(new NodeDiff<>(null, new JsonEntry(fieldName, newValue.get(fieldName)), -1, j, DiffType.CREATED, context.nextDiffId()));
                }
            }
            return nodeDiff;
        }
        // Reached for scalars that differ and for values of different kinds, such as an array
        // against an object or a string against an object; replaced is set when either side is a
        // container, so a change between two scalars is not a replacement.
        NodeDiff<JsonEntry> nodeDiff = new NodeDiff<>(oldEntry, newEntry, oldIndex, newIndex, DiffType.CHANGED, context.nextDiffId());
        nodeDiff.setReplaced(oldValue.isContainerNode() || newValue.isContainerNode());
        return nodeDiff;
    }
}
