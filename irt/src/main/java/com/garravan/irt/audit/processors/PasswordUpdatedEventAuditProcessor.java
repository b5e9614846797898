/*
 * Records password changes in the audit store. Each PasswordUpdatedEvent from Spring becomes a
 * user-management entry named PASSWORD_UPDATED. The base-class helper builds it, and the DAO
 * inherited from the base class inserts it.
 */
package com.garravan.irt.audit.processors;

import com.garravan.irt.audit.events.PasswordUpdatedEvent;
import com.garravan.irt.common.model.audit.AuditEntry;
import com.garravan.irt.common.model.enumeration.EventName;
import com.garravan.irt.common.model.enumeration.EventType;
import com.garravan.irt.dao.daowrapper.AuditEntryDao;

import org.springframework.context.event.EventListener;

public class PasswordUpdatedEventAuditProcessor extends AbstractEventAuditProcessor {

    /**
     * The DAO is stored by the base class for the listener's insert below.
     */
    public PasswordUpdatedEventAuditProcessor(AuditEntryDao auditEntryDao) {
        super(auditEntryDao);
    }

    @EventListener
    public void processPasswordUpdatedEvent(PasswordUpdatedEvent event) {
        AuditEntry newAuditEntry = super.createNewAuditEntry(
            event,
            EventName.PASSWORD_UPDATED,
            EventType.USER_MANAGEMENT
        );
        auditEntryDao.insert(newAuditEntry);
    }
}
