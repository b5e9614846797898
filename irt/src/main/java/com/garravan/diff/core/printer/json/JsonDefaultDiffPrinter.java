/*
 * Provides the pieces the JSON printers share: the field prefix, a single value line, the element
 * path, and the routing of lines and group calls to the old or new side of the writer. Lines are
 * numbered by the writer in append order. Difference groups on each side carry their own id and,
 * only for a change, the other side's id as refId.
 */
package com.garravan.diff.core.printer.json;

import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.garravan.diff.core.comparator.NodeDiff;
import com.garravan.diff.core.comparator.json.JsonEntry;
import com.garravan.diff.core.enumeration.DiffType;
import com.garravan.diff.core.printer.DiffReportWriter;

/**
 * Writes single JSON lines, as a pretty printer lays them out: "\"name\" : value," for a field,
 * "value," for an array item, and the difference groups they belong to.
 */
public class JsonDefaultDiffPrinter {

    public String prefix(JsonEntry entry) {
        // Array items have no key, so their lines get no prefix.
        if (entry.getKey() == null) {
            return "";
        }
        // The key is escaped as a JSON string, so a quote inside a key is written as \". The key
        // itself is not altered.
        return "\"" + new String(JsonStringEncoder.getInstance().quoteAsString(entry.getKey())) + "\" : ";
    }

    public String valueLine(JsonEntry entry, boolean last) {
        // The value is written as the node's toString text, and a comma follows unless it is the
        // last member.
        return prefix(entry) + entry.getValue().toString() + (last ? "" : ",");
    }

    public String path(String parentPath, JsonEntry entry, int index) {
        // Keys are used unescaped in paths, and array items use their index. Key "id" under
        // "/order" gives "/order/id", and item 2 gives "/order/2".
        return parentPath + "/" + (entry.getKey() != null ? entry.getKey() : String.valueOf(index));
    }

    public void line(DiffReportWriter writer, boolean oldSide, String sourceLine, int depth, String path) {
        if (oldSide) {
            writer.oldLine(sourceLine, -1, depth, path);
        } else {
            writer.newLine(sourceLine, -1, depth, path);
        }
    }

    public void beginGroup(DiffReportWriter writer, boolean oldSide, DiffType diffType, NodeDiff<JsonEntry> nodeDiff) {
        // Only a changed pair links its two groups through refId. Created and deleted groups get a
        // null refId.
        boolean changed = diffType == DiffType.CHANGED;
        if (oldSide) {
            writer.beginOldGroup(diffType, nodeDiff.getOldGroupId(), changed ? nodeDiff.getNewGroupId() : null);
        } else {
            writer.beginNewGroup(diffType, nodeDiff.getNewGroupId(), changed ? nodeDiff.getOldGroupId() : null);
        }
    }

    public void endGroup(DiffReportWriter writer, boolean oldSide) {
        if (oldSide) {
            writer.endOldGroup();
        } else {
            writer.endNewGroup();
        }
    }
}
