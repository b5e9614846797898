/*
 * Public API view of an integration object's CPI data: its identifiers, names and version, and who
 * created, modified and deployed it and when. Lombok generates the accessors and toString. Fields
 * annotated REQUIRED are shown as required in the OpenAPI schema, and the others may be null.
 */
package com.garravan.irt.rest.publicapi.v1.dto.integrationobject;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.Date;

@Getter
@Setter
@ToString
public class CpiIntegrationObjectDataV1 {

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private String id;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "Id in CPI system")
    private String externalId;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private String technicalName;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private String displayedName;
    private String version;
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private Date creationDate;
    private String createdBy;
    private Date modificationDate;
    private String modifiedBy;
    private Date deploymentDate;
    private String deployedBy;
    private String status;

    /**
     * This is a primitive boolean, so it is never null and defaults to false when it is not set.
     */
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private boolean deployed;
}
