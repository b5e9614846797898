// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.cpi.entity.designtime_artifacts;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class ArtifactResource {

    private String resourceCategory;

    private String resourceExtension;

    private String resourceLocation;

    private String resourceName;

    private String resourceType;
}
