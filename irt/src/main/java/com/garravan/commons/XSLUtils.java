/*
 * Rewrites an XML payload through a Saxon XSLT transform, using either a stylesheet passed in as
 * text or one built from a map of old text to new text. The built stylesheet is an identity copy
 * plus one text-node template per map entry, and it goes through the same transform step as a
 * supplied one. The payload is parsed by a namespace-aware SAX reader that does not load external
 * entities or external DTDs. Each call creates its own factory, reader and streams, so calls share
 * no state.
 */
package com.garravan.commons;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.TransformerFactoryImpl;

import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class XSLUtils {

    private static final Logger log = LoggerFactory.getLogger(XSLUtils.class);
    private static final Pattern FORM_FEED = Pattern.compile("\f");

    /**
     * The stylesheet is built first and then transformed. With an empty map only the identity
     * template remains, so the result is the payload serialized again, indented and in UTF-8.
     */
    public static byte[] updatePayloadWithMultipleValues(
            byte[] payload,
            Map<String, String> oldValueToNewValue
    ) throws Exception {

        log.debug("#updatePayloadWithMultipleValues: oldValueToNewValue={}", oldValueToNewValue);
        String dynamicReplaceValuesXsl = createDynamicReplaceValuesXsl(oldValueToNewValue);
        return updatePayloadWithNewValueUsingExpression(payload, dynamicReplaceValuesXsl);
    }

    /**
     * Compiles the stylesheet text, parses the payload bytes through the restricted reader and
     * returns the serialized result. A failure while setting up the reader is rethrown inside a
     * TransformerException, so callers handle a single failure type.
     */
    public static byte[] updatePayloadWithNewValueUsingExpression(
            byte[] payload,
            String xslFile
    ) throws IOException, TransformerException {

        log.debug("#updatePayloadWithNewValueUsingExpression: xslFile={}", xslFile);
        TransformerFactory factory = new TransformerFactoryImpl();
        Transformer transformer = factory.newTransformer(new StreamSource(new StringReader(xslFile)));

        XMLReader xmlReader;
        try {
            xmlReader = createXmlReader();
        } catch (ParserConfigurationException | SAXException e) {
            throw new TransformerException(e);
        }

        try (ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(payload);
             ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
            SAXSource source = new SAXSource(xmlReader, new InputSource(byteArrayInputStream));
            StreamResult result = new StreamResult(byteArrayOutputStream);
            transformer.transform(source, result);
            return byteArrayOutputStream.toByteArray();
        }
    }

    private static String createDynamicReplaceValuesXsl(Map<String, String> oldValueToNewValue) {
        StringBuilder xslBuilder = new StringBuilder();

        // The identity template copies every attribute and node as it is. The per-entry templates
        // added below win only on text nodes they match, because their predicate gives them a
        // higher default priority.
        xslBuilder.append("<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">")
                .append("<xsl:output method=\"xml\" encoding=\"UTF-8\" indent=\"yes\"/>")
                .append("<xsl:template match=\"@*|node()\">")
                .append("<xsl:copy>")
                .append("<xsl:apply-templates select=\"@*|node()\"/>")
                .append("</xsl:copy>")
                .append("</xsl:template>");

        for (Map.Entry<String, String> entry : oldValueToNewValue.entrySet()) {
            // Apostrophes are doubled because the value is placed inside single-quoted XPath
            // literals. XML escaping then makes it fit an attribute value, and tabs and line
            // breaks become character references, since attribute-value normalization would
            // otherwise turn them into spaces.
            String oldValue = StringEscapeUtils.escapeXml11(entry.getKey().replace("'", "''"))
                    .replace("\t", "&#9;").replace("\n", "&#10;").replace("\r", "&#13;");
            // Each form feed in the new value is replaced by the two characters backslash and f,
            // before the same quoting and escaping used for the old value.
            String valueWithEscapedFormFeeds = FORM_FEED.matcher(entry.getValue()).replaceAll("\\\\f").replace("'", "''");
            String newValue =  StringEscapeUtils.escapeXml11(valueWithEscapedFormFeeds)
                    .replace("\t", "&#9;").replace("\n", "&#10;").replace("\r", "&#13;");

            // Only the first occurrence in a matching text node is replaced. With old value b and
            // new value X, the text abcabc becomes aXcabc through substring-before, the new value
            // and substring-after.
            xslBuilder
                    .append(String.format("<xsl:template match=\"text()[contains(., '%s')]\">", oldValue))
                    .append("<xsl:value-of select=\"concat(")
                    .append("substring-before(., '").append(oldValue).append("'), ")
                    .append("'").append(newValue).append("', ")
                    .append("substring-after(., '").append(oldValue).append("'))\"/>")
                    .append("</xsl:template>");
        }

        xslBuilder.append("</xsl:stylesheet>");
        return xslBuilder.toString();
    }

    /**
     * Namespace awareness keeps prefixed names intact for the transform. The three disabled
     * features stop external general entities, parameter entities and external DTDs from being
     * loaded while the payload is parsed.
     */
    private static XMLReader createXmlReader() throws ParserConfigurationException, SAXException {
        SAXParserFactory parserFactory = SAXParserFactory.newInstance();
        parserFactory.setNamespaceAware(true);
        parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return parserFactory.newSAXParser().getXMLReader();
    }

    private static String escapeXPath(String input) {
        if (!input.contains("'")) {
            return "'" + input + "'";
        } else {
            StringBuilder escaped = new StringBuilder("concat(");
            String[] parts = input.split("'");
            for (int i = 0; i < parts.length; i++) {
                escaped.append("'").append(parts[i]).append("'");
                if (i < parts.length - 1) escaped.append(", \"'\", ");
            }
            escaped.append(")");
            return escaped.toString();
        }
    }
}
