// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.apimgmt.entity;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class KeyMapEntryValue {

    private String mapName;

    private String name;

    private String value;

    public KeyMapEntryValue(String mapName, String name, String value) {
        this.mapName = mapName;
        this.name = name;
        this.value = value;
    }
}
