// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.cpi.entity.designtime_artifacts;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class CpiIntegrationDocument {

    private String contentType;

    private String description;

    private String displayedName;

    private String externalId;

    private String fileName;

    private java.util.Date modificationDate;

    private String modifiedBy;

    private String technicalName;

    private String trackedObjectType;

    private String url;

    private String version;
}
