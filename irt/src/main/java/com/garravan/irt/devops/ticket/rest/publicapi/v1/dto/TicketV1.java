/*
 * Public v1 view of a ticket as built by the mapper; enums are exposed as strings, and the
 * internal descriptionLog appears as description.
 */
package com.garravan.irt.devops.ticket.rest.publicapi.v1.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class TicketV1 {

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private String id;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private String technicalTicketId;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private String name;

    private String externalTicketId;

    private String externalTicketLink;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private String testingTemplateId;

    private String releaseId;

    /**
     * Holds the enum constant name, e.g. "DEVELOPMENT", or null when the ticket had no type.
     */
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private String ticketType;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private String status;

    private String description;

    private String assigneeEmail;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private Date creationDate;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private String createdBy;

    /**
     * A HashSet copy of the ticket's set, or null.
     */
    private Set<String> targetSystemsToApplyImport;

    /**
     * A primitive, so it defaults to false and is never null.
     */
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private boolean readyForImport;
}
