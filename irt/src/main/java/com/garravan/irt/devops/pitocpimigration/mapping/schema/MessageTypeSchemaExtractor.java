/*
 * For message types, the payload returned is the text of the xmlPayloadNs element rather than a
 * serialised schema element, and linked keys are read as data types. The overridden
 * extractSchemaPayload ignores its path argument, so extract(byte[], String) returns the same
 * bytes for any XPath, and the base maxOccurs correction is never applied. Replacement by a
 * matching shared artifact still happens in the inherited extract.
 */
package com.garravan.irt.devops.pitocpimigration.mapping.schema;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.devops.pitocpimigration.model.mapping.ESRObject;
import com.garravan.irt.devops.pitocpimigration.sharedartifacts.SharedArtifactRegistry;
import com.garravan.irt.devops.pitocpimigration.utils.XmlJdom2Utils;

import java.nio.charset.StandardCharsets;

import org.jdom2.Document;
import org.jdom2.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.garravan.irt.common.model.enumeration.TrackedObjectType.DATA_TYPE;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.MESSAGE_TYPE;
import static java.lang.String.format;

public class MessageTypeSchemaExtractor extends SchemaExtractorForObjectsWithLinkedObjects {

    private static final Logger log = LoggerFactory.getLogger(MessageTypeSchemaExtractor.class);

    private static final String TYPE_STRING = "Message type";

    private static final String PI_TYPE_STRING = "ifmmessage";

    private static final TrackedObjectType TRACKED_OBJECT_TYPE = MESSAGE_TYPE;

    /**
     * Serves both as getInternalSchemaPath and as the fixed path in extractSchemaPayload.
     */
    private static final String PAYLOAD_PATH = "//*[local-name()='content']/*[local-name()='messageType']/*[local-name()='xmlPayloadNs']";

    @Override
    protected String getTypeString() {
        return TYPE_STRING;
    }

    @Override
    protected String getPITypeString() {
        return PI_TYPE_STRING;
    }

    @Override
    protected TrackedObjectType getTrackedObjectType() {
        return TRACKED_OBJECT_TYPE;
    }

    @Override
    protected String getInternalSchemaPath() {
        return PAYLOAD_PATH;
    }

    @Override
    protected ESRObject createLinkedObject(Element keyElement) {
        ESRObject.ESRObjectBuilder esrObjectBuilder = ESRObject.builder();
        KeyElementProcessor keyElementProcessor = new KeyElementProcessor("Data type", "ifmtypedef", DATA_TYPE);
        keyElementProcessor.processKeyElementData(keyElement, esrObjectBuilder);
        return esrObjectBuilder.build();
    }

    @Override
    protected byte[] extractSchemaPayload(Document document, String path) {
        Element schemaElement = XmlJdom2Utils.getSingleElementByXPath(document, PAYLOAD_PATH)
            .orElseThrow(() -> new IllegalStateException(format(
                "Message type document doesn't contain payload under the path: %s",
                PAYLOAD_PATH
            )));
        // getText takes the element's direct text, so the result is that text encoded as UTF-8,
        // not XML markup.
        return schemaElement.getText().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Shortcut that fixes the registry match type to MESSAGE_TYPE.
     */
    public AbstractSchemaExtractor withSharedArtifactRegistry(SharedArtifactRegistry sharedArtifactRegistry, String extension) {
        return withSharedArtifactRegistry(sharedArtifactRegistry, extension, MESSAGE_TYPE);
    }
}
