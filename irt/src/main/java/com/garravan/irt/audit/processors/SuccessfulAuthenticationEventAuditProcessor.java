/*
 * Records successful logons in the audit store. Each SuccessfulAuthenticationEvent from Spring
 * becomes an authentication entry named USER_LOGON. The base-class helper builds it, and the DAO
 * held by the base class inserts it.
 */
package com.garravan.irt.audit.processors;

import com.garravan.irt.audit.events.SuccessfulAuthenticationEvent;
import com.garravan.irt.common.model.audit.AuditEntry;
import com.garravan.irt.common.model.enumeration.EventName;
import com.garravan.irt.common.model.enumeration.EventType;
import com.garravan.irt.dao.daowrapper.AuditEntryDao;

import org.springframework.context.event.EventListener;

public class SuccessfulAuthenticationEventAuditProcessor extends AbstractEventAuditProcessor {

    /**
     * The DAO passes to the base class, which keeps it for the insert below.
     */
    public SuccessfulAuthenticationEventAuditProcessor(AuditEntryDao auditEntryDao) {
        super(auditEntryDao);
    }

    @EventListener
    public void userLoggedInSuccessfully(SuccessfulAuthenticationEvent event) {
        AuditEntry entry = super.createNewAuditEntry(
            event,
            EventName.USER_LOGON,
            EventType.AUTHENTICATION
        );
        auditEntryDao.insert(entry);
    }
}
