/*
 * Listens for password-updated events and stores each one as an audit entry named PASSWORD_UPDATED
 * under USER_MANAGEMENT. All other fields, including the message text built by the event, come
 * from the base class.
 */
package com.garravan.irt.audit.processors;

import com.garravan.irt.audit.events.PasswordUpdatedEvent;
import com.garravan.irt.common.model.audit.AuditEntry;
import com.garravan.irt.common.model.enumeration.EventName;
import com.garravan.irt.common.model.enumeration.EventType;
import com.garravan.irt.dao.AuditEntryMapper;

import org.springframework.context.event.EventListener;

public class PasswordUpdatedEventProcessor extends AbstractEventProcessor {

    public PasswordUpdatedEventProcessor(AuditEntryMapper auditEntryMapper) {
        super(auditEntryMapper);
    }

    @EventListener
    public void processPasswordUpdatedEvent(PasswordUpdatedEvent passwordChangedEvent) {
        AuditEntry newAuditEntry = super.createNewAuditEntry(passwordChangedEvent);
        newAuditEntry.setEventName(EventName.PASSWORD_UPDATED);
        newAuditEntry.setEventType(EventType.USER_MANAGEMENT);
        // Name and type are set on the entry before this insert so that the saved row includes
        // them.
        auditEntryMapper.insert(newAuditEntry);
    }

}
