/*
 * Works out a payload's format by trying parsers in a fixed order, decides whether a detected type
 * may be compared under a given strategy type, and pulls message, partner and order-number values
 * out of payloads by type. Type detection and compatibility checks are separate steps: a caller
 * usually identifies the actual type first and then checks it against the strategy type through
 * the static COMPATIBLE_TYPES table, which is filled once when the class loads. Both value
 * extractors share one private dispatcher that turns any failure into the literal "DEFAULT", while
 * the order-number lookup falls back to a caller-supplied default instead.
 */
package com.garravan.commons;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.commons.parser.DocumentParser;
import com.garravan.commons.parser.EDIFACTParser;
import com.garravan.commons.parser.TradacomsParser;
import com.garravan.commons.parser.X12Parser;
import com.garravan.diff.core.enumeration.FileType;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocumentHelper {

    private static final Logger log = LoggerFactory.getLogger(DocumentHelper.class);

    /**
     * Keyed by comparison strategy type; each value is the set of actual file types that strategy
     * accepts. TEXT and BINARY accept all seven listed types, while XML, EDIFACT, X12, TRADACOMS
     * and JSON each accept only themselves.
     */
    private static Map<FileType, Set<FileType>> COMPATIBLE_TYPES = new HashMap<>();

    static {
        COMPATIBLE_TYPES.put(FileType.TEXT, new HashSet<>(Arrays.asList(FileType.BINARY, FileType.JSON, FileType.TEXT, FileType.XML, FileType.EDIFACT, FileType.X12, FileType.TRADACOMS)));
        COMPATIBLE_TYPES.put(FileType.XML, new HashSet<>(Arrays.asList(FileType.XML)));
        COMPATIBLE_TYPES.put(FileType.EDIFACT, new HashSet<>(Arrays.asList(FileType.EDIFACT)));
        COMPATIBLE_TYPES.put(FileType.X12, new HashSet<>(Arrays.asList(FileType.X12)));
        COMPATIBLE_TYPES.put(FileType.TRADACOMS, new HashSet<>(Arrays.asList(FileType.TRADACOMS)));
        COMPATIBLE_TYPES.put(FileType.BINARY, new HashSet<>(Arrays.asList(FileType.BINARY, FileType.JSON, FileType.TEXT, FileType.EDIFACT, FileType.X12, FileType.TRADACOMS, FileType.XML)));
        COMPATIBLE_TYPES.put(FileType.JSON, new HashSet<>(Arrays.asList(FileType.JSON)));
    }

    /**
     * A null or empty array yields TEXT without any parsing; otherwise the bytes are decoded as
     * UTF-8 and the string overload is called with UTF-8 as the encoding.
     */
    public static FileType identifyFileType(byte[] payload) {
        if (ArrayUtils.isEmpty(payload)) {
            return FileType.TEXT;
        }
        return identifyFileType(new String(payload, StandardCharsets.UTF_8), StandardCharsets.UTF_8);
    }

    /**
     * Checks run in a fixed order (XML, JSON, EDIFACT, X12, TRADACOMS) and the first match wins,
     * so a payload that is well-formed XML is never tried as JSON or EDI; anything that matches
     * none of them, or an empty string, is TEXT.
     */
    public static FileType identifyFileType(String payload, Charset encoding) {
        if (StringUtils.isEmpty(payload)) {
            return FileType.TEXT;
        }
        try {
            // Trimming strips leading and trailing whitespace and control characters, so a leading
            // blank line does not stop the parsers from recognising the content.
            payload = StringUtils.trimToEmpty(payload);
        } catch (Exception ex) {
            throw new IllegalArgumentException("File type identification failed: couldn't trim payload before checking type. " + ex.getMessage(), ex);
        }

        // The trimmed text is re-encoded with the caller's charset; the XML and EDI checks use
        // these bytes, while the JSON check reads the string itself.
        byte[] payloadAsBytes = payload.getBytes(encoding);

        if (XMLUtils.isValidXmlDocument(payloadAsBytes)) {
            return FileType.XML;
        } else {
            log.trace("XML parsing failed while file type identification.");
        }

        try {
            ObjectMapper objectMapper = new ObjectMapper();
            JsonNode jsonTree = objectMapper.readTree(payload);
            // Only objects and arrays count as JSON: a bare scalar such as 42 or "abc" parses
            // without error but falls through to the EDI checks and, failing those, to TEXT.
            if (jsonTree != null && !jsonTree.isNull() && (jsonTree.isObject() || jsonTree.isArray())) {
                return FileType.JSON;
            }
        } catch (Exception ex) {
            log.trace("JSON parsing failed while file type identification.");
        }

        DocumentParser parser;

        // Each EDI parser counts as a match only when it returns a non-empty map; a parser
        // exception is logged at trace level and the next format is tried.
        try {
            parser = new EDIFACTParser();
            Map<String, String> parsedResult = parser.parse(payloadAsBytes);
            if (!parsedResult.isEmpty()) {
                return FileType.EDIFACT;
            }
        } catch (Exception ex) {
            log.trace("EDIFACT parsing failed while file type identification.");
        }

        try {
            parser = new X12Parser();
            Map<String, String> parsedResult = parser.parse(payloadAsBytes);
            if (!parsedResult.isEmpty()) {
                return FileType.X12;
            }
        } catch (Exception ex) {
            log.trace("X12 parsing failed while file type identification.");
        }

        try {
            parser = new TradacomsParser();
            Map<String, String> parsedResult = parser.parse(payloadAsBytes);
            if (!parsedResult.isEmpty()) {
                return FileType.TRADACOMS;
            }
        } catch (Exception ex) {
            log.trace("TRADACOMS parsing failed while file type identification.");
        }

        return FileType.TEXT;
    }

    /**
     * Example: an XML payload under a TEXT strategy gives true, a TEXT payload under an XML
     * strategy gives false. A strategy type with no key in the table makes get return null, so
     * contains throws a NullPointerException.
     */
    public static boolean areCompatibleForComparing(FileType actualFileType, FileType comparisonStrategyType) {
        return COMPATIBLE_TYPES.get(comparisonStrategyType).contains(actualFileType);
    }

    /**
     * The "MESSAGE" label makes AUTO extraction build a message identifier from EDI header fields.
     */
    public static String extractMessageValueFromPayload(FileType messageType, String expression, byte[] payload) {
        return extractValueFromPayload("MESSAGE", messageType, expression, payload);
    }

    /**
     * The "PARTNER" label makes AUTO extraction read the sender field of an EDI payload.
     */
    public static String extractPartnerValueFromPayload(FileType messageType, String expression, byte[] payload) {
        return extractValueFromPayload("PARTNER", messageType, expression, payload);
    }

    /**
     * The expression "AUTO" means derive the value from the payload; any other expression is
     * returned as given, except that for XML a recognised XPath is evaluated against the payload.
     * Every exception, including the deliberate ones for empty results and the
     * NullPointerException from switching on a null type, ends in the catch block, which returns
     * "DEFAULT".
     */
    private static String extractValueFromPayload(String fieldName, FileType messageType, String expression, byte[] payload) {
        try {
            switch (messageType) {
                case XML:
                    // For XML the field name plays no part; only the expression decides. A blank
                    // or non-XPath expression is returned as is, unless it is AUTO, which maps
                    // straight to "DEFAULT" without reading the payload.
                    if (StringUtils.isNotBlank(expression) && XMLUtils.isXPathString(expression)) {
                        String extractedValue = XMLUtils.extractValues(expression, payload);
                        if (StringUtils.isEmpty(extractedValue)) {
                            // Thrown only to reach the catch block below, which logs it and
                            // returns "DEFAULT".
                            throw new IllegalArgumentException(
                                "Error occurred while trying to parse " + fieldName + " field from inbound XML message. Result is empty. DEFAULT value will be used");
                        }
                        return extractedValue;
                    } else {
                        if ("AUTO".equals(expression)) {
                            return "DEFAULT";
                        } else {
                            return expression;
                        }
                    }
                case EDIFACT:
                    if ("AUTO".equals(expression)) {
                        // For MESSAGE all three of EDIMessageType, EDIMessageForm and
                        // EDIMessageVersion must be present; they are joined with no separator, so
                        // "ORDERS", "D" and "96A" give "ORDERSD96A". For PARTNER only EDISender is
                        // read.
                        EDIFACTParser edifactParser = new EDIFACTParser(null);
                        Map<String, String> parsingResult = edifactParser.parse(payload);

                        String extractedValue = null;
                        if ("MESSAGE".equals(fieldName)) {
                            if (parsingResult.get("EDIMessageType") != null
                                && parsingResult.get("EDIMessageForm") != null
                                && parsingResult.get("EDIMessageVersion") != null) {
                                extractedValue = parsingResult.get("EDIMessageType") +
                                    parsingResult.get("EDIMessageForm") +
                                    parsingResult.get("EDIMessageVersion");
                            }
                        } else {
                            extractedValue = parsingResult.get("EDISender");
                        }

                        if (StringUtils.isEmpty(extractedValue)) {
                            throw new IllegalArgumentException(
                                "Error occurred while trying to parse " + fieldName
                                    + " field from inbound EDI message. Result is empty. DEFAULT value will be used");
                        }
                        return extractedValue;
                    } else {
                        return expression;
                    }
                case X12:
                    if ("AUTO".equals(expression)) {
                        X12Parser x12Parser = new X12Parser();
                        Map<String, String> parsingResult = x12Parser.parse(payload);

                        String extractedValue = null;
                        if ("MESSAGE".equals(fieldName)) {
                            // Parsing the version as an integer drops leading zeros: set ID "850"
                            // with version "004010" gives "850_4010". A non-numeric version is
                            // kept as raw text, while a missing one makes parseInt throw, leaves
                            // versionString null, and so leads to "DEFAULT".
                            Integer version = null;
                            try {
                                version = Integer.parseInt(parsingResult.get("X12Version"));
                            } catch (NumberFormatException ex) {
                                log.debug("X12Version property of message is not a number. String value will be used.");
                            }
                            String versionString = version != null
                                ? version.toString()
                                : parsingResult.get("X12Version");
                            if (parsingResult.get("X12SetID") != null && versionString != null) {
                                extractedValue = parsingResult.get("X12SetID") + "_" + versionString;
                            }
                        } else {
                            extractedValue = parsingResult.get("X12Sender");
                        }

                        if (StringUtils.isEmpty(extractedValue)) {
                            throw new IllegalArgumentException(
                                "Error occurred while trying to parse " + fieldName
                                    + " field from inbound X12 message. Result is empty. DEFAULT value will be used");
                        }
                        return extractedValue;
                    } else {
                        return expression;
                    }
                // JSON, TEXT, BINARY, TRADACOMS and other types never read the payload; AUTO
                // becomes "DEFAULT" and any other expression is returned unchanged.
                default:
                    if ("AUTO".equals(expression)) {
                        return "DEFAULT";
                    }
                    return expression;
            }
        } catch (Exception ex) {
            // All failures in any branch end here and give "DEFAULT", so callers never see an
            // exception from this method.
            log.error("Error occurred while parsing 'message' and 'partner' elements of message: " + ex.getMessage(), ex);
            return "DEFAULT";
        }
    }

    /**
     * The payload is consulted only when it is a non-empty XML message and at least one expression
     * is supplied; otherwise, or on any exception, the default is returned. Expressions are split
     * on ";" into a HashSet, so "a;b;a" becomes {a, b}, and the set's iteration order, not the
     * input order, decides which expression is tried first.
     */
    public static String fetchOrderNumberFromPayload(
        byte[] decompressedMessage,
        FileType messageType,
        String compressedOrderExpressions,
        String defaultOrderNumberValue,
        boolean useAlphaNumericOrderNumber
    ) {
        String result = defaultOrderNumberValue;
        try {
            Set<String> orderExpressions = new HashSet<>();
            if (StringUtils.isNotBlank(compressedOrderExpressions)) {
                orderExpressions.addAll(Arrays.asList(compressedOrderExpressions.split(";")));
            }
            if (ArrayUtils.isNotEmpty(decompressedMessage) && CollectionUtils.isNotEmpty(orderExpressions) && FileType.XML.equals(messageType)) {
                String orderNumFromPayload = null;
                if (useAlphaNumericOrderNumber) {
                    orderNumFromPayload = Utils.getAlphaNumericValueFromXmlByXPath(decompressedMessage, orderExpressions);
                } else {
                    orderNumFromPayload = Utils.getDigitalValueFromXmlByXPath(decompressedMessage, orderExpressions);
                }
                if (orderNumFromPayload != null) {
                    // Values longer than 50 characters are cut to their first 50.
                    if (orderNumFromPayload.length() > 50) {
                        orderNumFromPayload = orderNumFromPayload.substring(0, 50);
                    }
                    result = orderNumFromPayload;
                }
            }
        } catch (Exception ex) {
            log.error(
                String.format(
                    "Couldn't fetch order number from the payload. Default value: '%s' will be returned. Cause: %s",
                    defaultOrderNumberValue,
                    ex.getMessage()
                ),
                ex
            );
        }
        return result;
    }

    /**
     * Only XML and JSON get their own extensions; every other type maps to "txt", and a null type
     * makes the switch throw a NullPointerException.
     */
    public static String getExtensionByFileType(FileType fileType) {
        switch (fileType) {
            case XML:
                return "xml";
            case JSON:
                return "json";
            default:
                return "txt";
        }
    }
}
