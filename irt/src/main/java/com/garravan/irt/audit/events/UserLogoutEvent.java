/*
 * Formats the audit header from the username, and the body from the username and the organization
 * id.
 */
package com.garravan.irt.audit.events;

import lombok.EqualsAndHashCode;

/**
 * Audit event for a user signing out.
 */
@EqualsAndHashCode(callSuper = true)
public class UserLogoutEvent extends AuditEvent {

    private static final String USER_LOGOUT_HEADER = "User %s has been logged out";
    private static final String USER_LOGOUT_BODY = "User details: username: %s, organization id: %s";

    public UserLogoutEvent(Object source, String username, String organizationId) {
        super(source, username, organizationId);
    }

    @Override
    public String createMessageHeader() {
        // For username "u1" this gives "User u1 has been logged out".
        return String.format(USER_LOGOUT_HEADER, getUsername());
    }

    @Override
    public String createMessageBody() {
        return String.format(USER_LOGOUT_BODY, getUsername(), getOrganizationId());
    }
}
