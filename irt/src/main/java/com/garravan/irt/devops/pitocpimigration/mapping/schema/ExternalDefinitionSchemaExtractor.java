/*
 * Extracts the XSD schema held in an external definition under content/extdef/xml and records no
 * linked objects. The owning key's typeID must be "ifmextdef" or FOLDER. A second public path lets
 * callers take a WSDL definitions element through extract(byte[], String).
 */
package com.garravan.irt.devops.pitocpimigration.mapping.schema;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.devops.pitocpimigration.model.mapping.ESRObject;
import com.garravan.irt.devops.pitocpimigration.sharedartifacts.SharedArtifactRegistry;

import org.jdom2.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.garravan.irt.common.model.enumeration.TrackedObjectType.EXTERNAL_DEFINITION;

public class ExternalDefinitionSchemaExtractor extends AbstractSchemaExtractor {

    private static final Logger log = LoggerFactory.getLogger(ExternalDefinitionSchemaExtractor.class);

    /**
     * Default path, returned by getInternalSchemaPath and used by extract(byte[]).
     */
    public static final String INTERNAL_SCHEMA_PATH_FOR_XSD = "//*[local-name()='content']/*[local-name()='extdef']/*[local-name()='xml']/*[local-name()='schema']";

    /**
     * Pass this to extract(byte[], String) to serialise the whole definitions element instead of a
     * schema; the maxOccurs correction still runs on it.
     */
    public static final String INTERNAL_SCHEMA_PATH_FOR_WSDL = "//*[local-name()='content']/*[local-name()='extdef']/*[local-name()='xml']/*[local-name()='definitions']";

    private static final String TYPE_STRING = "External definitions";

    private static final String PI_TYPE_STRING = "ifmextdef";

    private static final TrackedObjectType TRACKED_OBJECT_TYPE = EXTERNAL_DEFINITION;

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
        return INTERNAL_SCHEMA_PATH_FOR_XSD;
    }

    @Override
    protected void processLinkedObjects(Document document, ESRObject.ESRObjectBuilder esrObjectBuilder) {
        // do nothing
    }

    /**
     * Shortcut that fixes the registry match type to EXTERNAL_DEFINITION.
     */
    public AbstractSchemaExtractor withSharedArtifactRegistry(SharedArtifactRegistry sharedArtifactRegistry, String extension) {
        return withSharedArtifactRegistry(sharedArtifactRegistry, extension, EXTERNAL_DEFINITION);
    }
}
