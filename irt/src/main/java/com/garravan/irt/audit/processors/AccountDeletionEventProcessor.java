/*
 * Listens for account-deletion events and saves each one as an audit entry named ACCOUNT_DELETION
 * under USER_MANAGEMENT. The message header and body come from the event itself through the base
 * class.
 */
package com.garravan.irt.audit.processors;

import com.garravan.irt.audit.events.AccountDeletionEvent;
import com.garravan.irt.common.model.audit.AuditEntry;
import com.garravan.irt.common.model.enumeration.EventName;
import com.garravan.irt.common.model.enumeration.EventType;
import com.garravan.irt.dao.AuditEntryMapper;

import org.springframework.context.event.EventListener;

public class AccountDeletionEventProcessor extends AbstractEventProcessor {

    public AccountDeletionEventProcessor(AuditEntryMapper auditEntryMapper) {
        super(auditEntryMapper);
    }

    @EventListener
    public void storeAccountDeletionEvent(AccountDeletionEvent accountDeletionEvent) {
        AuditEntry newAuditEntry = super.createNewAuditEntry(accountDeletionEvent);
        newAuditEntry.setEventName(EventName.ACCOUNT_DELETION);
        newAuditEntry.setEventType(EventType.USER_MANAGEMENT);
        // Insert last, after the name and type are filled in on the shared entry.
        auditEntryMapper.insert(newAuditEntry);
    }

}
