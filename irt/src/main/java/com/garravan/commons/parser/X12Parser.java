/*
 * Extracts header fields from an X12 document into an ordered map. It finds the segment terminator
 * at the fixed ISA position and splits the document on it. It takes the element delimiter from the
 * character after "ISA". Only the first four segments are inspected, and each is mapped by its tag
 * to named keys.
 */
package com.garravan.commons.parser;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class X12Parser implements DocumentParser {

    @Override
    public Map<String, String> parse(byte[] bytes) {
        Map<String, String> x12Result = new LinkedHashMap<>();
        String x12Document = new String(bytes, StandardCharsets.UTF_8);
        String segmentSeparator = null;
        // The ISA segment is fixed width, so index 105 holds the segment terminator. "\r\n" is
        // tested before "\n" so that a CRLF terminator is not split into two. A document shorter
        // than 106 characters fails at the substring call below.
        if (x12Document.startsWith("\r\n", 105)) {
            segmentSeparator = "\r\n";
        } else if (x12Document.startsWith("\n", 105)) {
            segmentSeparator = "\n";
        } else {
            segmentSeparator = x12Document.substring(105, 106);
            // Line breaks are stripped only when the terminator is another character. When the
            // terminator is itself a line break, it must stay in the text to split on.
            x12Document = x12Document.replaceAll("[\n\r]", "");
        }
        String[] segments = x12Document.split(Pattern.quote(segmentSeparator));
        if (segments.length > 0) {
            // For "ISA*00*...", the character at index 3 is '*', which is used as the element
            // separator for all segments.
            String strDelimiter = segments[0].substring(3, 4);
            // Fixed to four segments, expected to be ISA, GS, ST and one transaction header. A
            // document with fewer segments throws ArrayIndexOutOfBoundsException.
            for (int ctr = 0; ctr < 4; ctr++) {
                String[] dataSegments = segments[ctr].split(Pattern.quote(strDelimiter));
                if (dataSegments[0].equalsIgnoreCase("ISA")) {
                    // Element 0 is the tag, so index n matches ISAnn: 06 is the sender, 08 the
                    // receiver, 09 the date, 12 the version and 13 the control number. Trim
                    // removes the fixed-width padding.
                    x12Result.put("X12Sender", dataSegments[6].trim());
                    x12Result.put("X12Receiver", dataSegments[8].trim());
                    x12Result.put("X12Date", dataSegments[9].trim());
                    x12Result.put("X12VersionID", dataSegments[12].trim());
                    x12Result.put("X12InterchangeControlNumber", dataSegments[13].trim());
                } else if (dataSegments[0].equalsIgnoreCase("GS")) {
                    x12Result.put("X12FunctionalID", dataSegments[1].trim());
                    x12Result.put("X12SenderCode", dataSegments[2].trim());
                    x12Result.put("X12ReceiverCode", dataSegments[3].trim());
                    x12Result.put("X12GSDate", dataSegments[4].trim());
                    x12Result.put("X12Time", dataSegments[5].trim());
                    x12Result.put("X12GroupControlNumber", dataSegments[6].trim());
                    x12Result.put("X12Version", dataSegments[8].trim());
                } else if (dataSegments[0].equalsIgnoreCase("ST")) {
                    x12Result.put("X12SetID", dataSegments[1].trim());
                    x12Result.put("X12SetControlNumber", dataSegments[2].trim());
                } else if (dataSegments[0].equalsIgnoreCase("BIG")) {
                    x12Result.put("X12BIGDate", dataSegments[1].trim());
                    x12Result.put("X12InvoiceNumber", dataSegments[2].trim());
                    x12Result.put("X12PurchaseOrderNumber", dataSegments[3].trim());
                } else if (dataSegments[0].equalsIgnoreCase("BEG")) {
                    x12Result.put("X12BEGParam1", dataSegments[1].trim());
                    x12Result.put("X12BEGParam2", dataSegments[2].trim());
                    x12Result.put("X12PurchaseOrderNumber", dataSegments[3].trim());
                    x12Result.put("X12BEGParam4", dataSegments[4].trim());
                    x12Result.put("X12BEGParam5", dataSegments[5].trim());
                } else if (dataSegments[0].equalsIgnoreCase("BSN")) {
                    x12Result.put("X12BEGParam1", dataSegments[1].trim());
                    x12Result.put("X12BEGParam2", dataSegments[2].trim());
                    x12Result.put("X12PurchaseOrderNumber", dataSegments[3].trim());
                    x12Result.put("X12BEGParam4", dataSegments[4].trim());
                }
            }
        }
        return x12Result;
    }
}
