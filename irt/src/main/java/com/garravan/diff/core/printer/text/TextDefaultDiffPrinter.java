/*
 * Writes each text segment as one old line and one new line with 1-based character positions.
 * Differing segments are wrapped in groups, and for CHANGED segments the old and new groups refer
 * to each other.
 */
package com.garravan.diff.core.printer.text;

import com.garravan.diff.core.comparator.text.TextSegment;
import com.garravan.diff.core.enumeration.DiffType;
import com.garravan.diff.core.printer.DiffReportWriter;

import java.util.List;

/**
 * Writes compared text as its stretches: each stretch one line numbered with the 1-based position
 * of its first character; each stretch that differs is one difference.
 */
public class TextDefaultDiffPrinter {

    public void print(List<TextSegment> segments, DiffReportWriter writer) {
        int oldPosition = 1;
        int newPosition = 1;
        for (TextSegment segment : segments) {
            boolean differs = segment.getDiffType() != DiffType.NONE;
            // Only CHANGED groups name a partner group, built from the shared diff id with the
            // suffix "-old" or "-new". Other differing types pass null.
            boolean changed = segment.getDiffType() == DiffType.CHANGED;
            String oldGroupId = segment.getDiffId() + "-old";
            String newGroupId = segment.getDiffId() + "-new";
            if (segment.getOldText() != null) {
                if (differs) {
                    writer.beginOldGroup(segment.getDiffType(), oldGroupId, changed ? newGroupId : null);
                }
                writer.oldLine(segment.getOldText(), oldPosition, 0, "");
                if (differs) {
                    writer.endOldGroup();
                }
                // Each side advances by its own text length, and a null side neither writes nor
                // advances. For example, old texts "ab" then "cde" are numbered 1 and 3.
                oldPosition += segment.getOldText().length();
            }
            if (segment.getNewText() != null) {
                if (differs) {
                    writer.beginNewGroup(segment.getDiffType(), newGroupId, changed ? oldGroupId : null);
                }
                writer.newLine(segment.getNewText(), newPosition, 0, "");
                if (differs) {
                    writer.endNewGroup();
                }
                newPosition += segment.getNewText().length();
            }
        }
    }
}
