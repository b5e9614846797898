// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.apimgmt.entity;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class ApiProxyMetaData {

    private String apiType;

    private boolean changed;

    private java.util.Date modificationDate;

    private String modifiedBy;

    private String name;

    private String state;

    private String title;

    private String version;

    private boolean versioned;
}
