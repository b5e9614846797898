/*
 * Writes both sides of a tree of EdiUnit differences into a DiffReportWriter. All old lines come
 * first, then all new lines. A side sees only the diffs that have a unit there, in that side's
 * index order. Deleted and created units are written with their whole subtree as one difference. A
 * changed unit is a difference of its own segment line only; its children are then visited and
 * marked on their own. Paths join the segment tags from the root.
 */
package com.garravan.diff.core.printer.edi;

import com.garravan.diff.core.comparator.NodeDiff;
import com.garravan.diff.core.comparator.edi.EdiUnit;
import com.garravan.diff.core.enumeration.DiffType;
import com.garravan.diff.core.printer.DiffReportWriter;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Writes both compared EDI payloads, one segment a line, indented inside functional groups and
 * messages, marking deleted, created and changed segments and grouping them as differences. A
 * line's element name is the path of segment tags, e.g. "/UNH/BGM".
 */
public class EdiCollectionDiffPrinter {

    public void print(List<NodeDiff<EdiUnit>> rootDiffs, DiffReportWriter writer) {
        // Writing the old side completely before the new side keeps each side's lines in order,
        // since the writer numbers lines by append order.
        for (NodeDiff<EdiUnit> rootDiff : sorted(rootDiffs, true)) {
            print(rootDiff, true, 0, "", writer);
        }
        for (NodeDiff<EdiUnit> rootDiff : sorted(rootDiffs, false)) {
            print(rootDiff, false, 0, "", writer);
        }
    }

    private List<NodeDiff<EdiUnit>> sorted(List<NodeDiff<EdiUnit>> nodeDiffs, boolean oldSide) {
        // A diff with no unit on this side is left out. For example, a CREATED diff never appears
        // on the old side. The rest are ordered by their index on this side.
        return nodeDiffs.stream()
            .filter(nodeDiff -> (oldSide ? nodeDiff.getOldNode() : nodeDiff.getNewNode()) != null)
            .sorted(Comparator.comparingInt(nodeDiff -> oldSide ? nodeDiff.getOldIndex() : nodeDiff.getNewIndex()))
            .collect(Collectors.toList());
    }

    private void print(NodeDiff<EdiUnit> nodeDiff, boolean oldSide, int depth, String parentPath, DiffReportWriter writer) {
        EdiUnit unit = oldSide ? nodeDiff.getOldNode() : nodeDiff.getNewNode();
        String path = parentPath + "/" + unit.getTag();
        DiffType diffType = nodeDiff.getDiffType();
        // An added or removed unit is written from the unit tree itself. Every line below it falls
        // into the same group and gets the same id.
        if (diffType == DiffType.DELETED || diffType == DiffType.CREATED) {
            beginGroup(writer, oldSide, diffType, nodeDiff);
            printUnit(unit, oldSide, depth, path, writer);
            endGroup(writer, oldSide);
            return;
        }
        // An unchanged unit without compared children is written from its own tree, ungrouped. Its
        // lines stay NONE.
        if (diffType == DiffType.NONE && nodeDiff.getChildren().isEmpty()) {
            printUnit(unit, oldSide, depth, path, writer);
            return;
        }
        // A changed unit's group holds only its own segment line, and it closes before the
        // children. Each child diff then opens its own group, so the children are not part of the
        // parent's difference.
        if (diffType == DiffType.CHANGED) {
            beginGroup(writer, oldSide, diffType, nodeDiff);
            line(writer, oldSide, unit.getSegment(), depth, path);
            endGroup(writer, oldSide);
        } else {
            line(writer, oldSide, unit.getSegment(), depth, path);
        }
        // Only the children compared on this side are visited, one level deeper, under this unit's
        // path.
        for (NodeDiff<EdiUnit> childDiff : oldSide ? nodeDiff.getOldChildren() : nodeDiff.getNewChildren()) {
            print(childDiff, oldSide, depth + 1, path, writer);
        }
    }

    private void printUnit(EdiUnit unit, boolean oldSide, int depth, String path, DiffReportWriter writer) {
        line(writer, oldSide, unit.getSegment(), depth, path);
        for (EdiUnit child : unit.getChildren()) {
            printUnit(child, oldSide, depth + 1, path + "/" + child.getTag(), writer);
        }
    }

    private void line(DiffReportWriter writer, boolean oldSide, String sourceLine, int depth, String path) {
        if (oldSide) {
            writer.oldLine(sourceLine, -1, depth, path);
        } else {
            writer.newLine(sourceLine, -1, depth, path);
        }
    }

    private void beginGroup(DiffReportWriter writer, boolean oldSide, DiffType diffType, NodeDiff<EdiUnit> nodeDiff) {
        // Only a change gets a refId pointing at the other side's group. A deletion or creation
        // has no counterpart.
        boolean changed = diffType == DiffType.CHANGED;
        if (oldSide) {
            writer.beginOldGroup(diffType, nodeDiff.getOldGroupId(), changed ? nodeDiff.getNewGroupId() : null);
        } else {
            writer.beginNewGroup(diffType, nodeDiff.getNewGroupId(), changed ? nodeDiff.getOldGroupId() : null);
        }
    }

    private void endGroup(DiffReportWriter writer, boolean oldSide) {
        if (oldSide) {
            writer.endOldGroup();
        } else {
            writer.endNewGroup();
        }
    }
}
