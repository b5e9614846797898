package com.garravan.diff.core.printer.hex;

import com.garravan.diff.core.printer.text.TextDefaultDiffPrinter;

/**
 * Writes compared binary payloads as stretches of their hexadecimal dumps, numbered with the
 * 1-based position in the dump (two characters a byte).
 */
public class BinaryDefaultDiffPrinter extends TextDefaultDiffPrinter {
}
