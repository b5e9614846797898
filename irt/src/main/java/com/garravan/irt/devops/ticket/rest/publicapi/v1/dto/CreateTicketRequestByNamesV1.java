/*
 * Carries the body of a ticket-creation request in which the target landscape and the tracked
 * objects are given by name, while the id-based request takes GUIDs instead. Lombok supplies the
 * getters, setters and toString, and the class holds no logic of its own.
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
public class CreateTicketRequestByNamesV1 {

    /**
     * The 300-character limit is only stated in the schema text; nothing in this class checks it
     * or rejects a null name.
     */
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "Name of the ticket, max 300 characters")
    private String name;

    @Schema(description = "External ticket identifier, max 300 characters")
    private String externalTicketId;

    @Schema(description = "External ticket link, must be a valid URI, max 2000 characters")
    private String externalTicketLink;

    @Schema(description = "Description of the ticket")
    private String description;

    @Schema(description = "Assignee user email, max 100 characters")
    private String assigneeEmail;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "Name of the landscape that should be chosen for the ticket. When you work with CPI/API mgmt " +
        "composite landscapes, define here the name of the particular binary landscape")
    private String landscapeName;

    @Schema(description = "Identifier (GUID) of Release object in Acme Tool")
    private String releaseId;

    /**
     * Names are kept as given, in order and with any duplicates; nothing here resolves them.
     */
    @Schema(description = "List of tracked object names that should be attached to the ticket during its creation. " +
        "Tracked objects will be found by that list of names from specified source Agent System")
    private List<String> trackedObjectNames;
}
