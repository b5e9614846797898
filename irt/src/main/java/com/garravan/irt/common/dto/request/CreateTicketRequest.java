/*
 * Mutable ticket-creation request carrying alert and object ids, ticket metadata and several
 * landscape ids, from which getMainLandscapeId picks one according to the ticket type.
 */
package com.garravan.irt.common.dto.request;

import com.garravan.irt.common.model.enumeration.TicketType;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

@Getter
@Setter
@ToString
public class CreateTicketRequest {

    private List<String> alertIds;
    private List<String> cttProObjectIds;
    private boolean createTestCaseAutomatically;
    private String name;
    private TicketType ticketType;
    private String descriptionLog;
    private String inboundMessage;
    private String assigneeEmail;
    private String sourceLandscapeId;
    private String targetLandscapeId;
    private String migrationLandscapeId;
    private String releaseId;
    private String externalTicketId;
    private String externalTicketLink;
    private String previousTicketId;
    private String transportId;
    private String oldTicketId;

    /**
     * Returns targetLandscapeId for DEVELOPMENT, migrationLandscapeId for MIGRATION, and null for
     * any other type or when ticketType is null; sourceLandscapeId is never chosen.
     */
    public String getMainLandscapeId() {
        String landscapeId = null;
        // Calling equals on the constant keeps a null ticketType from throwing.
        if (TicketType.DEVELOPMENT.equals(ticketType)) {
            landscapeId = targetLandscapeId;
        } else if (TicketType.MIGRATION.equals(ticketType)) {
            landscapeId = migrationLandscapeId;
        }
        return landscapeId;
    }
}
