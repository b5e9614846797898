/*
 * Mutable result of one extraction, holding the owning object and the schema bytes, and filled in
 * step by step by the extractor.
 */
package com.garravan.irt.devops.pitocpimigration.mapping.schema;

import com.garravan.irt.devops.pitocpimigration.model.mapping.ESRObject;

import lombok.ToString;

/**
 * toString prints only the owning object, so payload bytes never reach log output through it.
 */
@ToString(onlyExplicitlyIncluded = true)
public class ExtractedSchema {

    @ToString.Include
    private ESRObject owningObject;

    private byte[] schemaPayload;

    public ESRObject getOwningObject() {
        return owningObject;
    }

    public byte[] getSchemaPayload() {
        return schemaPayload;
    }

    public void setOwningObject(final ESRObject owningObject) {
        this.owningObject = owningObject;
    }

    public void setSchemaPayload(final byte[] schemaPayload) {
        this.schemaPayload = schemaPayload;
    }
}
