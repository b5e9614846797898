/*
 * Works out what an element itself holds under the context's options and compares it: name,
 * attribute map and own text. It also builds the canonical form, a string for a whole subtree. The
 * collection comparator compares these strings to spot equal subtrees and to feed the aligner.
 * Names and attribute names use "{uri}local" when namespaces count. Canonical forms are cached in
 * the context per element object, so each subtree is built only once per comparison.
 */
package com.garravan.diff.core.comparator.xml;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Compares the own content of two elements: name, attributes and text, not the child elements.
 */
public class XMLDefaultComparator {

    public boolean isEqual(Element oldElement, Element newElement, XmlComparisonContext context) {
        // The checks run name, then attributes, then text, stopping at the first that differs.
        // Child elements play no part here.
        return name(oldElement, context).equals(name(newElement, context))
            && attributes(oldElement, context).equals(attributes(newElement, context))
            && ownText(oldElement, context).equals(ownText(newElement, context));
    }

    /**
     * The name an element is matched by: the local name when namespaces are ignored, the
     * namespace URI and local name otherwise.
     */
    public String name(Element element, XmlComparisonContext context) {
        String namespaceUri = element.getNamespaceURI();
        // An element without a namespace URI keeps its bare name, so it never gets an empty "{}"
        // prefix.
        if (context.isIgnoreNamespaces() || StringUtils.isEmpty(namespaceUri)) {
            return element.getName();
        }
        return "{" + namespaceUri + "}" + element.getName();
    }

    public Map<String, String> attributes(Element element, XmlComparisonContext context) {
        // A TreeMap sorts by attribute name. Both equals and the canonical form therefore ignore
        // the order in which attributes are written.
        Map<String, String> attributes = new TreeMap<>();
        // With attributes ignored, every element gets the same empty map, so attributes can never
        // make two elements differ.
        if (context.isIgnoreAttributes()) {
            return attributes;
        }
        for (Object attributeObject : element.attributes()) {
            Attribute attribute = (Attribute) attributeObject;
            String namespaceUri = attribute.getNamespaceURI();
            String attributeName = context.isIgnoreNamespaces() || StringUtils.isEmpty(namespaceUri)
                ? attribute.getName()
                : "{" + namespaceUri + "}" + attribute.getName();
            attributes.put(attributeName, attribute.getValue());
        }
        return attributes;
    }

    /**
     * The text directly inside the element, trimmed when whitespace is not compared.
     */
    public String ownText(Element element, XmlComparisonContext context) {
        StringBuilder text = new StringBuilder();
        // Only direct text, CDATA and entity-reference nodes are joined. Child elements, comments
        // and processing instructions are skipped. Text split by a child joins together: in <a> x
        // <b/> y </a> the result is " x  y ".
        for (Object contentObject : element.content()) {
            Node node = (Node) contentObject;
            if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE
                || node.getNodeType() == Node.ENTITY_REFERENCE_NODE) {
                text.append(node.getText());
            }
        }
        // Trimming cuts only the ends of the joined text. In the example above " x  y " becomes "x
        // y", and the inner spaces stay.
        return context.isTrimWhitespaces() ? text.toString().trim() : text.toString();
    }

    public List<Element> childElements(Element element) {
        List<Element> childElements = new ArrayList<>();
        for (Object childObject : element.elements()) {
            childElements.add((Element) childObject);
        }
        return childElements;
    }

    /**
     * The element with all it holds as one string, equal for equal elements under the options of
     * the comparison.
     */
    public String canonicalForm(Element element, XmlComparisonContext context) {
        // The cache holds the result for each element object. A child's form, built while its
        // parent's form is built, is reused when that child is later compared on its own.
        String canonicalForm = context.getCanonicalForms().get(element);
        if (canonicalForm == null) {
            StringBuilder builder = new StringBuilder();
            builder.append('<').append(name(element, context));
            for (Map.Entry<String, String> attribute : attributes(element, context).entrySet()) {
                builder.append(' ').append(attribute.getKey()).append("=\"").append(attribute.getValue()).append('"');
            }
            builder.append('>').append(ownText(element, context));
            for (Element childElement : childElements(element)) {
                builder.append(canonicalForm(childElement, context));
            }
            // The closing "</>" ends every element. Without it, a child's form could run on into
            // its sibling's form, and two different structures could give the same string.
            builder.append("</>");
            canonicalForm = builder.toString();
            context.getCanonicalForms().put(element, canonicalForm);
        }
        return canonicalForm;
    }
}
