/*
 * Describes the creation of an account as an audit event whose details are set after construction.
 * The constructor hands the source object, acting username and organization id to AuditEvent. Each
 * with* method stores one detail and returns the same instance, so calls can be chained. The
 * header and body methods read these details to build the message text.
 */
package com.garravan.irt.audit.events;

import com.garravan.irt.common.model.enumeration.AccountType;
import lombok.EqualsAndHashCode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import static java.lang.String.format;

@EqualsAndHashCode(callSuper = true)
public class AccountCreatedEvent extends AuditEvent {

    private String targetUserAccount;
    /**
     * Each withRolesGranted call appends to this list instead of replacing it, so order and
     * duplicates are kept. A null collection makes addAll throw.
     */
    private final List<String> rolesGranted = new ArrayList<>();
    private AccountType accountType = null;

    public AccountCreatedEvent(Object object, String username, String organizationId) {
        super(object, username, organizationId);
    }

    public AccountCreatedEvent withTargetUserAccount(String newUsername) {
        this.targetUserAccount = newUsername;
        return this;
    }

    public AccountCreatedEvent withRolesGranted(Collection<String> rolesGranted) {
        this.rolesGranted.addAll(rolesGranted);
        return this;
    }

    public AccountCreatedEvent withAccountType(AccountType accountType) {
        this.accountType = accountType;
        return this;
    }

    public List<String> getRolesGranted() {
        // Returns a copy, so changes made by callers never reach the event's own list.
        return new ArrayList<>(rolesGranted);
    }

    public String getTargetUserAccount() {
        return targetUserAccount;
    }

    @Override
    public String createMessageBody() {
        String grantedRolesAsString = String.join(", ", rolesGranted);
        String displayMessageForAccountType = determineDisplayMessageForAccountType(accountType);
        // API_KEY accounts call their authorities scopes, and every other type, null included,
        // calls them roles. For example, an API_KEY account with [read, write] gives 'Account
        // type: api key account, granted scopes: read, write'.
        String authoritiesNames = AccountType.API_KEY == accountType ? "scopes" : "roles";
        return format("Account type: %s, granted %s: %s", displayMessageForAccountType, authoritiesNames, grantedRolesAsString);
    }

    @Override
    public String createMessageHeader() {
        return format("New user account '%s' was created by '%s'", targetUserAccount, super.getUsername());
    }

    private String determineDisplayMessageForAccountType(AccountType accountType) {
        if (accountType == AccountType.API_KEY) {
            return "api key account";
        } else if (accountType == AccountType.IRT_USER || accountType == AccountType.SSO_USER) {
            return "user account";
        }
        return "unknown";
    }
}
