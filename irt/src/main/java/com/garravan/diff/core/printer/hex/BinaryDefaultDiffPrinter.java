package com.garravan.diff.core.printer.hex;

import com.garravan.diff.core.comparator.text.TextSegment;
import com.garravan.diff.core.printer.DiffReportWriter;
import com.garravan.diff.core.printer.text.TextDefaultDiffPrinter;

import java.util.List;

/**
 * Writes compared binary payloads as stretches of their hexadecimal dumps, numbered with the
 * 1-based position in the dump (two characters a byte).
 */
public class BinaryDefaultDiffPrinter {

    private final TextDefaultDiffPrinter textDefaultDiffPrinter = new TextDefaultDiffPrinter();

    public void print(List<TextSegment> segments, DiffReportWriter writer) {
        textDefaultDiffPrinter.print(segments, writer);
    }
}
