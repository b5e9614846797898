/*
 * Records role changes in the audit store. Each RolesUpdatedEvent from Spring becomes a
 * user-management entry named ROLES_UPDATED, built by the shared base-class helper and inserted
 * through the inherited DAO.
 */
package com.garravan.irt.audit.processors;

import com.garravan.irt.audit.events.RolesUpdatedEvent;
import com.garravan.irt.common.model.audit.AuditEntry;
import com.garravan.irt.common.model.enumeration.EventName;
import com.garravan.irt.common.model.enumeration.EventType;
import com.garravan.irt.dao.daowrapper.AuditEntryDao;

import org.springframework.context.event.EventListener;

public class RolesUpdatedEventAuditProcessor extends AbstractEventAuditProcessor {

    /**
     * The DAO is handed to the base class, which supplies it to the listener's insert.
     */
    public RolesUpdatedEventAuditProcessor(AuditEntryDao auditEntryDao) {
        super(auditEntryDao);
    }

    @EventListener
    public void processRolesUpdatedEvent(RolesUpdatedEvent event) {
        AuditEntry newAuditEntry = super.createNewAuditEntry(
            event,
            EventName.ROLES_UPDATED,
            EventType.USER_MANAGEMENT
        );
        auditEntryDao.insert(newAuditEntry);
    }
}
