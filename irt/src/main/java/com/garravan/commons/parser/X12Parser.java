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
        // The fixed-length ISA segment is 106 characters, so index 105 holds the segment
        // terminator; a shorter document throws.
        if (x12Document.startsWith("\r\n", 105)) {
            segmentSeparator = "\r\n";
        } else if (x12Document.startsWith("\n", 105)) {
            segmentSeparator = "\n";
        } else {
            segmentSeparator = x12Document.substring(105, 106);
            // Line breaks are removed only when the terminator is a different character, so they
            // are not left inside segment values.
            x12Document = x12Document.replaceAll("[\n\r]", "");
        }
        String[] segments = x12Document.split(Pattern.quote(segmentSeparator));
        if (segments.length > 0) {
            // The fourth character of ISA is its element separator, used for all segments.
            String strDelimiter = segments[0].substring(3, 4);
            // Only the first four segments are examined; a document with fewer throws
            // ArrayIndexOutOfBoundsException.
            for (int ctr = 0; ctr < 4; ctr++) {
                String[] tmp = segments[ctr].split(Pattern.quote(strDelimiter));
                if (tmp[0].equalsIgnoreCase("ISA")) {
                    x12Result.put("X12Sender", tmp[6].trim());
                    x12Result.put("X12Receiver", tmp[8].trim());
                    x12Result.put("X12Date", tmp[9].trim());
                    x12Result.put("X12VersionID", tmp[12].trim());
                    x12Result.put("X12InterchangeControlNumber", tmp[13].trim());
                } else if (tmp[0].equalsIgnoreCase("GS")) {
                    x12Result.put("X12FunctionalID", tmp[1].trim());
                    x12Result.put("X12SenderCode", tmp[2].trim());
                    x12Result.put("X12ReceiverCode", tmp[3].trim());
                    x12Result.put("X12GSDate", tmp[4].trim());
                    x12Result.put("X12Time", tmp[5].trim());
                    x12Result.put("X12GroupControlNumber", tmp[6].trim());
                    x12Result.put("X12Version", tmp[8].trim());
                } else if (tmp[0].equalsIgnoreCase("ST")) {
                    x12Result.put("X12SetID", tmp[1].trim());
                    x12Result.put("X12SetControlNumber", tmp[2].trim());
                } else if (tmp[0].equalsIgnoreCase("BIG")) {
                    x12Result.put("X12BIGDate", tmp[1].trim());
                    x12Result.put("X12InvoiceNumber", tmp[2].trim());
                    x12Result.put("X12PurchaseOrderNumber", tmp[3].trim());
                } else if (tmp[0].equalsIgnoreCase("BEG")) {
                    x12Result.put("X12BEGParam1", tmp[1].trim());
                    x12Result.put("X12BEGParam2", tmp[2].trim());
                    // BEG and BSN write the same keys as each other, and BIG and BEG share
                    // X12PurchaseOrderNumber, so a later segment overwrites an earlier one's
                    // values.
                    x12Result.put("X12PurchaseOrderNumber", tmp[3].trim());
                    x12Result.put("X12BEGParam4", tmp[4].trim());
                    x12Result.put("X12BEGParam5", tmp[5].trim());
                } else if (tmp[0].equalsIgnoreCase("BSN")) {
                    x12Result.put("X12BEGParam1", tmp[1].trim());
                    x12Result.put("X12BEGParam2", tmp[2].trim());
                    x12Result.put("X12PurchaseOrderNumber", tmp[3].trim());
                    x12Result.put("X12BEGParam4", tmp[4].trim());
                }
            }
        }
        return x12Result;
    }
}
