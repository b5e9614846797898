package com.garravan.irt.common.util.xml;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Serializes XML indented by four spaces, with the JDK's own transformer whatever other XSLT
 * processor is on the class path.
 */
public final class XmlPrettyPrinter {

    private static final int INDENT_AMOUNT = 4;

    private XmlPrettyPrinter() {
    }

    /**
     * With includeXmlDeclaration the text starts with {@code <?xml version="1.0" encoding="UTF-8"?>}.
     * A failing transformation throws IllegalStateException.
     */
    public static String prettyPrintDomSource(DOMSource domSource, boolean includeXmlDeclaration) {
        try {
            if (domSource.getNode() instanceof Document) {
                // keeps standalone="no" out of the declaration
                ((Document) domSource.getNode()).setXmlStandalone(true);
            }
            Transformer transformer = TransformerFactory.newDefaultInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", String.valueOf(INDENT_AMOUNT));
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, includeXmlDeclaration ? "no" : "yes");
            StringWriter writer = new StringWriter();
            transformer.transform(domSource, new StreamResult(writer));
            return writer.toString();
        } catch (TransformerException ex) {
            throw new IllegalStateException("Cannot pretty print XML: " + ex.getMessage(), ex);
        }
    }
}
