// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.directory.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

/**
 * An Integration Directory object that has a key (serialisable, so that it can be deep-copied).
 */
public interface IntegrationDirectoryObject extends Serializable {

    @JsonIgnore
    IntegrationDirectoryObjectId getId();

    @JsonIgnore
    default String getIdAsString() {
        IntegrationDirectoryObjectId id = getId();
        return id == null ? null : id.asString();
    }
}
