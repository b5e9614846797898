/*
 * Writes the old roots and then the new roots, each set filtered to the nodes present on that side
 * and sorted by that side's index, and then walks the NodeDiff tree. Deleted and created nodes are
 * written whole inside one group. Unchanged nodes without child diffs are written whole without a
 * group. A changed node groups only its own start tag and own text, or its single leaf line, and
 * its child diffs follow outside that group. printElement walks the dom4j element directly for
 * whole subtrees, and every line is passed -1 as its number.
 */
package com.garravan.diff.core.printer.xml;

import com.garravan.diff.core.comparator.NodeDiff;
import com.garravan.diff.core.enumeration.DiffType;
import com.garravan.diff.core.printer.DiffReportWriter;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

/**
 * Writes both compared XML documents, one element tag a line and indented by depth, marking the
 * lines of deleted, created and changed elements and grouping them as differences. A line's
 * element name is the path of its element, e.g. "/Order/Item".
 */
public class XMLChildDiffPrinter {

    /**
     * Builds each line's text, and its own namespace setting decides tag names; this class's
     * ignoreNamespaces decides only the path names.
     */
    private final XMLDefaultDiffPrinter xmlDefaultDiffPrinter;
    @Getter
    @Setter
    private boolean ignoreNamespaces;

    public XMLChildDiffPrinter(XMLDefaultDiffPrinter xmlDefaultDiffPrinter) {
        this.xmlDefaultDiffPrinter = xmlDefaultDiffPrinter;
    }

    public void print(List<NodeDiff<Element>> rootDiffs, DiffReportWriter writer, boolean trimWhitespaces) {
        for (NodeDiff<Element> rootDiff : sorted(rootDiffs, true)) {
            print(rootDiff, true, 0, "", writer, trimWhitespaces);
        }
        for (NodeDiff<Element> rootDiff : sorted(rootDiffs, false)) {
            print(rootDiff, false, 0, "", writer, trimWhitespaces);
        }
    }

    /**
     * The filter drops nodes absent on this side, e.g. a deleted root has no new node. Sorting by
     * that side's index puts the roots in that document's order.
     */
    private List<NodeDiff<Element>> sorted(List<NodeDiff<Element>> nodeDiffs, boolean oldSide) {
        return nodeDiffs.stream()
            .filter(nodeDiff -> (oldSide ? nodeDiff.getOldNode() : nodeDiff.getNewNode()) != null)
            .sorted(Comparator.comparingInt(nodeDiff -> oldSide ? nodeDiff.getOldIndex() : nodeDiff.getNewIndex()))
            .collect(Collectors.toList());
    }

    private void print(NodeDiff<Element> nodeDiff, boolean oldSide, int depth, String parentPath, DiffReportWriter writer, boolean trimWhitespaces) {
        Element element = oldSide ? nodeDiff.getOldNode() : nodeDiff.getNewNode();
        // The root starts from an empty parent path, so root Order gives "/Order" and its child
        // Item gives "/Order/Item".
        String path = parentPath + "/" + pathName(element);
        DiffType diffType = nodeDiff.getDiffType();

        // Deleted and created nodes exist on one side only, so the whole subtree there is a single
        // group.
        if (diffType == DiffType.DELETED || diffType == DiffType.CREATED) {
            beginGroup(writer, oldSide, diffType, nodeDiff);
            printElement(element, oldSide, depth, path, writer, trimWhitespaces);
            endGroup(writer, oldSide);
            return;
        }
        if (diffType == DiffType.NONE && nodeDiff.getChildren().isEmpty()) {
            printElement(element, oldSide, depth, path, writer, trimWhitespaces);
            return;
        }

        // Nodes of any other type that reach this point are written without a group of their own,
        // while their child diffs may still group themselves.
        boolean changed = diffType == DiffType.CHANGED;
        if (changed) {
            beginGroup(writer, oldSide, DiffType.CHANGED, nodeDiff);
        }
        // A changed leaf is a single line, so its group covers exactly that line.
        if (xmlDefaultDiffPrinter.isLeaf(element)) {
            line(writer, oldSide, xmlDefaultDiffPrinter.leafLine(element, trimWhitespaces), depth, path);
            if (changed) {
                endGroup(writer, oldSide);
            }
            return;
        }
        line(writer, oldSide, xmlDefaultDiffPrinter.startTag(element, false), depth, path);
        // Own text is always trimmed here, whatever trimWhitespaces says, and goes one level
        // deeper on its own line.
        String text = xmlDefaultDiffPrinter.ownText(element, true);
        if (!text.isEmpty()) {
            line(writer, oldSide, xmlDefaultDiffPrinter.escape(text, false), depth + 1, path);
        }
        // The group closes before the children, so a changed parent's group holds only its start
        // tag and text, and its end tag stays outside.
        if (changed) {
            endGroup(writer, oldSide);
        }
        for (NodeDiff<Element> childDiff : oldSide ? nodeDiff.getOldChildren() : nodeDiff.getNewChildren()) {
            print(childDiff, oldSide, depth + 1, path, writer, trimWhitespaces);
        }
        line(writer, oldSide, xmlDefaultDiffPrinter.endTag(element), depth, path);
    }

    /**
     * Writes an element with everything below it.
     */
    private void printElement(Element element, boolean oldSide, int depth, String path, DiffReportWriter writer, boolean trimWhitespaces) {
        if (xmlDefaultDiffPrinter.isLeaf(element)) {
            line(writer, oldSide, xmlDefaultDiffPrinter.leafLine(element, trimWhitespaces), depth, path);
            return;
        }
        line(writer, oldSide, xmlDefaultDiffPrinter.startTag(element, false), depth, path);
        String text = xmlDefaultDiffPrinter.ownText(element, true);
        if (!text.isEmpty()) {
            line(writer, oldSide, xmlDefaultDiffPrinter.escape(text, false), depth + 1, path);
        }
        // Every descendant is written whole, with its path built the same way as in the diff walk.
        for (Object childObject : element.elements()) {
            Element childElement = (Element) childObject;
            printElement(childElement, oldSide, depth + 1, path + "/" + pathName(childElement), writer, trimWhitespaces);
        }
        line(writer, oldSide, xmlDefaultDiffPrinter.endTag(element), depth, path);
    }

    private String pathName(Element element) {
        // The prefix stays in the path only when namespaces are not ignored and the element has
        // one, e.g. "ns:Item" rather than "Item".
        return ignoreNamespaces || StringUtils.isEmpty(element.getNamespacePrefix()) ? element.getName() : element.getQualifiedName();
    }

    private void line(DiffReportWriter writer, boolean oldSide, String sourceLine, int depth, String path) {
        if (oldSide) {
            writer.oldLine(sourceLine, -1, depth, path);
        } else {
            writer.newLine(sourceLine, -1, depth, path);
        }
    }

    /**
     * Only CHANGED groups pass the other side's group id as a link; deleted and created groups
     * pass null.
     */
    private void beginGroup(DiffReportWriter writer, boolean oldSide, DiffType diffType, NodeDiff<Element> nodeDiff) {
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
