/*
 * Adds linked-object collection to the base extractor: every key under generic/lnks/lnkRole/lnk,
 * whatever its role, is converted by the subclass into an ESRObject, and the ones that end up
 * typed are set on the owner as a list.
 */
package com.garravan.irt.devops.pitocpimigration.mapping.schema;

import com.garravan.irt.devops.pitocpimigration.model.mapping.ESRObject;
import com.garravan.irt.devops.pitocpimigration.utils.XmlJdom2Utils;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SchemaExtractorForObjectsWithLinkedObjects extends AbstractSchemaExtractor {

    private static final Logger log = LoggerFactory.getLogger(SchemaExtractorForObjectsWithLinkedObjects.class);

    /**
     * Turns one link key element into an ESRObject, and may throw if its typeID is unexpected.
     */
    protected abstract ESRObject createLinkedObject(Element element);

    @Override
    protected void processLinkedObjects(Document document, ESRObject.ESRObjectBuilder esrObjectBuilder) {
        List<ESRObject> linkedObjects = new ArrayList<>();
        String path = "//*[local-name()='generic']/*[local-name()='lnks']/*[local-name()='lnkRole']/*[local-name()='lnk']/*[local-name()='key']";
        List<Element> linkedObjectElements = XmlJdom2Utils.getElementsByXPath(document, path);
        for (Element keyElement : linkedObjectElements) {
            ESRObject linkedObject = this.createLinkedObject(keyElement);
            // Keys with typeID FOLDER leave objectType null and are skipped; when none qualify, an
            // empty list is still set.
            if (linkedObject.getObjectType() != null) {
                linkedObjects.add(linkedObject);
            }
        }
        esrObjectBuilder.linkedObjects(linkedObjects);
    }
}
