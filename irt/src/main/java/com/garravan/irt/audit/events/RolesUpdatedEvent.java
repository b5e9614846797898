/*
 * Describes a change to one user account's roles as an audit event and renders it into a header
 * and a body. Callers construct it with the acting user and organization. They then chain
 * withTargetUserAccount, withRolesGranted and withRolesRevoked before the messages are built. The
 * role lists only grow, so calling a with-method twice appends to the list rather than replacing
 * it.
 */
package com.garravan.irt.audit.events;

import lombok.EqualsAndHashCode;
import lombok.Getter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@EqualsAndHashCode(callSuper = true)
public class RolesUpdatedEvent extends AuditEvent {

    /**
     * The %s is filled with the target account, not with the user who made the change.
     */
    public static final String ROLES_UPDATED_HEADER = "Roles for user '%s' were updated";

    @Getter
    private String targetUserAccount;
    @Getter
    private final List<String> rolesGranted = new ArrayList<>();
    @Getter
    private final List<String> rolesRevoked = new ArrayList<>();

    public RolesUpdatedEvent(Object object, String username, String organizationId) {
        super(object, username, organizationId);
    }


    public RolesUpdatedEvent withTargetUserAccount(String username) {
        this.targetUserAccount = username;
        return this;
    }

    /**
     * Adds to whatever is already in the list; passing a null collection makes addAll throw.
     */
    public RolesUpdatedEvent withRolesGranted(Collection<String> rolesGranted) {
        this.rolesGranted.addAll(rolesGranted);
        return this;
    }

    public RolesUpdatedEvent withRolesRevoked(Collection<String> rolesRevoked) {
        this.rolesRevoked.addAll(rolesRevoked);
        return this;
    }

    @Override
    public String createMessageBody() {
        String grantedRolesAsString = String.join(", ", getRolesGranted());

        String revokedRolesAsString = String.join(", ", getRolesRevoked());

        // Example: target "bob", acting user "alice", granted [ADMIN, AUDITOR] and nothing revoked
        // gives "Roles for user: 'bob' were changed by user: 'alice'. Roles granted: ADMIN,
        // AUDITOR. " with a trailing space.
        StringBuilder acc = new StringBuilder("Roles for user: '")
                .append(getTargetUserAccount())
                .append("' were changed by user: '")
                .append(getUsername())
                .append("'. ");
        // An empty list joins to an empty string, so that sentence is dropped; when both lists are
        // empty the body ends right after the acting user.
        if (!grantedRolesAsString.isEmpty()) {
            acc.append("Roles granted: ")
                    .append(grantedRolesAsString)
                    .append(". ");
        }

        if (!revokedRolesAsString.isEmpty()) {
            acc.append("Roles revoked: ")
                    .append(revokedRolesAsString)
                    .append(".");
        }
        return acc.toString();
    }

    @Override
    public String createMessageHeader() {
        // If withTargetUserAccount was never called, the header shows the text "null" in place of
        // the account.
        return String.format(ROLES_UPDATED_HEADER, getTargetUserAccount());
    }

}
