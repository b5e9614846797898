/*
 * Builds an MD5 hex digest from concatenated strings through fluent calls: init, an optional
 * useEncoding, any number of append calls, then build, which hashes everything appended so far.
 */
package com.garravan.commons;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.lang3.StringUtils;

public class HashBuilder {

    private static final String ALG = "MD5";

    public static HashBuilder init() {
        return new HashBuilder();
    }

    private StringBuilder result = new StringBuilder("");

    private Charset encoding;

    public HashBuilder useEncoding(Charset encoding) {
        this.encoding = encoding;
        return this;
    }

    /**
     * Null and blank items are skipped and nothing separates items, so appending "ab" then "c"
     * hashes the same as "a" then "bc".
     */
    public HashBuilder append(String item) {
        if (StringUtils.isNotBlank(item)) {
            result.append(item);
        }
        return this;
    }

    public String build() {
        String token = result.toString();

        try {

            // Without an explicit charset the platform default is used, so the same input can hash
            // differently on different machines.
            byte[] tokenBytes = encoding != null ? token.getBytes(encoding) : token.getBytes();

            MessageDigest md = MessageDigest.getInstance(ALG);
            md.update(tokenBytes, 0, tokenBytes.length);
            // The %032x format zero-pads to 32 hex digits, because BigInteger drops leading zero
            // bytes of the digest.
            return String.format("%032x", new BigInteger(1, md.digest()));
        } catch (NoSuchAlgorithmException ex) {
            throw new RuntimeException(ex.getMessage(), ex);
        }
    }
}
