/*
 * Parses a raw XI multipart message into one or more XiMessageData entries, each holding a
 * metadata envelope, a body and header values read from that envelope. The constructor decodes the
 * bytes with a single-byte charset, finds the boundary and splits the message into parts. Parts
 * after the metadata part are indexed by content-id, and any part whose XML links to another part
 * becomes a metadata/body pair. When no part links another, the metadata part itself is the
 * envelope, and its body is found by payload type or else by position. The first entry's body then
 * sets the reported encoding.
 */
package com.garravan.commons.xi;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.garravan.commons.Utils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ArrayUtils;

public class XiMessage {

    /**
     * IBM437 maps each byte to exactly one char and back, so string lengths and indices equal byte
     * offsets; findMainPayloadBytes relies on this to cut the original byte array with indices
     * found in the decoded string.
     */
    private static final String DEFAULT_ENCODING = "IBM437";

    /**
     * Captures the boundary token from a lowercase content-type header with no space around the
     * colon, and the value must be followed by a semicolon; the pattern has no case flag, so other
     * spellings of the header are not matched.
     */
    private static final Pattern BOUNDARY_REGEX = Pattern.compile(
        "content-type:multipart/(?>related|mixed|form-data);\\s*boundary=([A-Za-z0-9-_]+);"
    );

    /**
     * Captures a part's content-id, with or without surrounding angle brackets, in any letter
     * case.
     */
    private static final Pattern PAYLOAD_ID_REGEX = Pattern.compile(
        "\\bcontent-id\\b\\s*:\\s*<?([^<>\\s]*)>?",
        Pattern.CASE_INSENSITIVE
    );

    /**
     * Finds a cid reference inside a part's XML; a match marks the containing part as the metadata
     * for the referenced part.
     */
    private static final Pattern PAYLOAD_ID_LINK_REGEX = Pattern.compile(
        "<SAP:Payload xlink:href=(?:'|\")cid:([^\"']*)(?:'|\")",
        Pattern.CASE_INSENSITIVE
    );

    /**
     * Pairs each payload reference with the nearest following Type element; without DOTALL the
     * reference, Type and closing tag must sit on one line to match.
     */
    private static final Pattern PAYLOAD_LINK_AND_TYPE_REGEX = Pattern.compile(
        "<sap:Payload [^>]*?xlink:href=(?:'|\")cid:([^\"']*)(?:'|\")" +
            ".*?<sap:Type>(\\w+)</sap:Type>.*?</sap:Payload>",
        Pattern.CASE_INSENSITIVE
    );

    private final byte[] originalPayload;
    private final String encoding;
    /**
     * Set once during parsing and reused by findMainPayloadBytes to locate part edges in the raw
     * bytes.
     */
    private String boundary;
    /**
     * Filled only by parseXiMessage; the getter hands out this same mutable list.
     */
    private List<XiMessageData> xiMessageDataList = new ArrayList<>();

    public XiMessage(byte[] xiMessagePayload) {
        this.originalPayload = xiMessagePayload;
        // Parsing must run first, because the encoding is detected from the first entry's body and
        // getFirstXiMessageData throws while the list is empty.
        parseXiMessage();
        this.encoding = Utils.determineEncoding(this.getFirstXiMessageData().getBody());
    }

    public XiMessageData getFirstXiMessageData() {
        if (CollectionUtils.isEmpty(xiMessageDataList)) {
            throw new RuntimeException("xiMessageDataList is empty");
        }
        return xiMessageDataList.get(0);
    }

    private void parseXiMessage() {
        try {
            String stringifiedXiPayload = new String(this.originalPayload, DEFAULT_ENCODING);
            Matcher boundaryMatcher = BOUNDARY_REGEX.matcher(stringifiedXiPayload);
            if (boundaryMatcher.find()) {
                boundary = boundaryMatcher.group(1);
            } else {
                throw new IllegalStateException("Boundary is not found");
            }

            // After the split, index 0 holds the text before the first boundary, index 1 the
            // metadata part, and the last index whatever follows the closing boundary.
            String[] xiPayloadParts = stringifiedXiPayload.split("--" + boundary);

            String xiPayloadMetadataPart = xiPayloadParts[1];

            // The blank-line style found in the metadata part is applied to every part: CRLF pairs
            // if present there, otherwise bare LF pairs.
            String lineBreakDelimiter = defineLineBreakDelimiter(xiPayloadMetadataPart);

            Map<String, String> payloadIdToContent = new HashMap<>();
            Map<String, String> metadataPayloadIdToBodyPayloadId = new HashMap<>();

            handleXiPayloadParts(xiPayloadParts, lineBreakDelimiter, payloadIdToContent, metadataPayloadIdToBodyPayloadId);

            // Linked parts take priority, and each linking part yields its own entry; they come in
            // HashMap iteration order, not part order.
            if (MapUtils.isNotEmpty(metadataPayloadIdToBodyPayloadId)) {
                for (Map.Entry<String, String> entry : metadataPayloadIdToBodyPayloadId.entrySet()) {
                    String metadataPayloadId = entry.getKey();
                    String bodyPayloadId = entry.getValue();

                    String metadataXml = payloadIdToContent.get(metadataPayloadId);
                    String bodyXml = payloadIdToContent.get(bodyPayloadId);

                    XiMessageData xiMessageData = new XiMessageData();
                    xiMessageData.setMetadata(metadataXml.getBytes(DEFAULT_ENCODING));
                    xiMessageData.setBody(bodyXml.getBytes(DEFAULT_ENCODING));
                    initMetadataParameters(xiMessageData, metadataXml);
                    this.xiMessageDataList.add(xiMessageData);
                }
            } else {
                XiMessageData xiMessageData = new XiMessageData();

                // The part's headers end at the first blank line; everything after it, trimmed, is
                // taken as the envelope.
                String metadataXmlAsString = xiPayloadMetadataPart.substring(xiPayloadMetadataPart.indexOf(lineBreakDelimiter)).trim();
                xiMessageData.setMetadata(metadataXmlAsString.getBytes(DEFAULT_ENCODING));
                xiMessageData.setBody(findMainPayloadBytes(metadataXmlAsString, lineBreakDelimiter, payloadIdToContent));
                initMetadataParameters(xiMessageData, metadataXmlAsString);
                this.xiMessageDataList.add(xiMessageData);
            }
        } catch (Exception ex) {
            // Any failure during parsing, such as an absent map key or a missing part, is rethrown
            // as IllegalArgumentException with the cause kept.
            throw new IllegalArgumentException("Couldn't parse XI message. " + ex.getMessage(), ex);
        }
    }

    /**
     * Returns the four-char CRLF blank line when the text contains one, else the two-char LF form;
     * this choice also sets how many chars are trimmed at part ends.
     */
    private String defineLineBreakDelimiter(String xiPayloadBodyPart) {
        String lineBreakDelimiter = "\r\n\r\n";

        if (!xiPayloadBodyPart.contains(lineBreakDelimiter)) {
            lineBreakDelimiter = "\n\n";
        }
        return lineBreakDelimiter;
    }

    private void handleXiPayloadParts(
        String[] xiPayloadParts,
        String lineBreakDelimiter,
        Map<String, String> payloadIdToXml,
        Map<String, String> metadataPayloadIdToBodyPayloadId
    ) {
        // Starts after the metadata part and stops before the last element, which is the text
        // after the closing boundary marker.
        for (int i = 2; i < xiPayloadParts.length - 1; i++) {
            String xiPayloadPart = xiPayloadParts[i];
            Matcher payloadIdMatcher = PAYLOAD_ID_REGEX.matcher(xiPayloadPart);
            if (payloadIdMatcher.find()) {

                String payloadId = payloadIdMatcher.group(1);
                // Content runs from just after the first blank line to the part's end minus half
                // the delimiter, which drops the line break before the next boundary: with CRLF, 4
                // / 2 = 2 chars, one \r\n.
                String xml = xiPayloadPart.substring(
                    xiPayloadPart.indexOf(lineBreakDelimiter) + lineBreakDelimiter.length(),
                    xiPayloadPart.length() - lineBreakDelimiter.length() / 2
                );
                // A repeated content-id overwrites the earlier content.
                payloadIdToXml.put(payloadId, xml);
                Matcher payloadIdLinkMatcher = PAYLOAD_ID_LINK_REGEX.matcher(xml);
                if (payloadIdLinkMatcher.find()) {
                    metadataPayloadIdToBodyPayloadId.put(payloadId, payloadIdLinkMatcher.group(1));
                }
            }
        }
    }

    private void initMetadataParameters(XiMessageData xiMessageData, String metadataXmlAsString) throws JsonProcessingException {
        XmlMapper xmlMapper = new XmlMapper();
        // Reading into a Map drops the root element name, so top-level keys are the envelope's
        // children; Header, Main, Sender and Interface must be present or a NullPointerException
        // reaches parseXiMessage.
        Map<String, Map<String, Map<String, Object>>> parsedSoapEnvelope = xmlMapper.readValue(metadataXmlAsString, Map.class);
        Map<String, Map<String, Object>> headerElement = parsedSoapEnvelope.get("Header");
        Map<String, Object> mainElement = headerElement.get("Main");

        xiMessageData.setMessageId((String) mainElement.get("MessageId"));
        if (headerElement.get("ReliableMessaging") != null) {
            // Set only when a ReliableMessaging element exists; String.valueOf turns a missing
            // QualityOfService child into the text null.
            xiMessageData.setQualityOfService(String.valueOf(headerElement.get("ReliableMessaging").get("QualityOfService")));
        }

        Map<String, Object> senderInfoMap = (Map<String, Object>) mainElement.get("Sender");
        Map<String, Object> interfaceInfoMap = (Map<String, Object>) mainElement.get("Interface");
        Map<String, Object> receiverInfoMap = (Map<String, Object>) mainElement.get("Receiver");

        List<Map<String, String>> dcList = new ArrayList<>();

        if (headerElement.get("DynamicConfiguration") != null) {
            // One Record element comes back as a single map and repeated Records as a list, so
            // both shapes are normalized into dcList.
            Object dcListAsObject = headerElement.get("DynamicConfiguration").get("Record");
            if (dcListAsObject instanceof List) {
                dcList.addAll((List<Map<String, String>>) dcListAsObject);
            } else {
                dcList.add((Map<String, String>) dcListAsObject);
            }
        }

        Map<String, String> senderPartyMap = (Map<String, String>) senderInfoMap.get("Party");
        // XmlMapper puts the text of an element that has attributes under the empty key, so the
        // party name is read from there; an absent Party becomes an empty string.
        xiMessageData.setSenderParty(senderPartyMap != null ? senderPartyMap.getOrDefault("", "") : "");
        xiMessageData.setSenderComponent((String) senderInfoMap.get("Service"));
        // Interface carries a namespace attribute, so its name text likewise sits under the empty
        // key.
        xiMessageData.setInterfaceName((String) interfaceInfoMap.get(""));
        xiMessageData.setInterfaceNamespace((String) interfaceInfoMap.get("namespace"));

        // Receiver is optional; without it both receiver fields become empty strings, not null.
        if (receiverInfoMap != null) {
            Map<String, String> receiverPartyMap = (Map<String, String>) receiverInfoMap.get("Party");
            xiMessageData.setReceiverParty(receiverPartyMap != null ? receiverPartyMap.getOrDefault("", "") : "");
            xiMessageData.setReceiverComponent((String) receiverInfoMap.get("Service"));
        } else {
            xiMessageData.setReceiverParty("");
            xiMessageData.setReceiverComponent("");
        }

        // Each Record's name and namespace attributes plus its text become one dynamic property,
        // in document order.
        for (Map<String, String> parsedDynamicProperty : dcList) {
            xiMessageData.getDynamicProperties().add(new XiMessageData.DynamicProperty(
                parsedDynamicProperty.get("name"),
                parsedDynamicProperty.get("namespace"),
                parsedDynamicProperty.get("")
            ));
        }
    }

    /**
     * Supplies the body for a metadata part that links to no other part.
     */
    private byte[] findMainPayloadBytes(
        String metadataXmlAsString,
        String lineBreakDelimeter,
        Map<String, String> payloadIdToXml
    ) throws UnsupportedEncodingException {
        Matcher mainPayloadIdLinkMatcher = PAYLOAD_LINK_AND_TYPE_REGEX.matcher(metadataXmlAsString);

        // The first reference typed Application wins, and its content comes from the map built by
        // handleXiPayloadParts.
        while (mainPayloadIdLinkMatcher.find()) {
            String payloadId = mainPayloadIdLinkMatcher.group(1);
            String payloadType = mainPayloadIdLinkMatcher.group(2);
            if (payloadType.equals("Application")) {
                return payloadIdToXml.get(payloadId).getBytes(DEFAULT_ENCODING);
            }
        }

        // Fallback: take the raw bytes of the part between the second and third boundary markers,
        // cut with the same blank-line and half-delimiter rules as handleXiPayloadParts, so the
        // body is not re-encoded.
        String stringifiedXiPayload = new String(originalPayload, DEFAULT_ENCODING);

        String boundaryWithDashes = "--" + boundary;
        int metadataBoundaryIndex = stringifiedXiPayload.indexOf(boundaryWithDashes);
        // Each search starts one past the previous marker, so it finds the next occurrence.
        int payloadBeginningBoundaryIndex = stringifiedXiPayload.indexOf(boundaryWithDashes, metadataBoundaryIndex + 1);
        int payloadEndingBoundaryIndex = stringifiedXiPayload.indexOf(boundaryWithDashes, payloadBeginningBoundaryIndex + 1);
        int indexOfLineBreaksBeforePayload = stringifiedXiPayload.indexOf(lineBreakDelimeter, payloadBeginningBoundaryIndex);

        return ArrayUtils.subarray(
            originalPayload,
            indexOfLineBreaksBeforePayload + lineBreakDelimeter.length(),
            payloadEndingBoundaryIndex - lineBreakDelimeter.length() / 2
        );
    }

    public byte[] getOriginalPayload() {
        return originalPayload;
    }

    public String getEncoding() {
        return encoding;
    }

    public String getBoundary() {
        return boundary;
    }

    public List<XiMessageData> getXiMessageDataList() {
        return xiMessageDataList;
    }
}
