/*
 * Event for removing a user, identified by technical id within an organization, with the inherited
 * executor, date and batch flag. Two constructors exist: one passes full base data, one leaves
 * executor and date unset.
 */
package com.garravan.irt.common.model.event;

import lombok.Getter;

import java.util.Date;

@Getter
public class UserDeletedEvent extends AbstractEvent {

    private final String technicalId;
    private final String organizationId;

    public UserDeletedEvent(
        String executedBy,
        Date executionDate,
        boolean batchMode,
        String technicalId,
        String organizationId
    ) {
        super(executedBy, executionDate, batchMode);
        this.technicalId = technicalId;
        this.organizationId = organizationId;
    }

    /**
     * Both executedBy and executionDate are null here, so their getters return null.
     */
    public UserDeletedEvent(String technicalId, String organizationId, boolean batchMode) {
        super(null, null, batchMode);
        this.technicalId = technicalId;
        this.organizationId = organizationId;
    }
}
