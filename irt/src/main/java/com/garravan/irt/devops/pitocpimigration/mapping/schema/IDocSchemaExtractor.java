/*
 * Extracts the schema from an IDoc export, where it sits in a definitions/types block under
 * xmlcontent, and records no linked objects. The owning key's typeID must be "idoc" or FOLDER; any
 * other value throws while the owner is built.
 */
package com.garravan.irt.devops.pitocpimigration.mapping.schema;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.devops.pitocpimigration.model.mapping.ESRObject;
import com.garravan.irt.devops.pitocpimigration.sharedartifacts.SharedArtifactRegistry;

import org.jdom2.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.garravan.irt.common.model.enumeration.TrackedObjectType.IDOC;

public class IDocSchemaExtractor extends AbstractSchemaExtractor {

    private static final Logger log = LoggerFactory.getLogger(IDocSchemaExtractor.class);

    private static final String TYPE_STRING = "IDoc";

    private static final String PI_TYPE_STRING = "idoc";

    private static final TrackedObjectType TRACKED_OBJECT_TYPE = IDOC;

    /**
     * The same path as the RFC message extractor: content/xmlcontent/definitions/types/schema.
     */
    private static final String INTERNAL_SCHEMA_PATH = "//*[local-name()='content']/*[local-name()='xmlcontent']/*[local-name()='definitions']/*[local-name()='types']/*[local-name()='schema']";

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
        return INTERNAL_SCHEMA_PATH;
    }

    @Override
    protected void processLinkedObjects(Document document, ESRObject.ESRObjectBuilder esrObjectBuilder) {
        // do nothing
    }

    /**
     * Shortcut that fixes the registry match type to IDOC.
     */
    public AbstractSchemaExtractor withSharedArtifactRegistry(SharedArtifactRegistry sharedArtifactRegistry, String extension) {
        return withSharedArtifactRegistry(sharedArtifactRegistry, extension, IDOC);
    }
}
