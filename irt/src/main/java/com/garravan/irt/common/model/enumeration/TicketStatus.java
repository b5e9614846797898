/*
 * Ticket workflow statuses with display names, grouped into workflows and tied to the ticket types
 * that use them. With the object shape, Jackson writes a status as an object of its getters id,
 * name and usedByTypeIds, and fromValue reads either that object or the bare constant name. The
 * deprecated statuses form the common workflow used by the deprecated ticket types.
 */
package com.garravan.irt.common.model.enumeration;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum TicketStatus {

    //THE USAGE OF THIS STATUSES IS DEPRECATED
    @Deprecated
    TO_DO("To Do"),
    @Deprecated
    IN_PROGRESS("In Progress"),
    @Deprecated
    BLOCKED("Blocked"),
    @Deprecated
    IN_REVIEW("In Review"),
    @Deprecated
    DONE("Done"),
    @Deprecated
    RESOLVED("Resolved"),
    @Deprecated
    CLOSED("Closed"),

    PREPARED("Prepared"),
    IN_DEVELOPMENT("In development"),
    IN_TRANSPORT("In transport"),
    MIGRATED("Migrated"),
    IN_PRODUCTION("In production"),
    CANCELED("Canceled"),
    COMPLETED("Completed");

    /**
     * Display name such as "In transport"; fromValue compares it only for an object without an id.
     */
    private String name;

    TicketStatus(String name) {
        this.name = name;
    }

    /**
     * A string node matches the constant name, e.g. "IN_TRANSPORT"; an object matches on id when
     * present, else on display name, e.g. {"name":"In transport"} gives IN_TRANSPORT. An object
     * with both keys is matched on id alone, and any other node type or no match gives null.
     */
    @JsonCreator
    public static TicketStatus fromValue(final JsonNode jsonNode) {
        for (TicketStatus ticketStatus : TicketStatus.values()) {
            switch (jsonNode.getNodeType()) {
                case STRING:
                    if (ticketStatus.name().equals(jsonNode.asText())) {
                        return ticketStatus;
                    }
                    break;
                case OBJECT:
                    if (jsonNode.has("id")) {
                        if (ticketStatus.getId().equals(jsonNode.get("id").asText())) {
                            return ticketStatus;
                        }
                    } else if (jsonNode.has("name")) {
                        if (ticketStatus.name.equals(jsonNode.get("name").asText())) {
                            return ticketStatus;
                        }
                    }
            }
        }
        return null;
    }

    public static TicketStatus[] commonWorkflowStatuses() {
        return new TicketStatus[]{TO_DO, IN_PROGRESS, BLOCKED, IN_REVIEW, DONE, RESOLVED, CLOSED};
    }

    /**
     * IN_TRANSPORT belongs both to this workflow and to the migration workflow; each call builds a
     * new array.
     */
    public static TicketStatus[] developmentWorkflowStatuses() {
        return new TicketStatus[]{IN_DEVELOPMENT, IN_TRANSPORT, IN_PRODUCTION, COMPLETED};
    }

    public static TicketStatus[] migrationWorkflowStatuses() {
        return new TicketStatus[]{PREPARED, IN_TRANSPORT, MIGRATED};
    }

    /**
     * Returns the constant name, so a serialized id reads back through fromValue.
     */
    public String getId() {
        return name();
    }

    @JsonIgnore
    public TicketType[] usedByTypes() {
        // Mirrors TicketType.availableStatuses but is kept separately, so a workflow change needs
        // both updated. Every constant has a case; the throw is reached only by a constant added
        // without one.
        switch (this) {
            case TO_DO:
            case IN_PROGRESS:
            case BLOCKED:
            case IN_REVIEW:
            case DONE:
            case RESOLVED:
            case CLOSED:
                return TicketType.commonTypes();
            case CANCELED:
            case IN_DEVELOPMENT:
            case IN_TRANSPORT:
                return new TicketType[]{TicketType.MIGRATION, TicketType.DEVELOPMENT};
            case PREPARED:
            case MIGRATED:
                return new TicketType[]{TicketType.MIGRATION};
            case IN_PRODUCTION:
            case COMPLETED:
                return new TicketType[]{TicketType.DEVELOPMENT};
        }
        throw new IllegalArgumentException("Unexpected ticket status: " + this);
    }

    public List<String> getUsedByTypeIds() {
        List<String> usedByTypeIds = new ArrayList<>();
        for (TicketType type : usedByTypes()) {
            usedByTypeIds.add(type.getId());
        }
        return usedByTypeIds;
    }

    public String getName() {
        return name;
    }
}
