/*
 * Extracts an RFC message schema from the same xmlcontent definitions/types/schema path the IDoc
 * extractor uses, and records no linked objects. The owning key is not taken from idInfo. It is
 * found among the inner-role links by the oid given at construction. The key's typeID must be
 * "rfcmsg" or FOLDER.
 */
package com.garravan.irt.devops.pitocpimigration.mapping.schema;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.devops.pitocpimigration.model.mapping.ESRObject;
import com.garravan.irt.devops.pitocpimigration.sharedartifacts.SharedArtifactRegistry;

import org.jdom2.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.garravan.irt.common.model.enumeration.TrackedObjectType.RFC_MESSAGE;
import static java.lang.String.format;

public class RfcMessageSchemaExtractor extends AbstractSchemaExtractor {

    private static final Logger log = LoggerFactory.getLogger(RfcMessageSchemaExtractor.class);

    private static final String TYPE_STRING = "RFC Message";

    private static final String PI_TYPE_STRING = "rfcmsg";

    private static final TrackedObjectType TRACKED_OBJECT_TYPE = RFC_MESSAGE;

    private static final String INTERNAL_SCHEMA_PATH = "//*[local-name()='content']/*[local-name()='xmlcontent']/*[local-name()='definitions']/*[local-name()='types']/*[local-name()='schema']";

    /**
     * Fixed per instance and inserted into the key XPath, so each oid needs its own extractor.
     */
    private final String rfcMessageOid;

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

    @Override
    protected String getKeyElementPath() {
        return format(
            "//*[local-name()='generic']/*[local-name()='lnks']/" +
                "*[local-name()='lnkRole' and @role='_inner']/*[local-name()='lnk']/" +
                "*[local-name()='key' and @oid='%s']", rfcMessageOid
        );
    }

    /**
     * Shortcut that fixes the registry match type to RFC_MESSAGE.
     */
    public AbstractSchemaExtractor withSharedArtifactRegistry(SharedArtifactRegistry sharedArtifactRegistry, String extension) {
        return withSharedArtifactRegistry(sharedArtifactRegistry, extension, RFC_MESSAGE);
    }

    public RfcMessageSchemaExtractor(final String rfcMessageOid) {
        this.rfcMessageOid = rfcMessageOid;
    }
}
