// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.apimgmt.entity;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class KeyMapEntryMetaData {

    private boolean encrypted;

    private java.util.List<KeyMapEntryValue> keyMapEntryValues = new java.util.ArrayList<>();

    private java.util.Date modificationDate;

    private String modifiedBy;

    private String name;

    private String scope;
}
