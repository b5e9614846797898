/*
 * Builds the text of tags and leaf lines from dom4j elements. startTag, endTag and leafLine all
 * take names from name(), so ignoreNamespaces changes all three at once. leafLine collapses to a
 * self-closing tag when the own text is empty. Text and attribute values are escaped here before
 * they reach a line.
 */
package com.garravan.diff.core.printer.xml;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;

/**
 * Writes the lines of one element: its start and end tag, or a single line for an element
 * without child elements. With namespaces ignored, names are written without prefixes and
 * namespace declarations are left out.
 */
@Getter
@Setter
public class XMLDefaultDiffPrinter {

    private boolean ignoreNamespaces;

    public String name(Element element) {
        return ignoreNamespaces ? element.getName() : element.getQualifiedName();
    }

    public boolean isLeaf(Element element) {
        // Only child elements count, so an element holding just text or CDATA is a leaf.
        return element.elements().isEmpty();
    }

    public String startTag(Element element, boolean empty) {
        StringBuilder tag = new StringBuilder("<").append(name(element));
        // Namespace declarations come before attributes; a declaration without a prefix is written
        // as a plain xmlns attribute.
        if (!ignoreNamespaces) {
            for (Object namespaceObject : element.declaredNamespaces()) {
                Namespace namespace = (Namespace) namespaceObject;
                tag.append(StringUtils.isEmpty(namespace.getPrefix()) ? " xmlns" : " xmlns:" + namespace.getPrefix())
                    .append("=\"").append(escape(namespace.getURI(), true)).append('"');
            }
        }
        for (Object attributeObject : element.attributes()) {
            Attribute attribute = (Attribute) attributeObject;
            tag.append(' ').append(ignoreNamespaces ? attribute.getName() : attribute.getQualifiedName())
                .append("=\"").append(escape(attribute.getValue(), true)).append('"');
        }
        return tag.append(empty ? "/>" : ">").toString();
    }

    public String endTag(Element element) {
        return "</" + name(element) + ">";
    }

    /**
     * The line of an element without child elements: "&lt;a x="1"&gt;text&lt;/a&gt;" or
     * "&lt;a x="1"/&gt;".
     */
    public String leafLine(Element element, boolean trimWhitespaces) {
        String text = ownText(element, trimWhitespaces);
        // With trimWhitespaces, an element holding only whitespace comes out as a self-closing
        // tag, e.g. "<a/>".
        if (text.isEmpty()) {
            return startTag(element, true);
        }
        return startTag(element, false) + escape(text, false) + endTag(element);
    }

    public String ownText(Element element, boolean trimWhitespaces) {
        StringBuilder text = new StringBuilder();
        // Only text, CDATA and entity reference content is joined, so the text of child elements
        // is left out. CDATA content is escaped like plain text rather than kept as a CDATA
        // section.
        for (Object contentObject : element.content()) {
            Node node = (Node) contentObject;
            if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE
                || node.getNodeType() == Node.ENTITY_REFERENCE_NODE) {
                text.append(node.getText());
            }
        }
        return trimWhitespaces ? text.toString().trim() : text.toString();
    }

    public String escape(String value, boolean attribute) {
        // replaceEach makes a single pass, so the ampersands it inserts are not escaped again:
        // "a<b&c" becomes "a&lt;b&amp;c".
        String escaped = StringUtils.replaceEach(value, new String[]{"&", "<", ">"}, new String[]{"&amp;", "&lt;", "&gt;"});
        return attribute ? escaped.replace("\"", "&quot;") : escaped;
    }
}
