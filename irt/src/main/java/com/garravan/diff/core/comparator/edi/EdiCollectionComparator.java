/*
 * Pairs old and new EDI units in two passes, recursing into children, and returns the resulting
 * NodeDiffs. First, groups and messages whose correlation value occurs on both sides are paired by
 * that value wherever they stand. The units left over are aligned with SequenceAligner, with the
 * segment text as exact key and the tag as loose key. Identical pairs become NONE without
 * descending, other pairs are compared segment by segment and recursed into, and unpaired units
 * become DELETED or CREATED. Diff ids come from the shared context in the order the diffs are
 * created.
 */
package com.garravan.diff.core.comparator.edi;

import com.garravan.diff.core.comparator.NodeDiff;
import com.garravan.diff.core.comparator.SequenceAligner;
import com.garravan.diff.core.enumeration.DiffType;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Compares two sequences of EDI units. Groups and messages with a correlation value (the value of
 * the correlation key's element) are paired by that value wherever they stand; everything else
 * is matched by content and then by segment tag, in order.
 */
public class EdiCollectionComparator {

    private final EdiSegmentComparator ediSegmentComparator;

    public EdiCollectionComparator(EdiSegmentComparator ediSegmentComparator) {
        this.ediSegmentComparator = ediSegmentComparator;
    }

    public List<NodeDiff<EdiUnit>> compare(List<EdiUnit> oldUnits, List<EdiUnit> newUnits, EdiComparisonContext context) {
        List<NodeDiff<EdiUnit>> nodeDiffs = new ArrayList<>();
        boolean[] oldMatched = new boolean[oldUnits.size()];
        boolean[] newMatched = new boolean[newUnits.size()];

        // A deque per value keeps new units in document order, so duplicates pair first to first:
        // with old A, A and new A, old 0 pairs with new 0 and the second old A finds an empty
        // deque and goes to alignment.
        Map<String, Deque<Integer>> newIndexesByCorrelation = new HashMap<>();
        for (int j = 0; j < newUnits.size(); j++) {
            String correlation = correlationValue(newUnits.get(j), context.getNewSyntax(), context);
            if (correlation != null) {
                newIndexesByCorrelation.computeIfAbsent(correlation, key -> new ArrayDeque<>()).add(j);
            }
        }
        for (int i = 0; i < oldUnits.size(); i++) {
            String correlation = correlationValue(oldUnits.get(i), context.getOldSyntax(), context);
            // The value carries the unit kind as a prefix, so a group and a message with the same
            // value never pair.
            Deque<Integer> newIndexes = correlation != null ? newIndexesByCorrelation.get(correlation) : null;
            if (newIndexes != null && !newIndexes.isEmpty()) {
                int j = newIndexes.poll();
                oldMatched[i] = true;
                newMatched[j] = true;
                // Correlation pairs come first in the list, ahead of aligned ones; document order
                // is kept in the indexes, which NodeDiff's child getters sort by.
                nodeDiffs.add(compare(oldUnits.get(i), newUnits.get(j), i, j, context));
            }
        }

        // oldRest and newRest map the aligner's positions in the leftover lists back to positions
        // in the full unit lists.
        List<Integer> oldRest = new ArrayList<>();
        List<Integer> newRest = new ArrayList<>();
        List<String> oldExactKeys = new ArrayList<>();
        List<String> newExactKeys = new ArrayList<>();
        List<String> oldLooseKeys = new ArrayList<>();
        List<String> newLooseKeys = new ArrayList<>();
        for (int i = 0; i < oldUnits.size(); i++) {
            if (!oldMatched[i]) {
                oldRest.add(i);
                // Two NAD segments with different text are not identical, but their equal tags let
                // the loose pass pair them for a detailed comparison.
                oldExactKeys.add(oldUnits.get(i).getText());
                oldLooseKeys.add(oldUnits.get(i).getTag());
            }
        }
        for (int j = 0; j < newUnits.size(); j++) {
            if (!newMatched[j]) {
                newRest.add(j);
                newExactKeys.add(newUnits.get(j).getText());
                newLooseKeys.add(newUnits.get(j).getTag());
            }
        }
        for (SequenceAligner.Match match : SequenceAligner.align(oldExactKeys, newExactKeys, oldLooseKeys, newLooseKeys)) {
            if (match.getOldIndex() >= 0 && match.getNewIndex() >= 0) {
                int i = oldRest.get(match.getOldIndex());
                int j = newRest.get(match.getNewIndex());
                // Equal text gives NONE without comparing segments or children; otherwise compare
                // recurses into the pair.
                nodeDiffs.add(match.isIdentical()
                    ? new NodeDiff<>(oldUnits.get(i), newUnits.get(j), i, j, DiffType.NONE, context.nextDiffId())
                    : compare(oldUnits.get(i), newUnits.get(j), i, j, context));
            } else if (match.getOldIndex() >= 0) {
                int i = oldRest.get(match.getOldIndex());
                nodeDiffs.add(new NodeDiff<>(oldUnits.get(i), null, i, -1, DiffType.DELETED, context.nextDiffId()));
            } else {
                int j = newRest.get(match.getNewIndex());
                nodeDiffs.add(new NodeDiff<>(null, newUnits.get(j), -1, j, DiffType.CREATED, context.nextDiffId()));
            }
        }
        return nodeDiffs;
    }

    private NodeDiff<EdiUnit> compare(EdiUnit oldUnit, EdiUnit newUnit, int oldIndex, int newIndex, EdiComparisonContext context) {
        DiffType diffType = ediSegmentComparator.isEqual(oldUnit.getSegment(), newUnit.getSegment()) ? DiffType.NONE : DiffType.CHANGED;
        // The id is taken before the children are compared, so a parent's id is lower than its
        // children's.
        NodeDiff<EdiUnit> nodeDiff = new NodeDiff<>(oldUnit, newUnit, oldIndex, newIndex, diffType, context.nextDiffId());
        nodeDiff.getChildren().addAll(compare(oldUnit.getChildren(), newUnit.getChildren(), context));
        return nodeDiff;
    }

    /**
     * Only GROUP and MESSAGE units use a key; other kinds, or no configured key, give null and
     * leave the unit to alignment.
     */
    private String correlationValue(EdiUnit unit, EdiSyntax syntax, EdiComparisonContext context) {
        EdiComparisonContext.ElementReference key;
        if (unit.getKind() == EdiUnit.Kind.GROUP) {
            key = context.getGroupCorrelationKey();
        } else if (unit.getKind() == EdiUnit.Kind.MESSAGE) {
            key = context.getMessageCorrelationKey();
        } else {
            key = null;
        }
        if (key == null) {
            return null;
        }
        String value = findElementValue(unit, syntax, key);
        return value != null ? unit.getKind() + ":" + value : null;
    }

    private String findElementValue(EdiUnit unit, EdiSyntax syntax, EdiComparisonContext.ElementReference key) {
        // Depth-first: the unit's own segment if its tag equals the key's, else the first match
        // among children in order; a tag match ends that branch even when its element value is
        // null.
        if (key.getTag().equals(unit.getTag())) {
            return ediSegmentComparator.elementValue(unit.getSegment(), syntax, key);
        }
        for (EdiUnit child : unit.getChildren()) {
            String value = findElementValue(child, syntax, key);
            if (value != null) {
                return value;
            }
        }
        return null;
    }
}
