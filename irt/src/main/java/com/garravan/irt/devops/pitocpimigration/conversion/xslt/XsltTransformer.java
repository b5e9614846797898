/*
 * Runs an XSLT stylesheet over source XML and reads the output into an XlstTransformationResult.
 * transform first calls applyXsltToXml, then parses the resulting bytes with JDOM and reads fixed
 * children of the root element. Name, ExternalCallType, ExternalProperties and Notifications may
 * be absent, but ExtensionElements must be present. The class keeps no fields besides its logger,
 * so one instance can serve repeated calls.
 */
package com.garravan.irt.devops.pitocpimigration.conversion.xslt;

import com.garravan.irt.common.model.util.XsltUtils;
import com.garravan.irt.devops.pitocpimigration.conversion.handler.dto.ExternalCallType;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import javax.xml.transform.TransformerException;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XsltTransformer {

    private static final Logger log = LoggerFactory.getLogger(XsltTransformer.class);

    /**
     * Same as the three-argument form with no stylesheet parameters.
     */
    @Deprecated
    public XlstTransformationResult transform(byte[] xslt, byte[] sourceXml) throws Exception {
        return transform(xslt, sourceXml, Collections.emptyMap());
    }

    public XlstTransformationResult transform(byte[] xslt, byte[] sourceXml, Map<String, Object> parameters) throws Exception {

        // The stylesheet output must be well-formed XML, or buildDocument throws.
        byte[] transformedXml = applyXsltToXml(xslt, sourceXml, parameters);

        Document document = buildDocument(transformedXml);
        Element rootElement = document.getRootElement();

        XlstTransformationResult xlstTransformationResult = new XlstTransformationResult();

        Element nameElement = rootElement.getChild("Name");
        if (nameElement != null) {
            xlstTransformationResult.setName(nameElement.getValue());
        }

        Element externalCallTypeElement = rootElement.getChild("ExternalCallType");
        if (externalCallTypeElement != null) {
            // valueOf needs the exact text of an enum constant name; any other text, including
            // extra whitespace, throws IllegalArgumentException.
            xlstTransformationResult.setExternalCallType(ExternalCallType.valueOf(externalCallTypeElement.getValue()));
        }

        Element extensionElements = rootElement.getChild("ExtensionElements");
        // Unlike the other sections, a missing ExtensionElements element aborts the whole
        // transform.
        if (extensionElements == null) {
            throw new RuntimeException("Can't find 'ExtensionElements' in the document");
        }

        // Each child needs key and value elements, or getChild returns null and the put fails. A
        // repeated key replaces the earlier value but keeps its first position. getValue joins all
        // descendant text.
        for (Element iflPropertyElement : extensionElements.getChildren()) {
            Element key = iflPropertyElement.getChild("key");
            Element value = iflPropertyElement.getChild("value");

            xlstTransformationResult.getExtensionElements().put(key.getValue(), value.getValue());
        }

        Element externalProperties = rootElement.getChild("ExternalProperties");
        if (externalProperties != null) {
            // Same pattern as above, but the map key comes from a name element instead of key.
            for (Element iflPropertyElement : externalProperties.getChildren()) {
                Element name = iflPropertyElement.getChild("name");
                Element value = iflPropertyElement.getChild("value");

                xlstTransformationResult.getExternalProperties().put(name.getValue(), value.getValue());
            }
        }

        Element notifications = rootElement.getChild("Notifications");
        if (notifications != null) {
            // Each child's element name is looked up as a log type title, and its text becomes one
            // message. Messages of the same type are appended in document order. getText takes
            // only the element's direct text, not that of nested elements.
            for (Element notification : notifications.getChildren()) {
                String type = notification.getName();
                String message = notification.getText();

                xlstTransformationResult.getMigrationLogTypeToMessagesMap()
                    .computeIfAbsent(MigrationLogType.valueOfTitle(type), k -> new ArrayList<>())
                    .add(message);
            }
        }

        return xlstTransformationResult;
    }

    public byte[] applyXsltToXml(byte[] xslt, byte[] sourceXml, Map<String, Object> parameters)
        throws IOException, TransformerException {
        try (
            ByteArrayInputStream xsltBais = new ByteArrayInputStream(xslt);
            ByteArrayInputStream channelBais = new ByteArrayInputStream(sourceXml)
        ) {
            return XsltUtils.applyXsltToXml(xsltBais, channelBais, parameters);
        }
    }

    /**
     * Parses the transformed bytes into a JDOM document, using a fresh SAXBuilder on each call.
     */
    private Document buildDocument(byte[] transformedXml) throws IOException, JDOMException {
        try (ByteArrayInputStream modelBais = new ByteArrayInputStream(transformedXml)) {
            SAXBuilder builder = new SAXBuilder();
            // do not resolve external entities or DTDs while parsing
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            return builder.build(modelBais);
        }
    }
}
