/*
 * Extracts a data type's schema from the inner schema element nested under content/type/schema,
 * and collects linked objects through the inherited link scan. Each linked key is read as a data
 * type too, so only links whose typeID is "ifmtypedef" get an object type and are kept. FOLDER
 * links are dropped, and any other typeID throws.
 */
package com.garravan.irt.devops.pitocpimigration.mapping.schema;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.devops.pitocpimigration.model.mapping.ESRObject;
import com.garravan.irt.devops.pitocpimigration.sharedartifacts.SharedArtifactRegistry;

import org.jdom2.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.garravan.irt.common.model.enumeration.TrackedObjectType.DATA_TYPE;

public class DataTypeSchemaExtractor extends SchemaExtractorForObjectsWithLinkedObjects {

    private static final Logger log = LoggerFactory.getLogger(DataTypeSchemaExtractor.class);

    /**
     * The schema element sits inside an outer schema wrapper, and the path selects the inner one.
     */
    private static final String INTERNAL_SCHEMA_PATH = "//*[local-name()='content']/*[local-name()='type']/*[local-name()='schema']/*[local-name()='schema']";

    private static final String TYPE_STRING = "Data type";

    private static final String PI_TYPE_STRING = "ifmtypedef";

    private static final TrackedObjectType TRACKED_OBJECT_TYPE = DATA_TYPE;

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
    protected ESRObject createLinkedObject(Element keyElement) {
        ESRObject.ESRObjectBuilder esrObjectBuilder = ESRObject.builder();
        KeyElementProcessor keyElementProcessor = new KeyElementProcessor(TYPE_STRING, PI_TYPE_STRING, TRACKED_OBJECT_TYPE);
        keyElementProcessor.processKeyElementData(keyElement, esrObjectBuilder);
        return esrObjectBuilder.build();
    }

    /**
     * Shortcut that fixes the registry match type to DATA_TYPE.
     */
    public AbstractSchemaExtractor withSharedArtifactRegistry(SharedArtifactRegistry sharedArtifactRegistry, String extension) {
        return withSharedArtifactRegistry(sharedArtifactRegistry, extension, DATA_TYPE);
    }
}
