/*
 * Writes the old document's roots first and then the new document's, walking each side down the
 * NodeDiff tree. A node whose diff type is not NONE is written whole inside one group. An
 * unchanged node without child diffs is written whole without a group. An unchanged object with
 * child diffs opens a brace, recurses into that side's children and closes it, so only the
 * differing descendants form groups. Both printers are given through setters and must be set
 * before the first print.
 */
package com.garravan.diff.core.printer.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.garravan.diff.core.comparator.NodeDiff;
import com.garravan.diff.core.comparator.json.JsonEntry;
import com.garravan.diff.core.enumeration.DiffType;
import com.garravan.diff.core.printer.DiffReportWriter;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import lombok.Setter;

/**
 * Writes both compared JSON documents, one field or item a line, marking deleted, created and
 * changed values and grouping their lines as differences. Arrays are written by the collection
 * printer.
 */
@Setter
public class JsonObjectDiffPrinter {

    private JsonDefaultDiffPrinter jsonDefaultDiffPrinter;
    private JsonCollectionDiffPrinter jsonCollectionDiffPrinter;

    /**
     * All old-side roots are written before any new-side root, so a root that exists on one side
     * only appears in just one of the two runs. Each root gets index 0 and last true, so no root
     * line ends in a comma.
     */
    public void print(List<NodeDiff<JsonEntry>> rootDiffs, DiffReportWriter writer) {
        for (NodeDiff<JsonEntry> rootDiff : rootDiffs) {
            if (rootDiff.getOldNode() != null) {
                print(rootDiff, true, 0, "", 0, true, writer);
            }
        }
        for (NodeDiff<JsonEntry> rootDiff : rootDiffs) {
            if (rootDiff.getNewNode() != null) {
                print(rootDiff, false, 0, "", 0, true, writer);
            }
        }
    }

    public void print(NodeDiff<JsonEntry> nodeDiff, boolean oldSide, int depth, String parentPath, int index, boolean last, DiffReportWriter writer) {
        JsonEntry entry = oldSide ? nodeDiff.getOldNode() : nodeDiff.getNewNode();
        // Only a keyless root at depth 0 under an empty parent gets the empty path; every other
        // entry gets its path from the default printer, which is also given its index in the
        // parent.
        String path = parentPath.isEmpty() && entry.getKey() == null && depth == 0 ? "" : jsonDefaultDiffPrinter.path(parentPath, entry, index);
        DiffType diffType = nodeDiff.getDiffType();

        // Any difference type makes the whole subtree one group on this side, so its descendants
        // are not split into groups of their own.
        if (diffType != DiffType.NONE) {
            jsonDefaultDiffPrinter.beginGroup(writer, oldSide, diffType, nodeDiff);
            printValue(entry, oldSide, depth, path, last, writer);
            jsonDefaultDiffPrinter.endGroup(writer, oldSide);
            return;
        }
        if (nodeDiff.getChildren().isEmpty()) {
            printValue(entry, oldSide, depth, path, last, writer);
            return;
        }
        // An unchanged array with child diffs is handed to the collection printer, which walks its
        // items.
        if (entry.getValue().isArray()) {
            jsonCollectionDiffPrinter.printChildren(nodeDiff, oldSide, depth, path, last, writer);
            return;
        }
        jsonDefaultDiffPrinter.line(writer, oldSide, jsonDefaultDiffPrinter.prefix(entry) + "{", depth, path);
        // Only this side's children are walked, so index i and the last flag count within this
        // side's list, e.g. three old children give indexes 0 to 2 and last only at 2.
        List<NodeDiff<JsonEntry>> children = oldSide ? nodeDiff.getOldChildren() : nodeDiff.getNewChildren();
        for (int i = 0; i < children.size(); i++) {
            print(children.get(i), oldSide, depth + 1, path, i, i == children.size() - 1, writer);
        }
        // The closing brace takes a comma unless this object is the last entry of its parent.
        jsonDefaultDiffPrinter.line(writer, oldSide, "}" + (last ? "" : ","), depth, path);
    }

    /**
     * Writes a value with everything in it.
     */
    public void printValue(JsonEntry entry, boolean oldSide, int depth, String path, boolean last, DiffReportWriter writer) {
        // Walks the JsonNode itself rather than the diff tree, so nothing written from here opens
        // a group.
        JsonNode value = entry.getValue();
        if (value.isArray()) {
            jsonCollectionDiffPrinter.printValue(entry, oldSide, depth, path, last, writer);
            return;
        }
        if (!value.isObject()) {
            jsonDefaultDiffPrinter.line(writer, oldSide, jsonDefaultDiffPrinter.valueLine(entry, last), depth, path);
            return;
        }
        // An object without fields is written on one line as "{ }".
        if (value.size() == 0) {
            jsonDefaultDiffPrinter.line(writer, oldSide, jsonDefaultDiffPrinter.prefix(entry) + "{ }" + (last ? "" : ","), depth, path);
            return;
        }
        jsonDefaultDiffPrinter.line(writer, oldSide, jsonDefaultDiffPrinter.prefix(entry) + "{", depth, path);
        int i = 0;
        // The last flag is read from the iterator after next(), so for {"a":1,"b":2} field a gets
        // i 0 and a comma, and field b gets i 1 and none.
        for (Iterator<Map.Entry<String, JsonNode>> fields = value.fields(); fields.hasNext(); i++) {
            Map.Entry<String, JsonNode> field = fields.next();
            JsonEntry fieldEntry = new JsonEntry(field.getKey(), field.getValue());
            printValue(fieldEntry, oldSide, depth + 1, jsonDefaultDiffPrinter.path(path, fieldEntry, i), !fields.hasNext(), writer);
        }
        jsonDefaultDiffPrinter.line(writer, oldSide, "}" + (last ? "" : ","), depth, path);
    }
}
