// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.cpi.entity.designtime_artifacts;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class CreateOrUpdatePackageRequest {

    private String country;

    private String displayName;

    private String industry;

    private String keyword;

    private String lineOfBusiness;

    private String product;

    private String shortDescription;

    private String technicalName;

    private String vendor;

    private String version;
}
