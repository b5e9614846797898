/*
 * Produces a flat list of TextSegment runs from two texts using DiffUtils at two levels. compare
 * decides how the texts are cut, compareUnits diffs the unit lists, and each changed stretch that
 * is short enough is diffed again by compareInDetail in pieces of unitLength characters.
 * addSegment merges consecutive unchanged runs and gives each changed run a diff id from the
 * context. Subclasses reuse cut and compareUnits, as the binary comparator does with two-character
 * units over hex dumps.
 */
package com.garravan.diff.core.comparator.text;

import com.garravan.diff.core.comparator.ComparisonContext;
import com.garravan.diff.core.enumeration.DiffType;
import com.github.difflib.DiffUtils;
import com.github.difflib.patch.AbstractDelta;
import com.github.difflib.patch.Patch;

import java.util.ArrayList;
import java.util.List;

/**
 * Compares two texts. The texts are cut into units (lines, and pieces of a given length, see
 * ComparisonParameters.arrayOfCountsCharsInComparingBlock) which are matched in order; where
 * units differ, the differing units are compared character by character, so that only the
 * characters that differ are reported.
 */
public class TextDefaultComparator {

    /**
     * Longer stretches of differing units are reported as one change without comparing their
     * characters.
     */
    private static final int MAX_CHARS_TO_COMPARE_IN_DETAIL = 20000;

    /**
     * Cutting at line ends is on when no counts are given or any count is 0; the largest positive
     * count is the piece length and negative counts are ignored. For example {0, 40, 80} cuts at
     * line ends and then into 80-character pieces, while {40} cuts the whole text into
     * 40-character pieces regardless of lines.
     */
    public List<TextSegment> compare(String oldText, String newText, int[] countsCharsInComparingBlock, ComparisonContext context) {
        boolean cutAtLineEnds = countsCharsInComparingBlock == null || countsCharsInComparingBlock.length == 0;
        int pieceLength = 0;
        if (countsCharsInComparingBlock != null) {
            for (int count : countsCharsInComparingBlock) {
                if (count == 0) {
                    cutAtLineEnds = true;
                } else if (count > pieceLength) {
                    pieceLength = count;
                }
            }
        }
        return compareUnits(
            cut(oldText, cutAtLineEnds, pieceLength),
            cut(newText, cutAtLineEnds, pieceLength),
            1,
            context
        );
    }

    /**
     * Cuts the text after each line break (kept with its line) and/or into pieces of pieceLength
     * characters when pieceLength is above 0.
     */
    protected List<String> cut(String text, boolean cutAtLineEnds, int pieceLength) {
        List<String> lines = new ArrayList<>();
        // Each line keeps its '\n', so joining the units gives back the text exactly; a last line
        // without '\n' becomes a unit of its own.
        if (cutAtLineEnds) {
            int start = 0;
            for (int i = 0; i < text.length(); i++) {
                if (text.charAt(i) == '\n') {
                    lines.add(text.substring(start, i + 1));
                    start = i + 1;
                }
            }
            if (start < text.length()) {
                lines.add(text.substring(start));
            }
        } else if (!text.isEmpty()) {
            // An empty text gives no units, so all of the other text falls into a single insertion
            // or deletion.
            lines.add(text);
        }
        if (pieceLength <= 0) {
            return lines;
        }
        List<String> pieces = new ArrayList<>();
        for (String line : lines) {
            // Pieces are cut within each line, so no piece spans a line break: with length 4,
            // "abcdef\n" gives "abcd" and "ef\n".
            for (int start = 0; start < line.length(); start += pieceLength) {
                pieces.add(line.substring(start, Math.min(line.length(), start + pieceLength)));
            }
        }
        return pieces;
    }

    /**
     * Matches the units; differing stretches are compared again in pieces of unitLength characters
     * (1 for text, 2 for hexadecimal bytes).
     */
    protected List<TextSegment> compareUnits(List<String> oldUnits, List<String> newUnits, int unitLength, ComparisonContext context) {
        List<TextSegment> segments = new ArrayList<>();
        // Deltas come in order of position; oldPosition marks how many old units have been
        // emitted, and the unchanged units before each delta are taken from the old side.
        Patch<String> patch = DiffUtils.diff(oldUnits, newUnits);
        int oldPosition = 0;
        for (AbstractDelta<String> delta : patch.getDeltas()) {
            addSegment(segments, DiffType.NONE, join(oldUnits, oldPosition, delta.getSource().getPosition()), null, context);
            String oldStretch = String.join("", delta.getSource().getLines());
            String newStretch = String.join("", delta.getTarget().getLines());
            // A stretch without new units is a deletion and one without old units an insertion; a
            // stretch with both is compared in detail unless either side exceeds the limit, in
            // which case it becomes one CHANGED run.
            if (newStretch.isEmpty()) {
                addSegment(segments, DiffType.DELETED, oldStretch, null, context);
            } else if (oldStretch.isEmpty()) {
                addSegment(segments, DiffType.CREATED, null, newStretch, context);
            } else if (oldStretch.length() <= MAX_CHARS_TO_COMPARE_IN_DETAIL && newStretch.length() <= MAX_CHARS_TO_COMPARE_IN_DETAIL) {
                compareInDetail(segments, oldStretch, newStretch, unitLength, context);
            } else {
                addSegment(segments, DiffType.CHANGED, oldStretch, newStretch, context);
            }
            // Moves past the delta's old units; the new side needs no position because unchanged
            // runs come from the old units.
            oldPosition = delta.getSource().getPosition() + delta.getSource().size();
        }
        // Emits the unchanged tail after the last delta, or the whole text when there are no
        // deltas.
        addSegment(segments, DiffType.NONE, join(oldUnits, oldPosition, oldUnits.size()), null, context);
        return segments;
    }

    private void compareInDetail(List<TextSegment> segments, String oldStretch, String newStretch, int unitLength, ComparisonContext context) {
        // With unitLength 2 the stretch "0a1b" becomes "0a" and "1b", so in a hex dump each change
        // covers whole bytes.
        List<String> oldPieces = cutIntoPieces(oldStretch, unitLength);
        List<String> newPieces = cutIntoPieces(newStretch, unitLength);
        Patch<String> patch = DiffUtils.diff(oldPieces, newPieces);
        int oldPosition = 0;
        for (AbstractDelta<String> delta : patch.getDeltas()) {
            addSegment(segments, DiffType.NONE, join(oldPieces, oldPosition, delta.getSource().getPosition()), null, context);
            String oldPart = String.join("", delta.getSource().getLines());
            String newPart = String.join("", delta.getTarget().getLines());
            if (newPart.isEmpty()) {
                addSegment(segments, DiffType.DELETED, oldPart, null, context);
            } else if (oldPart.isEmpty()) {
                addSegment(segments, DiffType.CREATED, null, newPart, context);
            } else {
                // Pieces replaced by other pieces in one delta form a single CHANGED run holding
                // both texts.
                addSegment(segments, DiffType.CHANGED, oldPart, newPart, context);
            }
            oldPosition = delta.getSource().getPosition() + delta.getSource().size();
        }
        addSegment(segments, DiffType.NONE, join(oldPieces, oldPosition, oldPieces.size()), null, context);
    }

    private List<String> cutIntoPieces(String text, int unitLength) {
        List<String> pieces = new ArrayList<>();
        for (int start = 0; start < text.length(); start += unitLength) {
            pieces.add(text.substring(start, Math.min(text.length(), start + unitLength)));
        }
        return pieces;
    }

    private String join(List<String> units, int from, int to) {
        return String.join("", units.subList(from, to));
    }

    private void addSegment(List<TextSegment> segments, DiffType diffType, String oldText, String newText, ComparisonContext context) {
        if (diffType == DiffType.NONE) {
            // Empty unchanged runs, which occur when a delta starts at the current position, are
            // dropped.
            if (oldText.isEmpty()) {
                return;
            }
            TextSegment last = segments.isEmpty() ? null : segments.get(segments.size() - 1);
            // Adjacent unchanged runs, such as the tail of one detail comparison and the head of
            // the next stretch, are merged, so the list never holds two NONE runs in a row;
            // unchanged runs carry diff id 0.
            if (last != null && last.getDiffType() == DiffType.NONE) {
                segments.set(segments.size() - 1, new TextSegment(DiffType.NONE, last.getOldText() + oldText, last.getNewText() + oldText, 0));
            } else {
                segments.add(new TextSegment(DiffType.NONE, oldText, oldText, 0));
            }
            return;
        }
        // Each changed, created or deleted run takes the next id from the context.
        segments.add(new TextSegment(diffType, oldText, newText, context.nextDiffId()));
    }
}
