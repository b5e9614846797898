/*
 * Masks payload data so its shape stays visible but its values are hidden. Lowercase letters
 * become x, uppercase and other letters become X, digits become 9, and other non-space characters
 * become #. Strings longer than 20 masked characters are cut to 20 plus "...". Whole XML and JSON
 * documents are parsed, walked and printed again in pretty form. Message properties, dynamic
 * configuration difference texts and diff report lines are masked in place, the lines being
 * located by regexes or quote positions. Every value goes through encodeAndTruncateValue, and each
 * public method logs a failure and rethrows it as ApplicationException.
 */
package com.garravan.irt.common.util.encoding;

import com.garravan.diff.core.dto.DiffLine;
import com.garravan.diff.core.dto.DiffReport;
import com.garravan.diff.core.enumeration.FileType;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.AbstractMessageProperty;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PayloadEncoder {

    private static final Logger log = LoggerFactory.getLogger(PayloadEncoder.class);
    /**
     * Captures each double-quoted text on a line, such as the attribute values of an XML diff
     * line.
     */
    private static final Pattern PATTERN_XML_ATTRIBUTES = Pattern.compile("\"([^\"]+)\"");
    /**
     * Greedy, so one match spans from the first '>' to the last '<' of the line.
     */
    private static final Pattern PATTERN_XML_VALUES = Pattern.compile(">(.+)<");
    /**
     * Builds the regex from the message template with its parentheses escaped. The property name
     * (".+") is not captured and stays readable, while both quoted values are captured. Example:
     * "Property p has different values: 'abc' (expected) and 'D1' (actual)." yields 'xxx' and
     * 'X9'.
     */
    private static final Pattern PATTERN_DYNAMIC_CONFIGURATION_DIFFERENCE = Pattern.compile(String.format("Property %s has different values: '%s' (expected) and '%s' (actual)."
        .replace("(", "\\(").replace(")", "\\)"), ".+", "(.*)", "(.*)"));

    /**
     * The output is re-serialized in pretty format, so whitespace and line layout can differ from
     * the input.
     */
    public static byte[] encodeXml(byte[] payload) {
        try {
            Document document = parseXmlDocument(payload);
            Element rootElement = document.getRootElement();

            encodeXmlElement(rootElement);

            String encodedXml = writeXmlDocumentToString(document);
            return encodedXml.getBytes(StandardCharsets.UTF_8);
        } catch (Exception ex) {
            log.error("Cannot encode xml: ", ex);
            throw new ApplicationException("Cannot encode xml: ");
        }

    }

    public static byte[] encodeJson(byte[] payload) {
        try {
            String stringifiedPayload = new String(payload, StandardCharsets.UTF_8);

            // remove the BOM and all other chars from the range FEFF-FFFF
            stringifiedPayload = stringifiedPayload.replaceAll("[\uFEFF-\uFFFF]", "");

            // A payload that starts with "[" is parsed as a whole array, whatever its items are.
            boolean isArray = stringifiedPayload.trim().startsWith("[");

            // Any payload that does not start with "[" must parse as a JSON object; otherwise the
            // parse throws.
            Object json = isArray ? new JSONArray(stringifiedPayload) : new JSONObject(stringifiedPayload);

            encodeJsonObject(json);

            // Printed with an indent of 2 spaces.
            String encodedJson = isArray ? ((JSONArray) json).toString(2) : ((JSONObject) json).toString(2);

            return encodedJson.getBytes(StandardCharsets.UTF_8);
        } catch (Exception ex) {
            log.error("Cannot encode json: ", ex);
            throw new ApplicationException("Cannot encode json");
        }
    }

    /**
     * Replaces each property's value in place. A null or empty list is a no-op.
     */
    public static void encodeMessageProperties(List<? extends AbstractMessageProperty> messageProperties) {
        try {
            if (CollectionUtils.isEmpty(messageProperties)) {
                return;
            }

            for (AbstractMessageProperty messageProperty : messageProperties) {
                messageProperty.setValue(encodeAndTruncateStringValue(messageProperty.getValue()));
            }
        } catch (Exception ex) {
            log.error("Cannot encode dynamic properties: ", ex);
            throw new ApplicationException("Cannot encode dynamic properties");
        }
    }

    /**
     * Replaces the entries in place, so the list must support set. Texts that do not match the
     * pattern are kept as they are.
     */
    public static void encodeDynamicConfigurationDifferences(List<String> differences) {
        try {
            if (CollectionUtils.isEmpty(differences)) {
                return;
            }

            for (int i = 0; i < differences.size(); i++) {
                differences.set(i, encodeValuesUsingRegexp(differences.get(i), PATTERN_DYNAMIC_CONFIGURATION_DIFFERENCE));
            }
        } catch (Exception ex) {
            log.error("Cannot encode dynamic configuration differences: ", ex);
            throw new ApplicationException("Cannot encode dynamic configuration differences");
        }
    }

    /**
     * Masks the full old and new line lists, then the grouped differences, which hold further
     * DiffLine objects.
     */
    public static void encodeDiffReport(DiffReport diffReport) {
        try {
            for (DiffLine oldDiffLine : diffReport.getOldVersion()) {
                encodeDiffLine(oldDiffLine);
            }

            for (DiffLine newDiffLine : diffReport.getNewVersion()) {
                encodeDiffLine(newDiffLine);
            }

            encodeOldAndNewDifferences(diffReport);
        } catch (Exception ex) {
            log.error("Cannot encode diff report: ", ex);
            throw new ApplicationException("Cannot encode diff report");
        }
    }

    public static void encodeOldAndNewDifferences(DiffReport diffReport) {
        try {
            for (List<DiffLine> oldVersionDifferences : diffReport.getOldVersionDifferences()) {
                for (DiffLine oldVersionDifference : oldVersionDifferences) {
                    encodeDiffLine(oldVersionDifference);
                }
            }

            for (List<DiffLine> newVersionDifferences : diffReport.getNewVersionDifferences()) {
                for (DiffLine newVersionDifference : newVersionDifferences) {
                    encodeDiffLine(newVersionDifference);
                }
            }
        } catch (Exception ex) {
            log.error("Cannot encode old and new differences: ", ex);
            throw new ApplicationException("Cannot encode old and new differences");
        }
    }

    /**
     * Lines of any other file type are left untouched.
     */
    private static void encodeDiffLine(DiffLine diffLine) {
        if (FileType.XML.equals(diffLine.getFileType())) {
            encodeXmlDiffLine(diffLine);
        } else if (FileType.JSON.equals(diffLine.getFileType())) {
            encodeJsonDiffLine(diffLine);
        }
    }

    private static void encodeXmlDiffLine(DiffLine diffLine) {
        if (diffLine.getSourceLine().contains("xml version") && diffLine.getNumber() == 0 ||
            diffLine.getSourceLine().contains("xmlns:") && (diffLine.getNumber() == 0 || diffLine.getNumber() == 1)) {
            return;
        }

        // Attribute values are masked first, then the text between the first '>' and the last '<'.
        // Example: <a id="B1">text</a> becomes <a id="X9">xxxx</a>.
        String result = encodeValuesUsingRegexp(diffLine.getSourceLine(), PATTERN_XML_ATTRIBUTES);

        StringBuffer valueStringBuffer = new StringBuffer();
        Matcher matcherValue = PATTERN_XML_VALUES.matcher(result);
        if (matcherValue.find()) {
            String value = matcherValue.group(1);
            String encodedValue = encodeAndTruncateStringValue(value);
            matcherValue.appendReplacement(valueStringBuffer, matcherValue.group(0).replaceFirst(Pattern.quote(value), encodedValue));
        }
        matcherValue.appendTail(valueStringBuffer);
        result = valueStringBuffer.toString();

        diffLine.setSourceLine(result);
    }

    /**
     * Picks the span to mask from the count and position of quotes. For "name": "Bob", four quotes
     * mask Bob to Xxx. For "age": 42, two quotes and a colon mask " 42" up to the comma into "
     * 99". For "item", two quotes and no colon mask the text between them. With no quotes, a bare
     * number, true or false is masked, and booleans come back unchanged. Any other line is left as
     * it is.
     */
    private static void encodeJsonDiffLine(DiffLine diffLine) {
        String source = diffLine.getSourceLine();

        int stringLength = StringUtils.length(source);
        int quotesCount = StringUtils.countMatches(source, "\"");
        int indexOfFirstQuote = StringUtils.ordinalIndexOf(source, "\"", 1);
        int indexOfSecondQuote = StringUtils.ordinalIndexOf(source, "\"", 2);
        int indexOfLastButOneQuote = StringUtils.ordinalIndexOf(source, "\"", quotesCount - 1);
        int indexOfLastQuote = StringUtils.ordinalIndexOf(source, "\"", quotesCount);
        // StringUtils treats a negative start as zero. Without a second quote, the colon and comma
        // searches therefore start at the line's beginning.
        int indexOfColon = StringUtils.indexOf(source, ":", indexOfSecondQuote);
        int indexOfComma = StringUtils.indexOf(source, ",", indexOfSecondQuote);

        int encodeFromIndex = -1;
        int encodeToIndex = -1;

        if (quotesCount > 2) {
            // ... "key" : "{value}" ...

            encodeFromIndex = indexOfLastButOneQuote + 1;
            encodeToIndex = indexOfLastQuote;
        } else if (quotesCount == 2 && indexOfColon > -1 && StringUtils.indexOf(source, "{", indexOfSecondQuote) == -1 && StringUtils.indexOf(source, "[", indexOfSecondQuote) == -1) {
            // ... "key" : {value} ...

            encodeFromIndex = indexOfColon + 1;
            encodeToIndex = indexOfComma > -1 ? indexOfComma : stringLength;
        } else if (quotesCount == 2 && indexOfColon == -1) {
            // ... "{value}" ...

            encodeFromIndex = indexOfFirstQuote + 1;
            encodeToIndex = indexOfLastQuote;
        } else if (quotesCount == 0) {
            int indexOfLastComma = StringUtils.lastIndexOf(source, ",");
            String possibleJavaPrimitive = source;
            if (indexOfLastComma > -1) {
                possibleJavaPrimitive = StringUtils.substring(source, 0, indexOfLastComma);
            }
            possibleJavaPrimitive = possibleJavaPrimitive.trim();

            if (isNumber(possibleJavaPrimitive)
                || StringUtils.equalsIgnoreCase(possibleJavaPrimitive, "true")
                || StringUtils.equalsIgnoreCase(possibleJavaPrimitive, "false")) {
                // true, false or {value}

                encodeFromIndex = 0;
                // With no quotes, indexOfComma is the first comma of the line, so the masked span
                // ends there.
                encodeToIndex = indexOfLastComma > -1 ? indexOfComma : stringLength;
            }
        }

        // No case matched, or the line has one quote or a value that opens an object or array; the
        // line stays unchanged.
        if (encodeFromIndex >= 0 && encodeToIndex >= 0) {
            String partToEncode = StringUtils.substring(source, encodeFromIndex, encodeToIndex);
            String result = StringUtils.substring(source, 0, encodeFromIndex) + encodeAndTruncateStringValue(partToEncode) + StringUtils.substring(source, encodeToIndex, stringLength);
            diffLine.setSourceLine(result);
        }
    }

    private static String encodeValuesUsingRegexp(String source, Pattern pattern) {
        Matcher matcher = pattern.matcher(source);
        StringBuffer stringBuffer = new StringBuffer();
        // Each captured group is masked at its own place within the full match, last group first so
        // the earlier places stay valid, and the rest of the match is kept as is.
        while (matcher.find()) {
            String replacement = matcher.group(0);
            for (int i = matcher.groupCount(); i >= 1; i--) {
                String value = matcher.group(i);
                String encodedValue = encodeAndTruncateStringValue(value);
                replacement = replacement.substring(0, matcher.start(i) - matcher.start()) + encodedValue + replacement.substring(matcher.end(i) - matcher.start());
            }
            matcher.appendReplacement(stringBuffer, replacement);
        }
        matcher.appendTail(stringBuffer);
        return stringBuffer.toString();
    }

    private static Document parseXmlDocument(byte[] payload) throws JDOMException, IOException {
        SAXBuilder builder = new SAXBuilder();
        // don't resolve external entities or DTDs of the parsed payload
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return builder.build(new ByteArrayInputStream(payload));
    }

    /**
     * Attributes are masked on every element, but text only on elements without child elements.
     * Text mixed in beside children is kept.
     */
    private static void encodeXmlElement(Element element) {
        List<Attribute> attributes = element.getAttributes();
        for (Attribute attribute : attributes) {
            attribute.setValue(encodeAndTruncateStringValue(attribute.getValue()));
        }

        List<Element> children = element.getChildren();

        if (CollectionUtils.isEmpty(children)) {
            element.setText(encodeAndTruncateStringValue(element.getText()));
        }

        for (Element child : children) {
            encodeXmlElement(child);
        }
    }

    private static String writeXmlDocumentToString(Document document) {
        XMLOutputter xmlOutputter = new XMLOutputter(Format.getPrettyFormat());
        return xmlOutputter.outputString(document);
    }

    /**
     * Mutates the JSON tree in place and recurses into nested arrays and objects. JSON null
     * entries are skipped and remain null.
     */
    private static void encodeJsonObject(Object object) {
        if (object instanceof JSONArray) {
            JSONArray jsonArray = (JSONArray) object;

            for (int i = 0; i < jsonArray.length(); i++) {
                Object jsonArrayItem = jsonArray.get(i);

                if (jsonArray.isNull(i)) continue;

                if (jsonArrayItem instanceof JSONArray || jsonArrayItem instanceof JSONObject) {
                    encodeJsonObject(jsonArrayItem);
                } else {
                    jsonArray.put(i, encodeAndTruncateValue(jsonArrayItem));
                }
            }
        } else if (object instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) object;

            for (String key : jsonObject.keySet()) {

                if (jsonObject.isNull(key)) continue;

                Object jsonObjectItem = jsonObject.get(key);

                if (jsonObjectItem instanceof JSONArray || jsonObjectItem instanceof JSONObject) {
                    encodeJsonObject(jsonObjectItem);
                } else if (jsonObjectItem != null) {
                    jsonObject.put(key, encodeAndTruncateValue(jsonObjectItem));
                }
            }
        }
    }

    /**
     * The cast holds because a String input always takes the string branch below, which returns a
     * String.
     */
    private static String encodeAndTruncateStringValue(String value) {
        return (String) encodeAndTruncateValue(value);
    }

    /**
     * Booleans and the strings "true", "false" and "null" are returned unchanged. Numeric strings
     * get their digits masked with no "..." suffix. Other strings are masked and truncated, e.g.
     * "Hello, World!" becomes "Xxxxx# Xxxxx#". Number classes not listed here, such as BigDecimal,
     * take the string branch and come back as a masked String.
     */
    private static Object encodeAndTruncateValue(Object object) {
        if (object == null) {
            return null;
        }
        if (object instanceof Boolean) {
            return object;
        } else if (!(object instanceof Double || object instanceof Integer || object instanceof Long || object instanceof Short)) {
            String stringValue = String.valueOf(object);
            String stringValueTrimmed = stringValue.trim();

            if ("true".equalsIgnoreCase(stringValueTrimmed) || "false".equalsIgnoreCase(stringValueTrimmed) || "null".equalsIgnoreCase(stringValueTrimmed)) {
                return stringValue;
            }

            if (isNumber(stringValueTrimmed)) {
                return encodeNumber(object);
            } else {
                String encodedValue = encodeValue(stringValue);

                if (encodedValue.length() > 20) {
                    encodedValue = encodedValue.substring(0, 20) + "...";
                }
                return encodedValue;
            }
        } else {
            // Numbers stay numbers after masking. Whole numbers go to the next wider type, since
            // their nines can leave the type's range: 1234567890 masks to 9999999999.
            String encodedValue = encodeNumber(object);

            if (object instanceof Double) {
                return Double.valueOf(encodedValue);
            } else if (object instanceof Integer) {
                return Long.valueOf(encodedValue);
            } else if (object instanceof Long) {
                return new BigInteger(encodedValue);
            } else {
                // Only Short reaches this branch, and it is widened to Integer.
                return Integer.valueOf(encodedValue);
            }
        }
    }

    /**
     * Replaces every digit and keeps signs, dots and exponent letters, e.g. -12.5 becomes -99.9.
     * Past 20 characters the text is cut to 20, and a trailing '.' left by the cut is dropped.
     */
    private static String encodeNumber(Object object) {
        String encodedValue = String.valueOf(object).replaceAll("(\\d)", "9");

        if (encodedValue.length() > 20) {
            encodedValue = encodedValue.substring(0, 20);

            if (encodedValue.endsWith(".")) {
                encodedValue = encodedValue.substring(0, 19);
            }
        }
        return encodedValue;
    }

    /**
     * The order matters. Letters are mapped before digits, and the last step spares x, X and 9 as
     * well as whitespace, so spaces and line breaks survive. Letters outside Ll, Lu and Lo, such
     * as titlecase ones, become '#'.
     */
    private static String encodeValue(String value) {
        String encodedValue = value
            .replaceAll("([\\p{Ll}])", "x")
            .replaceAll("([\\p{Lu}\\p{Lo}])", "X")
            .replaceAll("(\\d)", "9")
            .replaceAll("([^\\p{Ll}\\p{Lu}\\p{Lo}0-9\\s])", "#");
        return encodedValue;
    }

    /**
     * Whatever BigDecimal accepts counts as a number, including "+5" and "1E5". Leading or
     * trailing spaces are rejected, so callers trim first.
     */
    private static boolean isNumber(String numberString) {
        try {
            new BigDecimal(numberString);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
