/*
 * Records a successful login as an audit event, carrying the account type and the granted
 * authority names, and renders them into a header and a one-line body. withAccountType and
 * withAuthoritiesNames are chained after construction. Authorities are copied into a new list, so
 * later changes to the caller's collection do not reach the event. createMessageBody needs the
 * account type to be set, since it calls toString on it.
 */
package com.garravan.irt.audit.events;

import com.garravan.irt.common.model.enumeration.AccountType;

import lombok.EqualsAndHashCode;
import lombok.Getter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.stream.Collectors;

/**
 * @see AuditEvent
 */
@EqualsAndHashCode(callSuper = true)
public class SuccessfulAuthenticationEvent extends AuditEvent {

    private static final String LOGON_SUCCESSFUL_HEADER = "User %s has been logged in successfully";

    @Getter
    private AccountType accountType;
    /**
     * Stays null until withAuthoritiesNames runs; read it through getAuthoritiesNames, which
     * substitutes an empty list.
     */
    private Collection<String> authoritiesNames;

    public SuccessfulAuthenticationEvent(Object source, String username, String organizationId) {
        super(source, username, organizationId);
    }

    public SuccessfulAuthenticationEvent withAccountType(AccountType userSource) {
        this.accountType = userSource;
        return this;
    }

    public SuccessfulAuthenticationEvent withAuthoritiesNames(Collection<String> authoritiesName) {
        this.authoritiesNames = new ArrayList<>(authoritiesName);
        return this;
    }

    /**
     * Never returns null: when no authorities were set, it returns an empty, immutable list.
     */
    public Collection<String> getAuthoritiesNames() {
        if (null == authoritiesNames) {
            return Collections.emptyList();
        }
        return authoritiesNames;
    }

    @Override
    public String createMessageBody() {
        // Example: username "jdoe", a non-API_KEY account type and authorities [ROLE_ADMIN, read]
        // give "User details: username:jdoe; roles: ADMIN,read; logonType: " followed by the
        // account type's text.
        return "User details: username:" +
                getUsername() +
                "; " +
                getRolesPrefix(getAccountType()) +
                getAuthoritiesAsString(getAuthoritiesNames()) +
                "; logonType: " +
                getAccountType().toString();
    }

    @Override
    public String createMessageHeader() {
        return String.format(LOGON_SUCCESSFUL_HEADER, getUsername());
    }

    private String getAuthoritiesAsString(Collection<String> authoritiesNames) {
        // Removes only a leading "ROLE_" and joins with a bare comma; an empty collection yields
        // an empty string.
        return authoritiesNames.stream()
                .map(authorityName -> {
                    if (authorityName.startsWith("ROLE_")) {
                        return authorityName.substring("ROLE_".length());
                    }
                    return authorityName;
                })
                .collect(Collectors.joining(","));
    }

    private String getRolesPrefix(AccountType userSource) {
        // For API key logins the authorities are labelled as scopes; every other account type gets
        // "roles: ".
        if (userSource == AccountType.API_KEY) {
            return "scopes: ";
        }
        return "roles: ";
    }
}
