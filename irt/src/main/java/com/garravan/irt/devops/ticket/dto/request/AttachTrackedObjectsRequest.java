/*
 * Carries the parameters of one attach operation: organization and ticket, tracked object ids,
 * source group ids and boolean switches. Lombok generates accessors, both constructors and a
 * builder, and unset booleans default to false.
 */
package com.garravan.irt.devops.ticket.dto.request;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class AttachTrackedObjectsRequest implements Serializable {

    private String organizationId;
    private String ticketId;
    private List<String> trackedObjectIds;
    private Set<String> sourceTrackedObjectGroupIds;
    private boolean validateTicketStatus;
    private boolean validateObjectLicense;
    private boolean useLatestVersions;
    private boolean objectsToAttachAreFromTargetTransportItems;
    private boolean addSourceTrackedObjectGroupIdsToTicket;
}
