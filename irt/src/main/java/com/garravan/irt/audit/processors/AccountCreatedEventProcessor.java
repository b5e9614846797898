/*
 * Listens for account-created events and stores each one as an audit entry named ACCOUNT_CREATED
 * under USER_MANAGEMENT. The common fields come from the base class; this class adds only the name
 * and type.
 */
package com.garravan.irt.audit.processors;

import com.garravan.irt.audit.events.AccountCreatedEvent;
import com.garravan.irt.common.model.audit.AuditEntry;
import com.garravan.irt.common.model.enumeration.EventName;
import com.garravan.irt.common.model.enumeration.EventType;
import com.garravan.irt.dao.AuditEntryMapper;

import org.springframework.context.event.EventListener;

public class AccountCreatedEventProcessor extends AbstractEventProcessor {

    public AccountCreatedEventProcessor(AuditEntryMapper auditEntryMapper) {
        super(auditEntryMapper);
    }

    @EventListener
    public void storeAccountCreatedEvent(AccountCreatedEvent e) {
        AuditEntry newAuditEntry = super.createNewAuditEntry(e);
        newAuditEntry.setEventName(EventName.ACCOUNT_CREATED);
        newAuditEntry.setEventType(EventType.USER_MANAGEMENT);
        // The insert comes last so that the stored row already carries the name and type set
        // above.
        auditEntryMapper.insert(newAuditEntry);
    }

}
