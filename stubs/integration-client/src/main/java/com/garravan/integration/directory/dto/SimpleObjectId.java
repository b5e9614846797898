// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.directory.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Key of a directory object that is named by a single string (party, configuration scenario).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SimpleObjectId implements IntegrationDirectoryObjectId {

    private static final long serialVersionUID = 1L;

    private String value;

    @Override
    public String asString() {
        return value;
    }
}
