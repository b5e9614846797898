/*
 * Carries the body of a ticket-creation request that identifies the landscape and the tracked
 * objects by GUID. TicketStructMapperV1 turns it into the internal CreateTicketRequest and fixes
 * the ticket type there.
 */
package com.garravan.irt.devops.ticket.rest.publicapi.v1.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class CreateTicketRequestV1 {

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "Name of the ticket, max 300 characters")
    private String name;

    @Schema(description = "External ticket identifier, max 300 characters")
    private String externalTicketId;

    @Schema(description = "External ticket link, must be a valid URI, max 2000 characters")
    private String externalTicketLink;

    /**
     * Mapped to targetLandscapeId on the internal request.
     */
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "Identifier of the landscape that should be chosen for the ticket. When you work with CPI/API mgmt " +
        "composite landscapes, define here an id (GUID) of the particular binary landscape")
    private String landscapeId;

    /**
     * Mapped to descriptionLog, not to a field called description.
     */
    @Schema(description = "Description of the ticket")
    private String description;

    @Schema(description = "Assignee user email, max 100 characters")
    private String assigneeEmail;

    @Schema(description = "Identifier (GUID) of Release object in Acme Tool")
    private String releaseId;

    /**
     * Mapped to cttProObjectIds as a new list, so later changes to this list do not reach the
     * internal request; null stays null.
     */
    @Schema(description = "List of tracked object identifiers (GUIDs) that should be attached to the ticket during its creation")
    private List<String> trackedObjectIds;
}
