/*
 * Writes JSON arrays on one side of a comparison. printChildren writes the compared items of an
 * array diff, and printValue writes an array as it stands. Both emit the opening "[" line with the
 * field prefix, then hand each item to the object printer one level deeper, with a last flag to
 * drop the trailing comma. They finish with the closing "]" line. Both collaborators must be set
 * before use.
 */
package com.garravan.diff.core.printer.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.garravan.diff.core.comparator.NodeDiff;
import com.garravan.diff.core.comparator.json.JsonEntry;
import com.garravan.diff.core.printer.DiffReportWriter;

import java.util.ArrayList;
import java.util.List;

import lombok.Setter;

/**
 * Writes JSON arrays, one item a line (or more for an object or array item); items are written by
 * the object printer.
 */
@Setter
public class JsonCollectionDiffPrinter {

    private JsonDefaultDiffPrinter jsonDefaultDiffPrinter;
    private JsonObjectDiffPrinter jsonObjectDiffPrinter;

    /**
     * Writes a compared array with its compared items.
     */
    public void printChildren(NodeDiff<JsonEntry> nodeDiff, boolean oldSide, int depth, String path, boolean last, DiffReportWriter writer) {
        // The entry on this side supplies the field name for the opening line. That entry must
        // exist on this side, or the prefix call fails.
        JsonEntry entry = oldSide ? nodeDiff.getOldNode() : nodeDiff.getNewNode();
        jsonDefaultDiffPrinter.line(writer, oldSide, jsonDefaultDiffPrinter.prefix(entry) + "[", depth, path);
        List<NodeDiff<JsonEntry>> children = oldSide ? nodeDiff.getOldChildren() : nodeDiff.getNewChildren();
        for (int i = 0; i < children.size(); i++) {
            // Items are passed their position and whether they are last. With three children, only
            // index 2 is written without a trailing comma.
            jsonObjectDiffPrinter.print(children.get(i), oldSide, depth + 1, path, i, i == children.size() - 1, writer);
        }
        // The closing bracket carries the comma for the array itself, unless the array is the last
        // member of its parent.
        jsonDefaultDiffPrinter.line(writer, oldSide, "]" + (last ? "" : ","), depth, path);
    }

    /**
     * Writes an array with everything in it.
     */
    public void printValue(JsonEntry entry, boolean oldSide, int depth, String path, boolean last, DiffReportWriter writer) {
        List<JsonNode> items = new ArrayList<>();
        entry.getValue().elements().forEachRemaining(items::add);
        // An empty array takes one line, "[ ]", with no separate closing line.
        if (items.isEmpty()) {
            jsonDefaultDiffPrinter.line(writer, oldSide, jsonDefaultDiffPrinter.prefix(entry) + "[ ]" + (last ? "" : ","), depth, path);
            return;
        }
        jsonDefaultDiffPrinter.line(writer, oldSide, jsonDefaultDiffPrinter.prefix(entry) + "[", depth, path);
        for (int i = 0; i < items.size(); i++) {
            // An item gets a null key, so its line has no "name" : prefix and its path ends in its
            // index. Item 0 under "/items" gets "/items/0".
            JsonEntry itemEntry = new JsonEntry(null, items.get(i));
            jsonObjectDiffPrinter.printValue(itemEntry, oldSide, depth + 1, jsonDefaultDiffPrinter.path(path, itemEntry, i), i == items.size() - 1, writer);
        }
        jsonDefaultDiffPrinter.line(writer, oldSide, "]" + (last ? "" : ","), depth, path);
    }
}
