package com.garravan.diff.core.comparator;

import com.github.difflib.DiffUtils;
import com.github.difflib.patch.AbstractDelta;
import com.github.difflib.patch.Patch;

import java.util.ArrayList;
import java.util.List;

/**
 * Matches the items of two sequences. Items with equal exact keys (equal content) are matched
 * first, keeping the order (longest common subsequence); within each stretch left unmatched,
 * items with equal loose keys (e.g. the same element name) are matched the same way, to be
 * compared in detail. The rest stay unmatched: deleted from the old or created in the new
 * sequence.
 */
public final class SequenceAligner {

    private SequenceAligner() {
    }

    public static List<Match> align(List<String> oldExactKeys, List<String> newExactKeys, List<String> oldLooseKeys, List<String> newLooseKeys) {
        List<Match> matches = new ArrayList<>();
        Patch<String> patch = DiffUtils.diff(oldExactKeys, newExactKeys);
        int oldPosition = 0;
        int newPosition = 0;
        for (AbstractDelta<String> delta : patch.getDeltas()) {
            int deltaOldPosition = delta.getSource().getPosition();
            int deltaNewPosition = delta.getTarget().getPosition();
            while (oldPosition < deltaOldPosition && newPosition < deltaNewPosition) {
                matches.add(new Match(oldPosition++, newPosition++, true));
            }
            int oldEnd = deltaOldPosition + delta.getSource().size();
            int newEnd = deltaNewPosition + delta.getTarget().size();
            alignLoosely(oldLooseKeys, newLooseKeys, deltaOldPosition, oldEnd, deltaNewPosition, newEnd, matches);
            oldPosition = oldEnd;
            newPosition = newEnd;
        }
        while (oldPosition < oldExactKeys.size() && newPosition < newExactKeys.size()) {
            matches.add(new Match(oldPosition++, newPosition++, true));
        }
        return matches;
    }

    private static void alignLoosely(List<String> oldLooseKeys, List<String> newLooseKeys,
                                     int oldStart, int oldEnd, int newStart, int newEnd, List<Match> matches) {
        if (oldStart == oldEnd || newStart == newEnd) {
            for (int i = oldStart; i < oldEnd; i++) {
                matches.add(new Match(i, -1, false));
            }
            for (int i = newStart; i < newEnd; i++) {
                matches.add(new Match(-1, i, false));
            }
            return;
        }
        Patch<String> patch = DiffUtils.diff(oldLooseKeys.subList(oldStart, oldEnd), newLooseKeys.subList(newStart, newEnd));
        int oldPosition = oldStart;
        int newPosition = newStart;
        for (AbstractDelta<String> delta : patch.getDeltas()) {
            int deltaOldPosition = oldStart + delta.getSource().getPosition();
            int deltaNewPosition = newStart + delta.getTarget().getPosition();
            while (oldPosition < deltaOldPosition && newPosition < deltaNewPosition) {
                matches.add(new Match(oldPosition++, newPosition++, false));
            }
            for (int i = 0; i < delta.getSource().size(); i++) {
                matches.add(new Match(oldPosition++, -1, false));
            }
            for (int i = 0; i < delta.getTarget().size(); i++) {
                matches.add(new Match(-1, newPosition++, false));
            }
        }
        while (oldPosition < oldEnd && newPosition < newEnd) {
            matches.add(new Match(oldPosition++, newPosition++, false));
        }
    }

    /**
     * A pair of positions; -1 on the side without an item. identical tells that the items' exact
     * keys are equal.
     */
    public static final class Match {
        private final int oldIndex;
        private final int newIndex;
        private final boolean identical;

        public Match(int oldIndex, int newIndex, boolean identical) {
            this.oldIndex = oldIndex;
            this.newIndex = newIndex;
            this.identical = identical;
        }

        public int getOldIndex() {
            return oldIndex;
        }

        public int getNewIndex() {
            return newIndex;
        }

        public boolean isIdentical() {
            return identical;
        }
    }
}
