// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.cpi.entity.runtime_artifacts;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class IntegrationContent implements java.io.Serializable {

    private String deployedBy;

    private java.util.Date deployedOn;

    private String id;

    private String name;

    private String status;

    private String type;

    private String version;

    /** The artifact whose id (technical name) is the given one, or null. */
    public static IntegrationContent searchByTechnicalName(java.util.List<IntegrationContent> contents, String technicalName) {
        if (contents == null) {
            return null;
        }
        for (IntegrationContent content : contents) {
            if (content.getId() != null && content.getId().equals(technicalName)) {
                return content;
            }
        }
        return null;
    }

    /** This artifact (for mapping functions that need the object itself). */
    @com.fasterxml.jackson.annotation.JsonIgnore
    public IntegrationContent getSelf() {
        return this;
    }
}
