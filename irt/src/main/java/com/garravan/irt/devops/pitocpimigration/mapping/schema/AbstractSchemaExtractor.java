/*
 * Parses an object's XML export with JDOM2, builds an ESRObject for its owner from the idInfo key,
 * vc and xmlPayloadNs elements plus any linked objects a subclass adds, and serialises the
 * embedded schema element to UTF-8 bytes. Subclasses supply the type labels, the tracked type and
 * the default schema XPath, and the base class calls them as template methods. After extraction,
 * when withSharedArtifactRegistry has been called, a matching shared artifact replaces the
 * extracted payload. Parse failures become ConversionException, while a missing schema or an
 * unexpected typeID surfaces as IllegalStateException.
 */
package com.garravan.irt.devops.pitocpimigration.mapping.schema;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionException;
import com.garravan.irt.devops.pitocpimigration.model.mapping.ESRObject;
import com.garravan.irt.devops.pitocpimigration.sharedartifacts.SharedArtifactRegistry;
import com.garravan.irt.devops.pitocpimigration.utils.MigrationUtils;
import com.garravan.irt.devops.pitocpimigration.utils.XmlJdom2Utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static java.lang.String.format;

public abstract class AbstractSchemaExtractor implements SchemaExtractor {

    private static final Logger log = LoggerFactory.getLogger(AbstractSchemaExtractor.class);

    /**
     * The local-name() tests match the elements whatever namespace prefix they carry; subclasses
     * can swap this path by overriding getKeyElementPath.
     */
    private static final String KEY_ELEMENT_PATH = "//*[local-name()='idInfo']/*[local-name()='key']";

    /**
     * Stays null until withSharedArtifactRegistry is called, and while null, extract skips the
     * shared-artifact lookup.
     */
    private SharedArtifactRegistry sharedArtifactRegistry;

    /**
     * Passed to MigrationUtils.buildScriptFullName to form the script name used in the registry
     * lookup.
     */
    private String extension;

    /**
     * Sent as the last argument of the registry match, alongside the owning object's full name.
     */
    private TrackedObjectType piTrackedObjectType;

    /**
     * Label that appears in error messages.
     */
    protected abstract String getTypeString();

    /**
     * The typeID value that marks a key element as this extractor's own type.
     */
    protected abstract String getPITypeString();

    /**
     * Assigned as the owning object's type when the key's typeID equals getPITypeString().
     */
    protected abstract TrackedObjectType getTrackedObjectType();

    /**
     * XPath used by extract(byte[]) when the caller gives none.
     */
    protected abstract String getInternalSchemaPath();

    /**
     * Runs last while the owning object is built, so it sees a builder that already holds the key,
     * namespace and vc data.
     */
    protected abstract void processLinkedObjects(Document document, ESRObject.ESRObjectBuilder esrObjectBuilder);

    /**
     * Fluent setter that returns this, so it can be chained onto construction.
     */
    public AbstractSchemaExtractor withSharedArtifactRegistry(
        SharedArtifactRegistry sharedArtifactRegistry,
        String extension,
        TrackedObjectType piTrackedObjectType
    ) {
        this.sharedArtifactRegistry = sharedArtifactRegistry;
        this.extension = extension;
        this.piTrackedObjectType = piTrackedObjectType;
        return this;
    }

    @Override
    public ExtractedSchema extract(byte[] objectPayload) {
        return extract(objectPayload, getInternalSchemaPath());
    }

    @Override
    public ExtractedSchema extract(byte[] objectPayload, String xpath) {
        ExtractedSchema extractedSchema = new ExtractedSchema();
        try {
            // The owning object is built before the schema payload, and both read the same parsed
            // document.
            Document document = XmlJdom2Utils.getDocument(objectPayload);
            extractedSchema.setOwningObject(createOwningObject(document));
            extractedSchema.setSchemaPayload(extractSchemaPayload(document, xpath));
        } catch (IOException | JDOMException ex) {
            String errorMessage = String.format("Error occurred while parsing %s, reason: %s", getTypeString(), ex.getMessage());
            log.error(errorMessage, ex);
            throw new ConversionException(errorMessage);
        }

        // The lookup needs the owning object's name, so it can only run after parsing; a null
        // result keeps the extracted payload.
        if (sharedArtifactRegistry != null) {
            byte[] sharedArtifactPayload = sharedArtifactRegistry.matchWithSharedArtifact(
                MigrationUtils.buildScriptFullName(extractedSchema.getOwningObject(), extension),
                TrackedObjectType.SCHEMA,
                extractedSchema.getOwningObject().getFullName(),
                piTrackedObjectType
            );
            if (sharedArtifactPayload != null) {
                extractedSchema.setSchemaPayload(sharedArtifactPayload);
            }
        }

        return extractedSchema;
    }

    protected byte[] extractSchemaPayload(Document document, String internalSchemaPath) throws IOException {
        // The XPath is evaluated against the whole document, and no match is a hard failure rather
        // than an empty payload.
        Element schemaElement = XmlJdom2Utils.getSingleElementByXPath(document, internalSchemaPath)
            .orElseThrow(() -> new IllegalStateException(format(
                "%s document doesn't contain xsd schema under the path: %s",
                getTypeString(),
                internalSchemaPath
            )));
        // Mutates the element in place before it is serialised, so the returned bytes carry the
        // corrected values.
        updateIncorrectValuesInSchema(schemaElement);
        String xmlElement = XmlJdom2Utils.xmlElementToString(schemaElement);
        // Encoded explicitly as UTF-8, independent of the platform default charset.
        return xmlElement.getBytes(StandardCharsets.UTF_8);
    }

    protected String getKeyElementPath() {
        return KEY_ELEMENT_PATH;
    }

    /**
     * Key data supplies the id, type, name and namespace; the other steps add further fields, and
     * the linked objects come last.
     */
    private ESRObject createOwningObject(Document document) {
        ESRObject.ESRObjectBuilder esrObjectBuilder = ESRObject.builder();
        this.getAndProcessKeyElementData(document, esrObjectBuilder);
        this.processXmlPayloadNsElementData(document, esrObjectBuilder);
        this.processVcElementData(document, esrObjectBuilder);
        this.processLinkedObjects(document, esrObjectBuilder);
        return esrObjectBuilder.build();
    }

    private void getAndProcessKeyElementData(Document document, ESRObject.ESRObjectBuilder esrObjectBuilder) {
        String path = getKeyElementPath();
        // When no key element matches, the object id, type, name and namespace all stay unset, and
        // no exception is raised.
        Optional<Element> keyElement = XmlJdom2Utils.getSingleElementByXPath(document, path);
        keyElement.ifPresent(el -> new KeyElementProcessor(getTypeString(), getPITypeString(), getTrackedObjectType()).processKeyElementData(el, esrObjectBuilder));
    }

    private void processVcElementData(Document document, ESRObject.ESRObjectBuilder esrObjectBuilder) {
        String path = "//*[local-name()='idInfo']/*[local-name()='vc']";
        Optional<Element> vcElement = XmlJdom2Utils.getSingleElementByXPath(document, path);

        // swcGuid fills swcId and caption fills swcName; either attribute may be absent without
        // affecting the other.
        vcElement
            .flatMap(el -> XmlJdom2Utils.getAttribute(el, "swcGuid"))
            .ifPresent(attribute -> esrObjectBuilder.swcId(attribute.getValue()));

        vcElement
            .flatMap(el -> XmlJdom2Utils.getAttribute(el, "caption"))
            .ifPresent(attribute -> esrObjectBuilder.swcName(attribute.getValue()));
    }

    private void processXmlPayloadNsElementData(Document document, ESRObject.ESRObjectBuilder esrObjectBuilder) {
        String path = "//*[local-name()='xmlPayloadNs']";
        Optional<Element> xmlPayloadNsElement = XmlJdom2Utils.getSingleElementByXPath(document, path);

        xmlPayloadNsElement.ifPresent(element -> esrObjectBuilder.xmlPayloadNs(element.getValue()));
    }

    private void updateIncorrectValuesInSchema(Element schemaElement) {
        // XPath compares maxOccurs numerically, so "100000" is rewritten to "unbounded" while
        // "99999" is kept; "unbounded" converts to NaN and never matches.
        String path = "//*[local-name()='element' and @maxOccurs > 99999]";
        XmlJdom2Utils.getElementsByXPath(schemaElement, path)
            .forEach(element -> element.setAttribute("maxOccurs", "unbounded"));
    }

    /**
     * Reads a key element into a builder against one expected typeID; subclasses reuse it for
     * linked keys with different labels and types.
     */
    @AllArgsConstructor
    protected static class KeyElementProcessor {

        private final String typeString;

        private final String piTypeString;

        private final TrackedObjectType trackedObjectType;

        public void processKeyElementData(Element keyElement, ESRObject.ESRObjectBuilder esrObjectBuilder) {
            // The oid is optional, and without it objectId stays unset.
            XmlJdom2Utils.getAttribute(keyElement, "oid").ifPresent(attribute -> esrObjectBuilder.objectId(attribute.getValue()));
            processDocumentType(keyElement, esrObjectBuilder);
            processNameAndNamespace(keyElement, esrObjectBuilder);
        }

        private void processDocumentType(Element element, ESRObject.ESRObjectBuilder esrObjectBuilder) {
            // typeID is required: a value equal to piTypeString sets objectType, "FOLDER" is
            // accepted but leaves objectType null, and any other value throws. With "ifmtypedef"
            // expected, "ifmmessage" would throw.
            Attribute attribute = XmlJdom2Utils.getAttribute(element, "typeID")
                .orElseThrow(() -> new IllegalStateException(format(
                    "%s definition doesn't contain element key with attribute typeID",
                    typeString
                )));

            String typeContent = attribute.getValue();
            if (typeContent.equals(piTypeString)) {
                esrObjectBuilder.objectType(trackedObjectType);
            } else if (!"FOLDER".equals(typeContent)) {
                throw new IllegalStateException(String.format("Invalid type of %s: %s", typeString, typeContent));
            }
        }

        private void processNameAndNamespace(Element keyElement, ESRObject.ESRObjectBuilder esrObjectBuilder) {
            // Only direct children named elem count: the first gives the name and the second the
            // namespace, so <elem>T</elem><elem>urn:x</elem> yields name T and namespace urn:x;
            // any further ones are ignored.
            List<Element> elements = keyElement.getChildren().stream()
                .filter(element -> "elem".equals(element.getName()))
                .collect(Collectors.toList());
            if (!elements.isEmpty()) {
                esrObjectBuilder.name(elements.get(0).getValue());
            }
            if (elements.size() > 1) {
                esrObjectBuilder.namespace(elements.get(1).getValue());
            }
        }

    }

}
