package com.garravan.irt.service;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extracts the main payload and its content type from a multipart SAP PI message by text search,
 * with no XML parsing.
 */
public class ParsePIMessage {

    private static final Logger log = LoggerFactory.getLogger(ParsePIMessage.class);

    /**
     * Every index comes from the previous search; if a marker is missing, indexOf returns -1 and
     * the substring calls throw or cut the wrong text.
     */
    public static String getPayload(String msg) {
        int index = StringUtils.indexOfIgnoreCase(msg, "</sap:Payload></sap:Manifest></SOAP:Body></SOAP:Envelope>");
        //start search from this index backward for <sap:Name>
        index = msg.lastIndexOf("<sap:Name>", index);
        //start with this index and search backward for "cid:"

        int startIndex = msg.lastIndexOf("cid:", index);
        //extracting partId after "cid:", skipping the last 2 characters before the current index
        String payloadId = msg.substring(startIndex + 4, index - 2);
        //This is the partId that we need to fetch payload and content-type
        //now start search index from current index up to end of the file
        index = msg.indexOf(payloadId, index);
        //Find "\n\r\n" that is followed by payload
        startIndex = msg.indexOf("\n\r\n", index);
        //Payload end is the start of the next part boundary "--SAP_"
        index = msg.indexOf("--SAP_", startIndex);
        // The payload runs from the blank line after the part's headers to the next part boundary
        // that starts with --SAP_; trim removes the surrounding line breaks.
        return msg.substring(startIndex, index).trim();
    }

    /**
     * Like getPayload, this searches for cid: back from the last &lt;sap:Name&gt; before the
     * closing envelope tag, so the cid: of the payload reference is used.
     */
    public static String getContentType(String msg) {
        int index = StringUtils.indexOfIgnoreCase(msg, "</sap:Payload></sap:Manifest></SOAP:Body></SOAP:Envelope>");
        //start search from this index backward for <sap:Name>
        index = msg.lastIndexOf("<sap:Name>", index);
        int startIndex = msg.lastIndexOf("cid:", index);
        //extracting partId after "cid:", skipping the last 2 characters before the current index
        String payloadId = msg.substring(startIndex + 4, index - 2);
        //This is the partId that we need to fetch payload and content-type
        //now start search index from current index up to end of the file
        index = msg.indexOf(payloadId, index);
        //Find "Content-Type:"
        String contentTypeFieldName = "Content-Type:";
        // If Content-Type: is absent, indexOf returns -1 and the start becomes -1 plus 13, which
        // is 12, so the wrong text is read.
        startIndex = msg.indexOf("Content-Type:", index) + contentTypeFieldName.length();
        index = msg.indexOf("\n", startIndex);
        return msg.substring(startIndex, index).trim();
    }
}
