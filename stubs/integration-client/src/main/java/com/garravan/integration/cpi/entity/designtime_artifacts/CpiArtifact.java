// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.cpi.entity.designtime_artifacts;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class CpiArtifact {

    private String createdBy;

    private java.util.Date creationDate;

    private boolean deployed;

    private String deployedBy;

    private java.util.Date deploymentDate;

    private String description;

    private String displayedName;

    private String externalId;

    private java.util.Date modificationDate;

    private String modifiedBy;

    private String packageExternalId;

    private String packageName;

    private String packageTechnicalName;

    private String status;

    private String technicalName;

    private String trackedObjectType;

    private String version;
}
