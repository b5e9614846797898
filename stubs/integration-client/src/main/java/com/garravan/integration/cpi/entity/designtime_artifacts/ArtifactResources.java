// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.cpi.entity.designtime_artifacts;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class ArtifactResources {

    private java.util.List<ArtifactReference> referenceList = new java.util.ArrayList<>();

    private java.util.List<ArtifactResource> resourceList = new java.util.ArrayList<>();
}
