/*
 * Records account deactivations in the audit store. Spring hands each AccountDeactivationEvent to
 * the listener, which builds an entry through the base-class helper, tags it as a user-management
 * deactivation and inserts it through the DAO kept by the base class.
 */
package com.garravan.irt.audit.processors;

import com.garravan.irt.audit.events.AccountDeactivationEvent;
import com.garravan.irt.common.model.audit.AuditEntry;
import com.garravan.irt.common.model.enumeration.EventName;
import com.garravan.irt.common.model.enumeration.EventType;
import com.garravan.irt.dao.daowrapper.AuditEntryDao;

import org.springframework.context.event.EventListener;

public class AccountDeactivationEventAuditProcessor extends AbstractEventAuditProcessor {

    /**
     * The DAO goes to the base class, which holds it for the insert the listener makes.
     */
    public AccountDeactivationEventAuditProcessor(AuditEntryDao auditEntryDao) {
        super(auditEntryDao);
    }

    @EventListener
    public void storeAccountDeactivationEvent(AccountDeactivationEvent event) {
        AuditEntry newAuditEntry = super.createNewAuditEntry(
            event,
            EventName.ACCOUNT_DEACTIVATION,
            EventType.USER_MANAGEMENT
        );
        auditEntryDao.insert(newAuditEntry);
    }
}
