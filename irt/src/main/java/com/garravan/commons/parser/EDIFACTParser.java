/*
 * Reads interchange and message header fields from an EDIFACT document into an ordered map. The
 * separators come from the document's own UNA header when it has one. Otherwise they come from the
 * UNA string passed to the constructor, and if neither exists the field defaults are used.
 * Segments are split on the terminator. UNB and UNH segments are then split into data elements and
 * components.
 */
package com.garravan.commons.parser;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class EDIFACTParser implements DocumentParser {

    /**
     * Held only from the constructor map. Characters 0, 1 and 5 serve as the component separator,
     * data separator and segment terminator.
     */
    private String una;

    private String componentSeperator = ":";

    private String dataSeperator = "+";

    private String decimalNotification = ".";

    private String releaseIndicator = "?";

    private String futureUse = " ";

    private String segmentTerminator = "'";

    public EDIFACTParser() {
    }

    public EDIFACTParser(Map<String, String> moduleDocuments) {
        if (moduleDocuments != null) {
            this.una = moduleDocuments.get("una");
        }
    }

    @Override
    public Map<String, String> parse(byte[] bytes) {
        Map<String, String> ediResult = new LinkedHashMap<>();
        String edidocument = new String(bytes, StandardCharsets.UTF_8);
        // Line breaks are removed so that a segment split across lines still starts with its tag
        // after splitting.
        edidocument = edidocument.replaceAll("[\n\r]", "");
        String componentSeperator = this.componentSeperator;
        String dataSeperator = this.dataSeperator;
        String segmentTerminator = this.segmentTerminator;
        if (edidocument.startsWith("UNA")) {
            // The six characters after "UNA" hold the service characters. For "UNA:+.? '", index 0
            // gives ':', index 1 gives '+', and index 5 gives the apostrophe terminator.
            String una = edidocument.substring(3, 9);
            componentSeperator = una.substring(0, 1);
            dataSeperator = una.substring(1, 2);
            // These separators apply only to this parse call.
            segmentTerminator = una.substring(5, 6);
        } else if (this.una != null) {
            componentSeperator = this.una.substring(0, 1);
            dataSeperator = this.una.substring(1, 2);
            segmentTerminator = this.una.substring(5, 6);
        }
        String[] segments = edidocument.split(segmentTerminator);
        for (String currentSegment : segments) {
            // For "UNB+UNOA:1+SND:14+RCV:14+200101:1200+REF1", elements 2 and 3 give sender SND
            // and receiver RCV, and element 5 gives REF1. A segment with fewer elements throws
            // ArrayIndexOutOfBoundsException. A later UNB overwrites earlier values.
            if (currentSegment.startsWith("UNB")) {
                String[] dataSegments = currentSegment.split(Pattern.quote(dataSeperator));
                String[] senderData = dataSegments[2].split(Pattern.quote(componentSeperator));
                ediResult.put("EDISender", senderData[0]);
                String[] receiverData = dataSegments[3].split(Pattern.quote(componentSeperator));
                ediResult.put("EDIReceier", receiverData[0]);
                ediResult.put("EDIInterchangeID", dataSegments[5]);
            } else if (currentSegment.startsWith("UNH")) {
                String[] dataSegments = currentSegment.split(Pattern.quote(dataSeperator));
                ediResult.put("EDIMessageReference", dataSegments[1]);
                String[] messageID = dataSegments[2].split(Pattern.quote(componentSeperator));
                ediResult.put("EDIMessageType", messageID[0]);
                ediResult.put("EDIMessageForm", messageID[1]);
                ediResult.put("EDIMessageVersion", messageID[2]);
            }
        }
        return ediResult;
    }
}
