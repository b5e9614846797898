package com.garravan.diff.core.comparator.hex;

import com.garravan.diff.core.comparator.ComparisonContext;
import com.garravan.diff.core.comparator.text.TextDefaultComparator;
import com.garravan.diff.core.comparator.text.TextSegment;

import java.util.List;

import org.apache.commons.codec.binary.Hex;

/**
 * Compares two binary payloads as their hexadecimal dumps, two characters a byte: lines of
 * bytes are matched first (16 bytes a line, or the largest count given), then the bytes of the
 * lines that differ.
 */
public class BinaryDefaultComparator {

    private static final int DEFAULT_BYTES_IN_LINE = 16;

    private final HexDumpComparator hexDumpComparator = new HexDumpComparator();

    public List<TextSegment> compare(byte[] oldPayload, byte[] newPayload, int[] countsBytesInComparingBlock, ComparisonContext context) {
        int bytesInLine = 0;
        if (countsBytesInComparingBlock != null) {
            for (int count : countsBytesInComparingBlock) {
                bytesInLine = Math.max(bytesInLine, count);
            }
        }
        if (bytesInLine <= 0) {
            bytesInLine = DEFAULT_BYTES_IN_LINE;
        }
        String oldHex = Hex.encodeHexString(oldPayload, false);
        String newHex = Hex.encodeHexString(newPayload, false);
        return hexDumpComparator.compareDumps(oldHex, newHex, bytesInLine * 2, context);
    }

    /** Matches the dumps as texts cut into lines of the given length, two characters a unit. */
    private static class HexDumpComparator extends TextDefaultComparator {
        List<TextSegment> compareDumps(String oldHex, String newHex, int charsInLine, ComparisonContext context) {
            return compareUnits(cut(oldHex, false, charsInLine), cut(newHex, false, charsInLine), 2, context);
        }
    }
}
