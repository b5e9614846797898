package com.garravan.irt.audit.events;

import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.springframework.context.ApplicationEvent;

/**
 * An application event that the audit processors store as an audit entry: who did it, in which
 * organization, and the header and body of the entry's message.
 */
@Getter
@EqualsAndHashCode(callSuper = false)
public abstract class AuditEvent extends ApplicationEvent {

    private final String username;
    private final String organizationId;

    protected AuditEvent(Object source, String username, String organizationId) {
        super(source);
        this.username = username;
        this.organizationId = organizationId;
    }

    public abstract String createMessageHeader();

    public abstract String createMessageBody();
}
