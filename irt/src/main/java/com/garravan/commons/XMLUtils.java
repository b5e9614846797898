package com.garravan.commons;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.jaxen.BaseXPath;
import org.jaxen.JaxenException;
import org.jaxen.dom4j.DocumentNavigator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * XML helpers on dom4j documents. XPath expressions given to these helpers match element and
 * attribute names by local name, whatever namespace the payload puts them in, so "/entry/content"
 * finds the elements of an Atom feed and a prefix in the expression needs no binding.
 */
public final class XMLUtils {

    private static final Logger log = LoggerFactory.getLogger(XMLUtils.class);

    private static final Pattern XML_DECLARATION_PATTERN = Pattern.compile("^\\s*(<\\?xml[^>]*\\?>)");

    /**
     * An expression counts as XPath when it starts as a location path ("/", "./", "(") or a
     * function call ("string(...)"); a plain word such as "AUTO" does not.
     */
    private static final Pattern XPATH_START_PATTERN = Pattern.compile("^\\s*(/|\\.|\\(|[A-Za-z][\\w-]*(:[\\w-]+)?\\s*\\()");

    private XMLUtils() {
    }

    /**
     * Parses the payload; external entities and DTDs are not loaded. Fails with
     * IllegalArgumentException when the payload is not well-formed XML.
     */
    public static Document parseDocument(byte[] payload) {
        if (payload == null) {
            throw new IllegalArgumentException("Couldn't parse XML document: payload is null");
        }
        try {
            return createReader().read(new InputSource(new ByteArrayInputStream(payload)));
        } catch (DocumentException | SAXException ex) {
            throw new IllegalArgumentException("Couldn't parse XML document: " + ex.getMessage(), ex);
        }
    }

    /**
     * Like {@link #parseDocument(byte[])}, but gives null instead of failing.
     */
    public static Document tryParseDocument(byte[] payload) {
        try {
            return parseDocument(payload);
        } catch (IllegalArgumentException ex) {
            log.trace("Payload is not a valid XML document: {}", ex.getMessage());
            return null;
        }
    }

    public static boolean isValidXmlDocument(byte[] payload) {
        return tryParseDocument(payload) != null;
    }

    /**
     * Evaluates the XPath against the node (a document or an element). A node-set expression gives
     * the matched nodes in document order; an expression of another type (string(...), count(...))
     * gives a one-item list holding its value.
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T> selectNodes(Node node, String xpath) {
        try {
            return (List<T>) createXPath(xpath).selectNodes(node);
        } catch (JaxenException ex) {
            throw new IllegalArgumentException("Couldn't evaluate XPath '" + xpath + "': " + ex.getMessage(), ex);
        }
    }

    /**
     * The XPath string value of the expression evaluated on the payload: for a node-set the value
     * of its first node, "" when nothing matches.
     */
    public static String extractValues(String xpath, byte[] payload) {
        try {
            return createXPath(xpath).stringValueOf(parseDocument(payload));
        } catch (JaxenException ex) {
            throw new IllegalArgumentException("Couldn't evaluate XPath '" + xpath + "': " + ex.getMessage(), ex);
        }
    }

    public static boolean isXPathString(String expression) {
        if (StringUtils.isBlank(expression) || !XPATH_START_PATTERN.matcher(expression).find()) {
            return false;
        }
        try {
            XPathFactory.newInstance().newXPath().compile(expression);
            return true;
        } catch (XPathExpressionException ex) {
            return false;
        }
    }

    /**
     * The XML declaration at the start of the payload, "" when it has none.
     */
    public static String getXmlDeclaration(String payload) {
        if (payload == null) {
            return "";
        }
        Matcher matcher = XML_DECLARATION_PATTERN.matcher(payload);
        return matcher.find() ? matcher.group(1) : "";
    }

    /**
     * Indents the XML (4 spaces, one element a line). The declaration is written only when the
     * input has one. Text that does not parse as XML is returned unchanged.
     */
    public static String prettyPrintXML(String xml) {
        if (StringUtils.isBlank(xml)) {
            return xml;
        }
        try {
            Document document = createReader().read(new StringReader(xml));
            OutputFormat format = OutputFormat.createPrettyPrint();
            format.setIndent("    ");
            format.setSuppressDeclaration(StringUtils.isEmpty(getXmlDeclaration(xml)));
            format.setNewLineAfterDeclaration(false);
            StringWriter writer = new StringWriter();
            XMLWriter xmlWriter = new XMLWriter(writer, format);
            xmlWriter.write(document);
            xmlWriter.close();
            return writer.toString().trim();
        } catch (DocumentException | SAXException | IOException ex) {
            log.debug("Couldn't pretty print XML, it is returned as is: {}", ex.getMessage());
            return xml;
        }
    }

    private static SAXReader createReader() throws SAXException {
        SAXReader reader = new SAXReader();
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return reader;
    }

    private static BaseXPath createXPath(String xpath) throws JaxenException {
        BaseXPath compiledXPath = new BaseXPath(xpath, LocalNameNavigator.INSTANCE);
        // every prefix resolves to "no namespace", which the navigator reports for every node
        compiledXPath.setNamespaceContext(prefix -> "");
        return compiledXPath;
    }

    /**
     * dom4j navigator that reports no namespace for elements and attributes and looks children
     * and attributes up by local name.
     */
    private static final class LocalNameNavigator extends DocumentNavigator {

        private static final LocalNameNavigator INSTANCE = new LocalNameNavigator();

        @Override
        public String getElementNamespaceUri(Object object) {
            return "";
        }

        @Override
        public String getAttributeNamespaceUri(Object object) {
            return "";
        }

        @Override
        public Iterator getChildAxisIterator(Object contextNode, String localName, String namespacePrefix, String namespaceURI) {
            List<Object> children = new ArrayList<>();
            Iterator<?> iterator = getChildAxisIterator(contextNode);
            while (iterator.hasNext()) {
                Object child = iterator.next();
                if (child instanceof Element && ((Element) child).getName().equals(localName)) {
                    children.add(child);
                }
            }
            return children.iterator();
        }

        @Override
        public Iterator getAttributeAxisIterator(Object contextNode, String localName, String namespacePrefix, String namespaceURI) {
            List<Object> attributes = new ArrayList<>();
            Iterator<?> iterator = getAttributeAxisIterator(contextNode);
            while (iterator.hasNext()) {
                Object attribute = iterator.next();
                if (attribute instanceof Attribute && ((Attribute) attribute).getName().equals(localName)) {
                    attributes.add(attribute);
                }
            }
            return attributes.iterator();
        }
    }
}
