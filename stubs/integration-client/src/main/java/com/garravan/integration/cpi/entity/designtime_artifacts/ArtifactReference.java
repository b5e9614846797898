// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.cpi.entity.designtime_artifacts;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class ArtifactReference {

    private String bundleSymbolicName;

    private String packageTechnicalName;

    private String type;
}
