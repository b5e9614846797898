// Stand-in for SAP's GUID library (com.sap.guid), which can't be had here: only the members
// that the irt code calls, written from those calls.
package com.sap.guid;

import java.util.Arrays;

/**
 * A GUID held as 16 bytes. Its string form, from both {@link #toString()} and
 * {@link #toHexString()}, is 32 lower-case hex digits; two GUIDs with the same bytes are equal.
 */
public final class GUID implements IGUID {

    private final byte[] bytes;

    private GUID(byte[] bytes) {
        this.bytes = bytes;
    }

    /**
     * Reads 32 hex digits, in either case; the UUID form with four dashes (8-4-4-4-12) is taken
     * too.
     */
    public static GUID parseGUID(String text) throws GUIDFormatException {
        if (text == null) {
            throw new GUIDFormatException("GUID is null");
        }
        String hex = text.trim();
        if (hex.length() == 36 && hex.charAt(8) == '-' && hex.charAt(13) == '-'
                && hex.charAt(18) == '-' && hex.charAt(23) == '-') {
            hex = hex.replace("-", "");
        }
        if (hex.length() != 32) {
            throw new GUIDFormatException("Not a GUID (32 hex digits expected): '" + text + "'");
        }
        byte[] bytes = new byte[16];
        for (int i = 0; i < 16; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new GUIDFormatException("Not a GUID (32 hex digits expected): '" + text + "'");
            }
            bytes[i] = (byte) (high << 4 | low);
        }
        return new GUID(bytes);
    }

    @Override
    public String toHexString() {
        StringBuilder hex = new StringBuilder(32);
        for (byte b : bytes) {
            hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return hex.toString();
    }

    @Override
    public String toString() {
        return toHexString();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof GUID && Arrays.equals(bytes, ((GUID) other).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
