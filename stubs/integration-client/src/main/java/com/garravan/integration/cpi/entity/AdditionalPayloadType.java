// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.cpi.entity;

/**
 * Where an additional payload of a message processing log comes from.
 */
public enum AdditionalPayloadType {
    PERSISTED_MESSAGE,
    MPL_ATTACHMENT,
    DATA_STORE_ENTRY
}
