/*
 * Reads each payload into a tree of EdiUnit objects and hands both trees, with the context, to
 * EdiCollectionComparator. createContext builds one EdiSyntax from each payload and the file type,
 * and compare reads each payload with the syntax of its own side, so the context has to come from
 * createContext before compare is called. Reading keeps a stack of open group and message units: a
 * header opens a unit under the current one, and a matching trailer is added as that unit's last
 * child and then closes it.
 */
package com.garravan.diff.core.comparator.edi;

import com.garravan.diff.core.comparator.NodeDiff;
import com.garravan.diff.core.enumeration.FileType;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

/**
 * Compares two EDI interchanges (EDIFACT, X12 or TRADACOMS). Each payload is read into its
 * segments, with the segments of a functional group (UNG/GS/BAT) and of a message (UNH/ST/MHD)
 * gathered under their header up to the trailer (UNE/GE/EOB, UNT/SE/MTR); the two structures are
 * then compared by the collection comparator.
 */
public class EdiInterchangeComparator {

    /**
     * Header and trailer tags of the three syntaxes, matched against the upper-cased tag returned
     * by the segment comparator.
     */
    private static final List<String> GROUP_HEADERS = Arrays.asList("UNG", "GS", "BAT");
    private static final List<String> GROUP_TRAILERS = Arrays.asList("UNE", "GE", "EOB");
    private static final List<String> MESSAGE_HEADERS = Arrays.asList("UNH", "ST", "MHD");
    private static final List<String> MESSAGE_TRAILERS = Arrays.asList("UNT", "SE", "MTR");

    private final EdiCollectionComparator ediCollectionComparator;
    private final EdiSegmentComparator ediSegmentComparator;

    public EdiInterchangeComparator(EdiCollectionComparator ediCollectionComparator, EdiSegmentComparator ediSegmentComparator) {
        this.ediCollectionComparator = ediCollectionComparator;
        this.ediSegmentComparator = ediSegmentComparator;
    }

    /**
     * The old payload is read with the old syntax and the new one with the new syntax, because
     * each side may declare its own separators in a UNA or ISA segment.
     */
    public List<NodeDiff<EdiUnit>> compare(String oldPayload, String newPayload, EdiComparisonContext context) {
        return ediCollectionComparator.compare(
            readUnits(oldPayload, context.getOldSyntax()),
            readUnits(newPayload, context.getNewSyntax()),
            context
        );
    }

    public EdiComparisonContext createContext(String oldPayload, String newPayload, FileType fileType, String groupCorrelationKey, String messageCorrelationKey) {
        return new EdiComparisonContext(
            EdiSyntax.of(oldPayload, fileType),
            EdiSyntax.of(newPayload, fileType),
            groupCorrelationKey,
            messageCorrelationKey
        );
    }

    private List<EdiUnit> readUnits(String payload, EdiSyntax syntax) {
        List<EdiUnit> units = new ArrayList<>();
        Deque<EdiUnit> openUnits = new ArrayDeque<>();
        for (String segment : ediSegmentComparator.splitSegments(payload, syntax)) {
            String tag = ediSegmentComparator.tag(segment, syntax);
            // A segment goes into the innermost open unit, or the top level when nothing is open,
            // so a segment before any header or after the last trailer stays at the top level.
            List<EdiUnit> current = openUnits.isEmpty() ? units : openUnits.peek().getChildren();
            if (GROUP_HEADERS.contains(tag) || MESSAGE_HEADERS.contains(tag)) {
                EdiUnit unit = new EdiUnit(segment, tag, GROUP_HEADERS.contains(tag) ? EdiUnit.Kind.GROUP : EdiUnit.Kind.MESSAGE);
                current.add(unit);
                openUnits.push(unit);
            } else {
                current.add(new EdiUnit(segment, tag, EdiUnit.Kind.SEGMENT));
                // A trailer closes the innermost unit only when that unit is of the matching kind;
                // an SE read while a group is on top, for example, stays a plain child and closes
                // nothing. Units still open at the end of the payload keep whatever they have
                // collected.
                if (MESSAGE_TRAILERS.contains(tag) && !openUnits.isEmpty() && openUnits.peek().getKind() == EdiUnit.Kind.MESSAGE) {
                    openUnits.pop();
                } else if (GROUP_TRAILERS.contains(tag) && !openUnits.isEmpty() && openUnits.peek().getKind() == EdiUnit.Kind.GROUP) {
                    openUnits.pop();
                }
            }
        }
        return units;
    }
}
