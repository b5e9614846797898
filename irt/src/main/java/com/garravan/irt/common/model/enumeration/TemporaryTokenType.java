package com.garravan.irt.common.model.enumeration;

/**
 * Tells which kind of payload a temporary token carries.
 */
public enum TemporaryTokenType {

    /**
     * Single value is passed
     */
    SINGLE_VALUE_TOKEN,
    /**
     * organizationId and id are passed
     */
    ORGANIZATION_ID_AND_OBJECT_ID_TOKEN,
    /**
     * Objects for comparison are passed
     */
    OBJECTS_COMPARISON_TOKEN,
    /**
     * Collection of values is passed
     */
    VALUES_COLLECTION_TOKEN
}
