// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.cpi.entity.designtime_artifacts;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class IntegrationPackage {

    private String displayedName;

    private String externalId;

    private java.util.Date modificationDate;

    private String modifiedBy;

    private String shortDescription;

    private String technicalName;

    private String vendor;

    private String version;
}
