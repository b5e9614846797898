/*
 * Reads one value from the first STX segment of a TRADACOMS document, splitting segments on the
 * apostrophe after line breaks are removed.
 */
package com.garravan.commons.parser;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class TradacomsParser implements DocumentParser {

    @Override
    public Map<String, String> parse(byte[] bytes) {
        Map<String, String> tradacomsResult = new LinkedHashMap<>();
        String tradacomsDocument = new String(bytes, StandardCharsets.UTF_8);
        tradacomsDocument = tradacomsDocument.replaceAll("[\n\r]", "");
        String[] segments = tradacomsDocument.split(Pattern.quote("'"));
        for (String segment : segments) {
            // For "STX=ANAA:1+5000:SND", element 0 is "STX=ANAA:1", and its second colon-separated
            // part, "1", is stored. The loop stops at the first STX.
            if (segment.startsWith("STX")) {
                String[] dataSegments = segment.split(Pattern.quote("+"));
                tradacomsResult.put("TradacomsAna", dataSegments[0].split(":")[1]);
                break;
            }
        }
        return tradacomsResult;
    }
}
