/*
 * Records account deletions in the audit store. Each AccountDeletionEvent from Spring becomes an
 * entry built by the base-class helper, tagged as a user-management deletion, then inserted
 * through the DAO inherited from the base class.
 */
package com.garravan.irt.audit.processors;

import com.garravan.irt.audit.events.AccountDeletionEvent;
import com.garravan.irt.common.model.audit.AuditEntry;
import com.garravan.irt.common.model.enumeration.EventName;
import com.garravan.irt.common.model.enumeration.EventType;
import com.garravan.irt.dao.daowrapper.AuditEntryDao;

import org.springframework.context.event.EventListener;

public class AccountDeletionEventAuditProcessor extends AbstractEventAuditProcessor {

    /**
     * The DAO is passed up to the base class and used later by the listener's insert.
     */
    public AccountDeletionEventAuditProcessor(AuditEntryDao auditEntryDao) {
        super(auditEntryDao);
    }

    @EventListener
    public void storeAccountDeletionEvent(AccountDeletionEvent event) {
        AuditEntry newAuditEntry = super.createNewAuditEntry(
            event,
            EventName.ACCOUNT_DELETION,
            EventType.USER_MANAGEMENT
        );
        auditEntryDao.insert(newAuditEntry);
    }
}
