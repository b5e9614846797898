/*
 * Records user logouts in the audit store. Each UserLogoutEvent from Spring becomes an
 * authentication entry named USER_LOGOUT, built by the base-class helper and inserted through the
 * DAO inherited from the base class.
 */
package com.garravan.irt.audit.processors;

import com.garravan.irt.audit.events.UserLogoutEvent;
import com.garravan.irt.common.model.audit.AuditEntry;
import com.garravan.irt.common.model.enumeration.EventName;
import com.garravan.irt.common.model.enumeration.EventType;
import com.garravan.irt.dao.daowrapper.AuditEntryDao;

import org.springframework.context.event.EventListener;

public class UserLogoutEventAuditProcessor extends AbstractEventAuditProcessor {

    /**
     * The DAO is passed to the base class, which holds it for the listener's insert.
     */
    public UserLogoutEventAuditProcessor(AuditEntryDao auditEntryDao) {
        super(auditEntryDao);
    }

    @EventListener
    public void auditUserLogoutEvent(UserLogoutEvent event) {
        AuditEntry logoutAuditEventEntry = super.createNewAuditEntry(
            event,
            EventName.USER_LOGOUT,
            EventType.AUTHENTICATION
        );
        auditEntryDao.insert(logoutAuditEventEntry);
    }
}
