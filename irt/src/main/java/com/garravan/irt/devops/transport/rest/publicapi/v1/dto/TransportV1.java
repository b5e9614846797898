/*
 * Holds the transport payload returned by the version-one public API. Lombok generates its
 * getters, setters and toString, and the Schema annotations describe each field in the OpenAPI
 * documentation. The version-one struct mapper fills it and stores dates and status as strings.
 */
package com.garravan.irt.devops.transport.rest.publicapi.v1.dto;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

@Getter
@Setter
@ToString
public class TransportV1 {

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "Identifier (guid) of transport")
    private String id;
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "Technical identifier of transport (i.e. ISSUE-<number>)")
    private String technicalTransportId;
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "Landscape identifier (guid)")
    private String landscapeId;
    /**
     * The field holds the domain status's name() string rather than an enum type, so new status
     * values pass through without changing this class.
     */
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "Transport status")
    private String status;
    @Schema(description = "Batch identifier, used to group transports that are related to same batch import. " +
        "Initialized only after the batch import attempt.")
    private String batchId;
    @Schema(description = "Identification of active stage for transport. " +
        "Only active transports are operational (i.e. it's possible to perform status transition actions with them)")
    private boolean active;
    /**
     * The field is boxed so it can be null, since the mapper copies getValid() unchanged.
     */
    @Schema(description = "Validation result (as boolean)")
    private Boolean valid;
    /**
     * Although marked required, this stays null when the domain creation date is null, because the
     * mapper formats only a present date.
     */
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "Creation date, format: yyyy-MM-dd'T'HH:mm:ss.SSSZ")
    private String creationDate;
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "Username (email) of creator")
    private String createdBy;
    @Schema(description = "Username (email) of transport executor")
    private String importedBy;
    /**
     * The explicit false matches the primitive default, and the mapper overwrites it on every
     * conversion.
     */
    @Schema(description = "Identifier of readiness for import")
    private boolean possibleToImport = false;
    @Schema(description = "Identifier of readiness for rollback")
    private boolean possibleToRollback = false;
    @Schema(description = "Identifier of readiness for import completion")
    private boolean possibleToCompleteTransport = false;
    /**
     * This is null when the domain transport has no item list, because the mapper does not replace
     * null with an empty list.
     */
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "Transport items")
    private List<TransportItemV1> transportItems;
    @Schema(description = "Error message from transport process")
    private String transportProcessErrorMessage;
    @Schema(description = "Non-blocking warning")
    private String warningMessage;
}
