/*
 * Builds the difference of one matched pair of XML elements, together with its whole subtree, and
 * pairs the roots of two documents. The pair's own type comes from the default comparator, which
 * looks only at name, attributes and own text. Its children come from the collection comparator.
 * That comparator calls compare back for every matched child pair, so the two classes recurse into
 * each other until the leaves are reached. Both collaborators must be set before the first call.
 */
package com.garravan.diff.core.comparator.xml;

import com.garravan.diff.core.comparator.NodeDiff;
import com.garravan.diff.core.enumeration.DiffType;

import java.util.Collections;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Compares two matched elements with everything below them.
 */
@Getter
@Setter
public class XMLChildComparator {

    private XMLDefaultComparator xmlDefaultComparator;
    private XMLCollectionComparator xmlCollectionComparator;

    public NodeDiff<Element> compare(Element oldElement, Element newElement, int oldIndex, int newIndex, XmlComparisonContext context) {
        // CHANGED here means only that the elements' own content differs. A pair whose own content
        // is equal stays NONE even when something deeper differs; that deeper difference shows up
        // in the children.
        DiffType diffType = xmlDefaultComparator.isEqual(oldElement, newElement, context) ? DiffType.NONE : DiffType.CHANGED;
        // The parent's diff id is requested before any id of its descendants, because the children
        // are compared after this line.
        NodeDiff<Element> nodeDiff = new NodeDiff<>(oldElement, newElement, oldIndex, newIndex, diffType, context.nextDiffId());
        nodeDiff.getChildren().addAll(xmlCollectionComparator.compare(
            xmlDefaultComparator.childElements(oldElement),
            xmlDefaultComparator.childElements(newElement),
            context
        ));
        return nodeDiff;
    }

    /**
     * Compares the root elements; a missing document has no root.
     */
    public List<NodeDiff<Element>> compareDocuments(Document oldDocument, Document newDocument, XmlComparisonContext context) {
        // A missing document yields an empty list, so the collection comparator sees one side with
        // no elements at all.
        List<Element> oldRoots = oldDocument != null ? Collections.singletonList(oldDocument.getRootElement()) : Collections.emptyList();
        List<Element> newRoots = newDocument != null ? Collections.singletonList(newDocument.getRootElement()) : Collections.emptyList();
        return xmlCollectionComparator.compare(oldRoots, newRoots, context);
    }
}
