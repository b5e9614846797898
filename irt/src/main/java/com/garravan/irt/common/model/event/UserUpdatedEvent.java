/*
 * Event for a user change holding the user before and after, plus the organization id and the
 * inherited executor fields. Two constructors exist, the shorter leaving executor and date null.
 */
package com.garravan.irt.common.model.event;

import com.garravan.irt.common.model.User;
import lombok.Getter;

import java.util.Date;

@Getter
public class UserUpdatedEvent extends AbstractEvent {
    private final User oldUser;
    private final User updateUser;
    private final String organizationId;

    public UserUpdatedEvent(
        String executedBy,
        Date executionDate,
        boolean batchMode,
        User oldUser,
        User updateUser,
        String organizationId
    ) {
        super(executedBy, executionDate, batchMode);
        this.oldUser = oldUser;
        this.updateUser = updateUser;
        this.organizationId = organizationId;
    }

    /**
     * Shorter form without executor or date: both base fields stay null, and the batch flag is
     * last.
     */
    public UserUpdatedEvent(User oldUser, User updateUser, String organizationId, boolean batchMode) {
        super(null, null, batchMode);
        this.oldUser = oldUser;
        this.updateUser = updateUser;
        this.organizationId = organizationId;
    }
}
