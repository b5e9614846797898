/*
 * Listens for roles-updated events and stores each one as an audit entry named ROLES_UPDATED under
 * USER_MANAGEMENT. The header and body, with the granted and revoked roles, are built by the event
 * through the base class.
 */
package com.garravan.irt.audit.processors;

import com.garravan.irt.audit.events.RolesUpdatedEvent;
import com.garravan.irt.common.model.audit.AuditEntry;
import com.garravan.irt.common.model.enumeration.EventName;
import com.garravan.irt.common.model.enumeration.EventType;
import com.garravan.irt.dao.AuditEntryMapper;

import org.springframework.context.event.EventListener;

public class RolesUpdatedEventProcessor extends AbstractEventProcessor {

    public RolesUpdatedEventProcessor(AuditEntryMapper auditEntryMapper) {
        super(auditEntryMapper);
    }

    @EventListener
    public void processRolesUpdatedEvent(RolesUpdatedEvent rolesUpdatedEvent) {
        AuditEntry newAuditEntry = super.createNewAuditEntry(rolesUpdatedEvent);
        newAuditEntry.setEventName(EventName.ROLES_UPDATED);
        newAuditEntry.setEventType(EventType.USER_MANAGEMENT);
        // Inserted at INFO level, since the level is not changed here.
        auditEntryMapper.insert(newAuditEntry);
    }
}
