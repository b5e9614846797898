/*
 * Listens for successful-login events and stores each one as an audit entry named USER_LOGON under
 * AUTHENTICATION. The event's own header and body, with the authorities and logon type, become the
 * entry's message.
 */
package com.garravan.irt.audit.processors;

import com.garravan.irt.audit.events.SuccessfulAuthenticationEvent;
import com.garravan.irt.common.model.audit.AuditEntry;
import com.garravan.irt.common.model.enumeration.EventName;
import com.garravan.irt.common.model.enumeration.EventType;
import com.garravan.irt.dao.AuditEntryMapper;

import org.springframework.context.event.EventListener;

/**
 * @see SuccessfulAuthenticationEvent
 */

public class SuccessfulAuthenticationEventProcessor extends AbstractEventProcessor {


    public SuccessfulAuthenticationEventProcessor(AuditEntryMapper auditEntryMapper) {
        super(auditEntryMapper);
    }

    @EventListener
    public void userLoggedInSuccessfully(SuccessfulAuthenticationEvent event) {

        // Building the entry calls the event's createMessageBody, which needs the account type to
        // have been set on the event.
        AuditEntry entry = super.createNewAuditEntry(event);
        entry.setEventName(EventName.USER_LOGON);
        entry.setEventType(EventType.AUTHENTICATION);
        auditEntryMapper.insert(entry);
    }

}
