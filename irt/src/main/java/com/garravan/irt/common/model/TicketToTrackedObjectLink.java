/*
 * Lombok entity linking a ticket to a tracked object, also carrying a group id and an attachment
 * flag and time, which toString leaves out.
 */
package com.garravan.irt.common.model;

import java.util.Date;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode(callSuper = false, onlyExplicitlyIncluded = true)
@ToString
public class TicketToTrackedObjectLink extends AbstractEntity {

    /**
     * Equality uses only ticketId and trackedObjectId, so two links for the same pair are equal
     * whatever their group or attachment state.
     */
    @EqualsAndHashCode.Include
    private String ticketId;

    @EqualsAndHashCode.Include
    private String trackedObjectId;

    @ToString.Exclude
    private String groupId;

    @ToString.Exclude
    private boolean attached;

    @ToString.Exclude
    private Date attachedAt;

    public TicketToTrackedObjectLink getSelf() {
        return this;
    }
}
