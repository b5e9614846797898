/*
 * Parses an alert document into a DOM with DOCTYPE declarations rejected and evaluates rule XPath
 * expressions on it through JAXP. evaluate walks the enabled rules in step order and returns the
 * first one that matches. buildSubjectAndMessage checks a single rule and, when it matches,
 * replaces each placeholder with the string value of its expression. The namespace string of a
 * rule becomes a prefix map, which decides whether the parse is namespace-aware and feeds the
 * namespace context of the XPath. suggestXPathExpression uses the same namespace-unaware parse as
 * rules without namespaces.
 */
package com.garravan.irt.service.supporttool;

import com.garravan.irt.common.model.supporttool.Rule;
import com.garravan.irt.service.supporttool.exception.CpiAttachmentParsingException;
import com.garravan.irt.service.supporttool.exception.XPathEvalException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;
import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Evaluates the XPath conditions of alert rules against an alert document and fills the
 * placeholders of a rule's subject and message. A placeholder is an XPath in {@code ${...}}, e.g.
 * {@code ${/alert/agentSystemId}}, and is replaced by the string value of the expression.
 * <p>
 * A rule's namespace, when set, binds prefixes for its expressions: "prefix=uri" pairs separated by
 * ";" or whitespace; a bare URI is bound to the prefix "ns".
 */
public class XPathEvaluator implements Serializable {

    /**
     * Group 1 is the text between ${ and the first }, so an expression can't itself contain '}';
     * an empty ${} doesn't match and stays in the text unchanged.
     */
    private static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("\\$\\{([^}]+)}");

    /**
     * Prefix bound to a namespace entry that names no prefix of its own.
     */
    private static final String DEFAULT_PREFIX = "ns";

    /**
     * The alert document this evaluator was created for, if any.
     */
    private byte[] xmlDoc;

    public XPathEvaluator() {
    }

    public XPathEvaluator(byte[] xmlDoc) {
        this.xmlDoc = xmlDoc;
    }

    /**
     * The first enabled rule, by step number, whose XPath holds for the document; null when none
     * does. An invalid expression or document throws XPathEvalException.
     */
    public Rule evaluate(byte[] xml, List<Rule> rules) throws XPathEvalException {
        // Nothing is parsed when there are no rules, or below when none is enabled, so even an
        // empty xml then gives null instead of an exception.
        if (rules == null || rules.isEmpty()) {
            return null;
        }
        // Null and disabled rules drop out; the sort is stable, so rules with equal step numbers
        // keep their input order.
        List<Rule> sortedRules = rules.stream()
            .filter(Objects::nonNull)
            .filter(Rule::isEnabled)
            .sorted(Comparator.comparingInt(Rule::getStepNum))
            .collect(Collectors.toList());
        // Each kind of parse runs at most once per call, and only when a rule needs it: three
        // rules without namespaces and one with them parse the xml twice.
        Document namespaceUnawareDocument = null;
        Document namespaceAwareDocument = null;
        for (Rule rule : sortedRules) {
            Map<String, String> namespaces = parseNamespaces(rule.getNamespace());
            Document document;
            // Rules with namespace bindings get a namespace-aware DOM so their prefixes can
            // resolve to URIs; the other rules are evaluated on a namespace-unaware DOM.
            if (namespaces.isEmpty()) {
                namespaceUnawareDocument = namespaceUnawareDocument != null ? namespaceUnawareDocument : parse(xml, false);
                document = namespaceUnawareDocument;
            } else {
                namespaceAwareDocument = namespaceAwareDocument != null ? namespaceAwareDocument : parse(xml, true);
                document = namespaceAwareDocument;
            }
            // A blank or invalid expression throws here and ends the loop, so the rules after it
            // are never tried.
            if (matches(document, rule.getXpath(), namespaces)) {
                return rule;
            }
        }
        return null;
    }

    /**
     * When the rule's XPath holds for the document, the subject and the message of the rule with
     * their placeholders filled; otherwise an unsuccessful result without them.
     */
    public ConversionResult buildSubjectAndMessage(Rule rule, String xml, String serverUrl, String agentId)
        throws XPathEvalException, CpiAttachmentParsingException {
        // Unlike evaluate, this doesn't check whether the rule is enabled; the xml string is
        // encoded as UTF-8 before it is parsed.
        Map<String, String> namespaces = parseNamespaces(rule.getNamespace());
        Document document = parse(xml.getBytes(StandardCharsets.UTF_8), !namespaces.isEmpty());
        if (!matches(document, rule.getXpath(), namespaces)) {
            return new ConversionResult(false, null, null);
        }
        // The subject and message are filled against the same parsed document and namespace
        // bindings that the match used.
        return new ConversionResult(
            true,
            fillPlaceholders(document, rule.getSubject(), namespaces),
            fillPlaceholders(document, rule.getMessage(), namespaces)
        );
    }

    /**
     * An expression that holds for the given document: its root element, with the first child
     * element that has a text value as condition, e.g. {@code /alert[alertType='CPI_MESSAGE_ALERT']}.
     * Blank or invalid XML gives an empty string.
     */
    public String suggestXPathExpression(String testXml) {
        if (StringUtils.isBlank(testXml)) {
            return "";
        }
        Document document;
        try {
            // Parsed without namespace awareness; a parse error gives an empty suggestion instead
            // of an exception.
            document = parse(testXml.getBytes(StandardCharsets.UTF_8), false);
        } catch (XPathEvalException ex) {
            return "";
        }
        Element root = document.getDocumentElement();
        NodeList children = root.getChildNodes();
        // Children are scanned in document order, skipping text, comments and elements that have
        // element children: in <alert><meta><a/></meta><alertType>X</alertType></alert> the scan
        // picks alertType.
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE && isLeafWithText((Element) child)) {
                // The text is trimmed before quoting; getNodeName gives the qualified name, with
                // any prefix as written.
                return String.format("/%s[%s=%s]", root.getNodeName(), child.getNodeName(), quote(child.getTextContent().trim()));
            }
        }
        // No child qualifies, so the suggestion is the root alone, which holds for any document
        // with that root element.
        return "/" + root.getNodeName();
    }

    /**
     * True only when no child is an element and the text content isn't blank, so <a/> and <a> </a>
     * both give false.
     */
    private static boolean isLeafWithText(Element element) {
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
                return false;
            }
        }
        return StringUtils.isNotBlank(element.getTextContent());
    }

    /**
     * An XPath string literal; a value with both kinds of quotes is built with concat().
     */
    private static String quote(String value) {
        // Examples: abc gives 'abc'; it's gives "it's"; a'b"c gives concat('a', "'", 'b"c').
        if (!value.contains("'")) {
            return "'" + value + "'";
        }
        if (!value.contains("\"")) {
            return "\"" + value + "\"";
        }
        return "concat('" + value.replace("'", "', \"'\", '") + "')";
    }

    private String fillPlaceholders(Document document, String template, Map<String, String> namespaces) throws XPathEvalException {
        if (template == null) {
            return null;
        }
        Matcher matcher = PLACEHOLDER_PATTERN.matcher(template);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            // Each placeholder is trimmed and evaluated as a string: a node-set gives the string
            // value of its first node and an empty one gives an empty string, so "From
            // ${/alert/agentSystemId}" becomes "From SYS".
            String value = evaluateToString(document, matcher.group(1).trim(), namespaces);
            // quoteReplacement keeps $ and \ in the value literal; otherwise appendReplacement
            // would read them as group references and escapes.
            matcher.appendReplacement(result, Matcher.quoteReplacement(value));
        }
        // Appends the text after the last placeholder, or the whole template when it has none.
        matcher.appendTail(result);
        return result.toString();
    }

    private boolean matches(Document document, String expression, Map<String, String> namespaces) throws XPathEvalException {
        if (StringUtils.isBlank(expression)) {
            throw new XPathEvalException("XPath expression of the rule is empty");
        }
        try {
            // The result is taken in boolean context: a non-empty node-set, a non-empty string or
            // a number other than zero and NaN is true, so /alert[platform='PRO'] holds exactly
            // when such a node exists.
            return (Boolean) newXPath(namespaces).evaluate(expression, document, XPathConstants.BOOLEAN);
        } catch (XPathExpressionException ex) {
            throw new XPathEvalException(String.format("Cannot evaluate XPath expression %s: %s", expression, describe(ex)), ex);
        }
    }

    private String evaluateToString(Document document, String expression, Map<String, String> namespaces) throws XPathEvalException {
        try {
            return (String) newXPath(namespaces).evaluate(expression, document, XPathConstants.STRING);
        } catch (XPathExpressionException ex) {
            throw new XPathEvalException(String.format("Cannot evaluate XPath expression %s: %s", expression, describe(ex)), ex);
        }
    }

    /**
     * Falls back to the text of the cause when the exception carries no message, so the error text
     * isn't left empty.
     */
    private static String describe(XPathExpressionException ex) {
        return ex.getMessage() != null ? ex.getMessage() : String.valueOf(ex.getCause());
    }

    private static XPath newXPath(Map<String, String> namespaces) {
        // A fresh XPath is built for each evaluation, so the namespace contexts of different rules
        // never mix.
        XPath xPath = XPathFactory.newDefaultInstance().newXPath();
        if (!namespaces.isEmpty()) {
            xPath.setNamespaceContext(new MapNamespaceContext(namespaces));
        }
        return xPath;
    }

    private static Document parse(byte[] xml, boolean namespaceAware) throws XPathEvalException {
        // Checked before the parser runs, so empty input gets its own message.
        if (xml == null || xml.length == 0) {
            throw new XPathEvalException("XML document is empty");
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
            factory.setNamespaceAware(namespaceAware);
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            // A document with a DOCTYPE declaration fails to parse and surfaces as
            // XPathEvalException.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setExpandEntityReferences(false);
            return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
        } catch (ParserConfigurationException | SAXException | IOException ex) {
            throw new XPathEvalException("Cannot parse XML document: " + ex.getMessage(), ex);
        }
    }

    private static Map<String, String> parseNamespaces(String namespace) {
        Map<String, String> namespaces = new HashMap<>();
        if (StringUtils.isBlank(namespace)) {
            return namespaces;
        }
        // Entries are split on runs of ';' or whitespace: "a=urn:x; b=urn:y" gives a to urn:x and
        // b to urn:y, and "urn:x" alone gives ns to urn:x.
        for (String declaration : namespace.trim().split("[;\\s]+")) {
            int separatorIndex = declaration.indexOf('=');
            if (separatorIndex > 0 && !declaration.substring(0, separatorIndex).contains(":")) {
                namespaces.put(declaration.substring(0, separatorIndex), declaration.substring(separatorIndex + 1));
            } else if (StringUtils.isNotBlank(declaration)) {
                namespaces.put(DEFAULT_PREFIX, declaration);
            }
        }
        return namespaces;
    }

    private static final class MapNamespaceContext implements NamespaceContext {

        private final Map<String, String> prefixToUri;

        private MapNamespaceContext(Map<String, String> prefixToUri) {
            this.prefixToUri = prefixToUri;
        }

        @Override
        public String getNamespaceURI(String prefix) {
            // An unbound prefix resolves to no namespace instead of raising an error.
            return prefixToUri.getOrDefault(prefix, XMLConstants.NULL_NS_URI);
        }

        @Override
        public String getPrefix(String namespaceURI) {
            // When several prefixes share a URI, the one returned follows HashMap iteration order.
            return prefixToUri.entrySet().stream()
                .filter(entry -> entry.getValue().equals(namespaceURI))
                .map(Map.Entry::getKey)
                .findFirst()
                .orElse(null);
        }

        @Override
        public Iterator<String> getPrefixes(String namespaceURI) {
            String prefix = getPrefix(namespaceURI);
            // At most one prefix is reported for a URI.
            return prefix == null ? Collections.emptyIterator() : Collections.singletonList(prefix).iterator();
        }
    }

    /**
     * Whether the rule held for the document, and if so its filled subject and message.
     */
    @Getter
    @AllArgsConstructor
    @ToString
    public static class ConversionResult implements Serializable {

        private final boolean conversionSuccessful;

        private final String subject;

        private final String message;
    }
}
