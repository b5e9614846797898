/*
 * Contract for parsing an object payload into its owner and schema bytes, optionally at a
 * caller-given XPath.
 */
package com.garravan.irt.devops.pitocpimigration.mapping.schema;

public interface SchemaExtractor {

    ExtractedSchema extract(byte[] objectPayload);

    ExtractedSchema extract(byte[] objectPayload, String xpath);

}
