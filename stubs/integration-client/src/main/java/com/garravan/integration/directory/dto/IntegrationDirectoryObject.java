// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.directory.dto;

/**
 * An Integration Directory object that has a key.
 */
public interface IntegrationDirectoryObject {

    IntegrationDirectoryObjectId getId();

    default String getIdAsString() {
        IntegrationDirectoryObjectId id = getId();
        return id == null ? null : id.asString();
    }
}
