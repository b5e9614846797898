// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.directory.dto;

import java.io.Serializable;

/**
 * Key of an Integration Directory object (message header, channel, component or party key).
 */
public interface IntegrationDirectoryObjectId extends Serializable {

    /** The key in the directory's "|"-separated display form. */
    default String asString() {
        return toString();
    }
}
