/*
 * Ticket types with display names, each tied to the workflow of statuses it may take. Jackson
 * writes a type as an object with id, name and idsOfAvailableStatuses, and fromValue accepts that
 * object or the bare constant name. The four deprecated types share the common workflow, while
 * DEVELOPMENT and MIGRATION each have their own.
 */
package com.garravan.irt.common.model.enumeration;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum TicketType {

    //THE USAGE OF THIS TYPES IS DEPRECATED
    @Deprecated
    INCIDENT("Incident"),
    @Deprecated
    SERVICE_REQUEST("Service Request"),
    @Deprecated
    CHANGE_REQUEST("Change Request"),
    @Deprecated
    GAP("Gap"),

    DEVELOPMENT("Development"),
    MIGRATION("Migration");

    private String name;

    TicketType(String name) {
        this.name = name;
    }

    /**
     * Same lookup as TicketStatus.fromValue: a string node matches the constant name, e.g.
     * "MIGRATION"; an object matches on id if present, else on display name, e.g. {"name":"Service
     * Request"}; anything else gives null.
     */
    @JsonCreator
    public static TicketType fromValue(final JsonNode jsonNode) {

        for (TicketType ticketType : TicketType.values()) {
            switch (jsonNode.getNodeType()) {
                case STRING:
                    if (ticketType.name().equals(jsonNode.asText())) {
                        return ticketType;
                    }
                    break;
                case OBJECT:
                    if (jsonNode.has("id")) {
                        if (ticketType.getId().equals(jsonNode.get("id").asText())) {
                            return ticketType;
                        }
                    } else if (jsonNode.has("name")) {
                        if (ticketType.name.equals(jsonNode.get("name").asText())) {
                            return ticketType;
                        }
                    }
            }
        }
        return null;
    }

    /**
     * TicketStatus.usedByTypes returns this array for every deprecated status.
     */
    public static TicketType[] commonTypes() {
        return new TicketType[]{INCIDENT, CHANGE_REQUEST, SERVICE_REQUEST, GAP};
    }

    public String getId() {
        return name();
    }

    /**
     * The default is reached only by a constant added without a case.
     */
    @JsonIgnore
    private TicketStatus[] availableStatuses() {
        switch (this) {
            case INCIDENT:
            case SERVICE_REQUEST:
            case CHANGE_REQUEST:
            case GAP:
                return TicketStatus.commonWorkflowStatuses();
            case DEVELOPMENT:
                return TicketStatus.developmentWorkflowStatuses();
            case MIGRATION:
                return TicketStatus.migrationWorkflowStatuses();
            default:
                throw new IllegalArgumentException("Unexpected ticket type: " + this);
        }
    }

    /**
     * Turns the workflow array into constant names, e.g. MIGRATION gives [PREPARED, IN_TRANSPORT,
     * MIGRATED].
     */
    public List<String> getIdsOfAvailableStatuses() {
        List<String> idsOfAvailableStatuses = new ArrayList<>();
        for (TicketStatus status : availableStatuses()) {
            idsOfAvailableStatuses.add(status.getId());
        }
        return idsOfAvailableStatuses;
    }

    public String getName() {
        return name;
    }
}
