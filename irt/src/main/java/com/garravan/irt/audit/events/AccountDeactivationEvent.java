/*
 * Records the deactivation of a user account as an audit event. The target account is set through
 * the chainable withTargetUserAccount, and the header and body fill their templates from it and
 * from the acting username.
 */
package com.garravan.irt.audit.events;

import lombok.EqualsAndHashCode;

import static java.lang.String.format;

@EqualsAndHashCode(callSuper = true)
public class AccountDeactivationEvent extends AuditEvent {

    private static final String ACCOUNT_DEACTIVATION_HEADER = "User account %s has been deactivated";
    private static final String ACCOUNT_DEACTIVATION_BODY = "User account %s has been deactivated by user: '%s'.";

    private String targetUserAccount;

    public AccountDeactivationEvent(Object object, String username, String organizationId) {
        super(object, username, organizationId);
    }

    public AccountDeactivationEvent withTargetUserAccount(String username) {
        this.targetUserAccount = username;
        return this;
    }

    @Override
    public String createMessageBody() {
        // The target account fills the first placeholder and the acting username the quoted
        // second; an unset target prints as null.
        return format(ACCOUNT_DEACTIVATION_BODY, targetUserAccount, getUsername());
    }

    @Override
    public String createMessageHeader() {
        return format(ACCOUNT_DEACTIVATION_HEADER, targetUserAccount);
    }
}
