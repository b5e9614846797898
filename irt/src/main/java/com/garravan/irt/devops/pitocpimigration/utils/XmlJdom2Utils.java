/*
 * Parses XML bytes into JDOM documents, finds elements and attributes by XPath or name, and
 * serializes elements and documents back to text or bytes. Each lookup compiles a new XPath
 * expression and returns a missing result as an empty Optional; the OrThrow variants throw an
 * ApplicationException instead. All serialization goes through one static outputter configured
 * once in the static block, so every string and byte result has the same pretty-printed layout.
 * updateRootNsPrefixRecursively rewrites element namespaces across a whole subtree in place.
 */
package com.garravan.irt.devops.pitocpimigration.utils;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.devops.pitocpimigration.mapping.CustomXMLOutputProcessor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;
import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.Namespace;
import org.jdom2.filter.Filters;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.jdom2.xpath.XPathExpression;
import org.jdom2.xpath.XPathFactory;

/**
 * Util class related to JDOM 2 xml library
 */
@Slf4j
public class XmlJdom2Utils {

    /**
     * Shared by all serializing methods. Its processor and format are set once when the class
     * loads, before any of those methods can run.
     */
    private static final XMLOutputter XML_OUTPUTTER = new XMLOutputter();

    static {
        XML_OUTPUTTER.setXMLOutputProcessor(new CustomXMLOutputProcessor());
        // Produces pretty output with a four-space indent and no XML declaration. It uses the
        // platform line separator, so the output differs between operating systems.
        XML_OUTPUTTER.setFormat(
                Format.getPrettyFormat()
                      .setIndent("    ")
                      .setOmitDeclaration(true)
                      .setLineSeparator(System.lineSeparator())
        );
    }

    private XmlJdom2Utils() {
    }

    public static Optional<Element> getSingleElementByXPath(Object document, String xPath) {
        XPathFactory xPathFactory = XPathFactory.instance();
        // Filters.element() keeps only element results, so an expression that selects text or
        // attributes yields no match. The expression is compiled anew on each call.
        XPathExpression<Element> elementXPath = xPathFactory.compile(xPath, Filters.element());

        // evaluateFirst returns the first match in document order, or null when nothing matches,
        // which becomes an empty Optional. The context can be any JDOM object, such as a Document
        // or an Element.
        Element element = elementXPath.evaluateFirst(document);
        return Optional.ofNullable(element);
    }

    public static Element getSingleElementByXPathOrThrowExceptionIfNotFound(Object document, String xPath) {
        Optional<Element> singleElementByXPath = getSingleElementByXPath(document, xPath);

        return singleElementByXPath.orElseThrow(() -> new ApplicationException(String.format("Can't find element by xpath %s", xPath)));
    }

    public static Element getSingleElementByXPathOrThrowExceptionIfNotFound(Object document, String xPath, Namespace ns) {
        Optional<Element> singleElementByXPath = getSingleElementByXPath(document, xPath, ns);

        return singleElementByXPath.orElseThrow(() -> new ApplicationException(String.format("Can't find element by xpath %s", xPath)));
    }

    public static Optional<Element> getSingleElementByXPath(Object document, String xPath, Namespace namespace) {
        XPathFactory xPathFactory = XPathFactory.instance();
        // Binds the namespace under its prefix with no variables, so the expression must use that
        // prefix. Unprefixed names in the expression match only elements in no namespace.
        XPathExpression<Element> elementXPath = xPathFactory.compile(xPath, Filters.element(), null, namespace);

        Element element = elementXPath.evaluateFirst(document);
        return Optional.ofNullable(element);
    }

    public static List<Element> getElementsByXPath(Object document, String xPath) {
        XPathFactory xPathFactory = XPathFactory.instance();
        XPathExpression<Element> elementXPath = xPathFactory.compile(xPath, Filters.element());

        // Returns all matching elements in document order, or an empty list when none match.
        return elementXPath.evaluate(document);
    }

    public static List<Element> getElementsByXPath(Object document, String xPath, Namespace namespace) {
        XPathFactory xPathFactory = XPathFactory.instance();
        XPathExpression<Element> elementXPath = xPathFactory.compile(xPath, Filters.element(), null, namespace);

        return elementXPath.evaluate(document);
    }

    public static Document getDocument(byte[] document) throws IOException, JDOMException {
        try (ByteArrayInputStream inputStream = new ByteArrayInputStream(document)) {
            // A new builder is created on each call, so the features set below apply to this parse
            // only.
            SAXBuilder saxBuilder = new SAXBuilder();
            // do not resolve external entities or DTDs
            saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            saxBuilder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            // Malformed input throws JDOMException.
            return saxBuilder.build(inputStream);
        }
    }

    public static Optional<Attribute> getAttribute(Element element, String attributeName) {
        // Element.getAttribute(String) looks only for an attribute in no namespace, so a
        // namespaced attribute such as "xsi:type" is not found by its local name.
        Attribute attribute = element.getAttribute(attributeName);
        return Optional.ofNullable(attribute);
    }

    public static String getAttributeValueOrThrowExceptionIfNotFound(Element element, String attributeName) {
        Optional<Attribute> attribute = getAttribute(element, attributeName);
        return attribute.orElseThrow(
                () -> new ApplicationException(String.format("Can't find attribute with name %s", attributeName))
        ).getValue();
    }

    public static String xmlElementToStringSuppressingIOException(Element element) {
        try {
            return xmlElementToString(element);
        } catch (IOException ex) {
            // Wraps the IOException in an unchecked exception so callers need not declare it.
            throw new RuntimeException("Can't write XML element as string", ex);
        }
    }

    public static byte[] xmlElementToByteArraySuppressingIOException(Element element) {
        try {
            return xmlElementToByteArray(element);
        } catch (IOException ex) {
            throw new RuntimeException("Can't write XML element as byte array", ex);
        }
    }

    public static String xmlElementToString(Element element) throws IOException {
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            XML_OUTPUTTER.output(element, baos);
            // Decodes with the outputter's configured encoding, while the byte array variants return
            // the raw encoded bytes.
            return baos.toString(XML_OUTPUTTER.getFormat().getEncoding());
        }
    }

    public static byte[] xmlElementToByteArray(Element element) throws IOException {
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            XML_OUTPUTTER.output(element, baos);
            return baos.toByteArray();
        }
    }

    public static String xmlDocumentToString(Document document) throws IOException {
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            // The declaration is omitted for whole documents too, so the string carries no XML
            // header.
            XML_OUTPUTTER.output(document, baos);
            return baos.toString(XML_OUTPUTTER.getFormat().getEncoding());
        }
    }

    public static byte[] xmlDocumentToByteArray(Document document) throws IOException {
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            XML_OUTPUTTER.output(document, baos);
            return baos.toByteArray();
        }
    }

    public static void updateRootNsPrefixRecursively(
            final Element currentElement,
            final Namespace sourceNamespace,
            final Namespace targetNamespace
    ) {
        // Compares only prefixes, not namespace URIs. Every element whose prefix equals the source
        // prefix gets the target namespace's prefix and URI. With an empty source prefix,
        // unprefixed elements match, including those in no namespace. Attributes are left
        // unchanged.
        if (currentElement.getNamespacePrefix().equals(sourceNamespace.getPrefix())) {
            currentElement.setNamespace(targetNamespace);
        }

        // Visits the tree depth-first, parent before children, so recursion depth equals the
        // subtree depth. For example, with source prefix "ns0" and target ns1 on "urn:x", every
        // ns0 element under currentElement becomes an ns1 element in "urn:x".
        for (Element childElement : currentElement.getChildren()) {
            updateRootNsPrefixRecursively(childElement, sourceNamespace, targetNamespace);
        }
    }
}
