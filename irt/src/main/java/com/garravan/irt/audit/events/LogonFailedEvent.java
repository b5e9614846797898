/*
 * Audit event for a failed logon. The constructor passes source, user and organization to
 * AuditEvent, and the chained with-methods then fill in logon type, failure reason and remote
 * address before rendering. createMessageHeader names the user, while createMessageBody joins a
 * readable logon-type label, the reason's display message and the address.
 */
package com.garravan.irt.audit.events;

import com.garravan.irt.common.model.enumeration.AccountType;

import lombok.EqualsAndHashCode;
import lombok.Getter;

@Getter
@EqualsAndHashCode(callSuper = true)
public class LogonFailedEvent extends AuditEvent {

    private AccountType logonType;
    private LogonFailReason logonFailReason;
    private String remoteIpAddress;

    public LogonFailedEvent(Object source, String username, String organizationId) {
        super(source, username, organizationId);
    }

    public LogonFailedEvent withLogonType(AccountType accountType) {
        logonType = accountType;
        return this;
    }

    public LogonFailedEvent withReason(LogonFailReason reason) {
        logonFailReason = reason;
        return this;
    }

    public LogonFailedEvent withRemoteIdAddress(String remoteIdAddress) {
        remoteIpAddress = remoteIdAddress;
        return this;
    }

    @Override
    public String createMessageBody() {
        String userFriendlyLogonType = determineLogonType();
        // The reason must be set through withReason first, because its display message is read
        // here; an unset remote address is formatted as the text null.
        return String.format(
            "Logon method: %s, failure reason: %s, remote ip address: %s",
            userFriendlyLogonType,
            logonFailReason.getDisplayMessage(),
            remoteIpAddress
        );
    }

    @Override
    public String createMessageHeader() {
        return String.format("User '%s' failed to login", getUsername());
    }

    private String determineLogonType() {
        String displayNameLogonType;
        // SSO_USER, IRT_USER and API_KEY each get a label; any other value, including an unset
        // type, falls through to the final else.
        if (logonType == AccountType.SSO_USER) {
            displayNameLogonType = "sso";
        } else if (logonType == AccountType.IRT_USER) {
            displayNameLogonType = "username/password";
        } else if (logonType == AccountType.API_KEY) {
            displayNameLogonType = "api key";
        } else {
            displayNameLogonType = "undefiled";
        }
        return displayNameLogonType;
    }
}
