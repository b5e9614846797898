/*
 * Pairs up the child elements of two elements and turns each pair or leftover into a NodeDiff.
 * Matching runs in two passes that share the oldMatched and newMatched flags. The first pass pairs
 * items that carry an identity. The second pass hands every unpaired element to SequenceAligner,
 * keyed by its canonical form and by a looser key. Identities must already be stored in the
 * context, by identifyCollectionItems, before compare runs. Without them every element goes
 * through the second pass only. Differences are collected in pass order, not in document order;
 * the indexes they carry give each element's position.
 */
package com.garravan.diff.core.comparator.xml;

import com.garravan.commons.XMLUtils;
import com.garravan.diff.core.comparator.NodeDiff;
import com.garravan.diff.core.comparator.SequenceAligner;
import com.garravan.diff.core.dto.CollectionItemIdentificationRule;
import com.garravan.diff.core.enumeration.DiffType;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Matches the child elements of two elements. Items of a collection with an identification rule
 * are matched by identity wherever they stand; the other children by content and then by name,
 * in document order.
 */
@Slf4j
@Setter
public class XMLCollectionComparator {

    private XMLChildComparator xmlChildComparator;
    private XMLDefaultComparator xmlDefaultComparator;

    public List<NodeDiff<Element>> compare(List<Element> oldElements, List<Element> newElements, XmlComparisonContext context) {
        List<NodeDiff<Element>> nodeDiffs = new ArrayList<>();
        // Each flag marks an element as already paired, so the second pass skips it.
        boolean[] oldMatched = new boolean[oldElements.size()];
        boolean[] newMatched = new boolean[newElements.size()];

        // Each identity maps to the indexes of the new elements that have it, queued in document
        // order. Duplicates therefore pair in order: the first old "Item#7" takes the first new
        // "Item#7", the second takes the second.
        Map<String, Deque<Integer>> newIndexesByIdentity = new HashMap<>();
        for (int i = 0; i < newElements.size(); i++) {
            String identity = identity(newElements.get(i), context);
            if (identity != null) {
                newIndexesByIdentity.computeIfAbsent(identity, key -> new ArrayDeque<>()).add(i);
            }
        }
        for (int i = 0; i < oldElements.size(); i++) {
            String identity = identity(oldElements.get(i), context);
            Deque<Integer> newIndexes = identity != null ? newIndexesByIdentity.get(identity) : null;
            if (newIndexes != null && !newIndexes.isEmpty()) {
                // poll removes the index, so one new element can never be paired with two old
                // ones. An old element whose identity queue is used up falls through to the second
                // pass.
                int j = newIndexes.poll();
                oldMatched[i] = true;
                newMatched[j] = true;
                nodeDiffs.add(xmlChildComparator.compare(oldElements.get(i), newElements.get(j), i, j, context));
            }
        }

        // The six lists run in parallel, position k of each describing the k-th unpaired element.
        // The aligner's indexes point into these lists, and oldRest/newRest map them back to
        // positions in the original lists.
        List<Integer> oldRest = new ArrayList<>();
        List<Integer> newRest = new ArrayList<>();
        List<String> oldExactKeys = new ArrayList<>();
        List<String> newExactKeys = new ArrayList<>();
        List<String> oldLooseKeys = new ArrayList<>();
        List<String> newLooseKeys = new ArrayList<>();
        for (int i = 0; i < oldElements.size(); i++) {
            if (!oldMatched[i]) {
                oldRest.add(i);
                oldExactKeys.add(xmlDefaultComparator.canonicalForm(oldElements.get(i), context));
                oldLooseKeys.add(looseKey(oldElements.get(i), context));
            }
        }
        for (int i = 0; i < newElements.size(); i++) {
            if (!newMatched[i]) {
                newRest.add(i);
                newExactKeys.add(xmlDefaultComparator.canonicalForm(newElements.get(i), context));
                newLooseKeys.add(looseKey(newElements.get(i), context));
            }
        }
        // The aligner gets two keys per element: the canonical form, equal only for wholly equal
        // subtrees, and the loose key. Each match carries an index on one side or on both; a
        // negative index marks a side with no element.
        for (SequenceAligner.Match match : SequenceAligner.align(oldExactKeys, newExactKeys, oldLooseKeys, newLooseKeys)) {
            if (match.getOldIndex() >= 0 && match.getNewIndex() >= 0) {
                int i = oldRest.get(match.getOldIndex());
                int j = newRest.get(match.getNewIndex());
                // An identical match needs no descent, because equal canonical forms already mean
                // the whole subtree is equal. Its children list is left empty.
                if (match.isIdentical()) {
                    nodeDiffs.add(new NodeDiff<>(oldElements.get(i), newElements.get(j), i, j, DiffType.NONE, context.nextDiffId()));
                } else {
                    nodeDiffs.add(xmlChildComparator.compare(oldElements.get(i), newElements.get(j), i, j, context));
                }
            } else if (match.getOldIndex() >= 0) {
                int i = oldRest.get(match.getOldIndex());
                nodeDiffs.add(new NodeDiff<>(oldElements.get(i), null, i, -1, DiffType.DELETED, context.nextDiffId()));
            } else {
                int j = newRest.get(match.getNewIndex());
                nodeDiffs.add(new NodeDiff<>(null, newElements.get(j), -1, j, DiffType.CREATED, context.nextDiffId()));
            }
        }
        return nodeDiffs;
    }

    /**
     * Records the identity of every item of the collections the rules describe.
     */
    public void identifyCollectionItems(Document document, List<CollectionItemIdentificationRule> rules, XmlComparisonContext context) {
        // With no document or no rules there is nothing to record, and the identity map stays as
        // it was.
        if (document == null || CollectionUtils.isEmpty(rules)) {
            return;
        }
        for (CollectionItemIdentificationRule rule : rules) {
            // A rule missing either path is skipped, not treated as an error.
            if (rule == null || StringUtils.isAnyBlank(rule.getXpathToCollection(), rule.getRelativePathToElement())) {
                continue;
            }
            try {
                for (Object item : XMLUtils.selectNodes(document, rule.getXpathToCollection())) {
                    if (item instanceof Element) {
                        // Wrapping the relative path in string() makes the expression evaluate to
                        // one string. An expression such as concat(...) therefore works as well as
                        // a plain path. When an element matches more than one rule, the later rule
                        // overwrites the key.
                        List<Object> identity = XMLUtils.selectNodes((Element) item, "string(" + rule.getRelativePathToElement() + ")");
                        context.getIdentityKeys().put((Element) item, identity.isEmpty() ? "" : String.valueOf(identity.get(0)));
                    }
                }
            } catch (IllegalArgumentException ex) {
                log.warn("Collection item identification rule {} is not applied: {}", rule, ex.getMessage());
            }
        }
    }

    private String identity(Element element, XmlComparisonContext context) {
        // The key is looked up by element identity, since the context map is an IdentityHashMap.
        // Only the exact node objects of the document the rules ran on can have a key.
        String identityKey = context.getIdentityKeys().get(element);
        // The matched name is prefixed so that items of different element types never pair. For
        // example, an Item with key "42" gets the identity "Item#42".
        return identityKey != null ? xmlDefaultComparator.name(element, context) + "#" + identityKey : null;
    }

    private String looseKey(Element element, XmlComparisonContext context) {
        String identity = identity(element, context);
        // Elements without an identity fall back to their matched name. The aligner can then still
        // pair a changed element with a differently-contented one of the same name.
        return identity != null ? identity : xmlDefaultComparator.name(element, context);
    }
}
