/*
 * Entity granting one message monitor filter role to a user, identified by the user's id.
 */
package com.garravan.irt.common.model;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * User by his/her id has the specified {messageMonitorFilterRole}.
 */
@NoArgsConstructor
@Getter
@Setter
@ToString(callSuper = true)
public class UserToMessageMonitorFilterRoleLink extends AbstractEntity {

    private String irtUserId;

    private String messageMonitorFilterRole;

    /**
     * Plain constructor setting both fields; the no-args constructor leaves them null for the
     * setters to fill.
     */
    public UserToMessageMonitorFilterRoleLink(String irtUserId, String messageMonitorFilterRole) {
        this.irtUserId = irtUserId;
        this.messageMonitorFilterRole = messageMonitorFilterRole;
    }
}
