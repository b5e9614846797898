/*
 * Strips a leading UTF-8 byte order mark from a raw CSV byte payload so that subclasses can decode
 * the rest as UTF-8 text. The check hex-encodes the first three bytes and compares them with
 * BOM_PREFIX.
 */
package com.garravan.irt.changetracking.tagging;

import java.util.Arrays;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.ArrayUtils;

public class AbstractCsvPayloadParser {

    // UTF-8 byte order mark in hex form
    protected static final char[] BOM_PREFIX = {'e', 'f', 'b', 'b', 'b', 'f'};

    protected byte[] checkAndRemoveBOMIfNeeds(byte[] csvPayload) {
        if (checkIfCsvPayloadHasBOM(csvPayload)) {
            csvPayload = ArrayUtils.subarray(csvPayload, 3, csvPayload.length);
        }
        return csvPayload;
    }

    private boolean checkIfCsvPayloadHasBOM(byte[] csvPayload) {
        // A payload shorter than three bytes encodes to fewer than six hex characters, so it never
        // matches and is returned unchanged.
        char[] firstThreeBytes = Hex.encodeHex(ArrayUtils.subarray(csvPayload, 0, 3));
        return Arrays.equals(firstThreeBytes, BOM_PREFIX);
    }

}
