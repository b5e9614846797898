/*
 * Audit event for a password change: the inherited username is the acting user, and
 * withTargetUserAccount supplies the account whose password changed; header and body are built
 * from the two public format templates.
 */
package com.garravan.irt.audit.events;

import lombok.EqualsAndHashCode;
import lombok.Getter;

@Getter
@EqualsAndHashCode(callSuper = true)
public class PasswordUpdatedEvent extends AuditEvent {

    public static final String PASSWORD_UPDATED_HEADER = "Password of user %s has been changed";
    public static final String PASSWORD_UPDATED_BODY = "Password of user: '%s' has been changed by user: '%s'.";

    private String targetUserAccount;

    public PasswordUpdatedEvent(Object source, String username, String organizationId) {
        super(source, username, organizationId);
    }

    public PasswordUpdatedEvent withTargetUserAccount(String username) {
        targetUserAccount = username;
        return this;
    }

    @Override
    public String createMessageBody() {
        // Arguments follow the template order, target account first and acting user second; an
        // unset target is formatted as null.
        return String.format(PASSWORD_UPDATED_BODY, targetUserAccount, getUsername());
    }

    @Override
    public String createMessageHeader() {
        return String.format(PASSWORD_UPDATED_HEADER, targetUserAccount);
    }
}
