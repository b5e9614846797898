/*
 * Listens for landscape-updated events and saves each one as an audit entry named
 * LANDSCAPE_UPDATED. Unlike the account listeners, it files the entry under DEV_OPS rather than
 * USER_MANAGEMENT.
 */
package com.garravan.irt.audit.processors;

import com.garravan.irt.audit.events.LandscapeUpdatedEvent;
import com.garravan.irt.common.model.audit.AuditEntry;
import com.garravan.irt.common.model.enumeration.EventName;
import com.garravan.irt.common.model.enumeration.EventType;
import com.garravan.irt.dao.AuditEntryMapper;

import org.springframework.context.event.EventListener;

public class LandscapeUpdatedEventProcessor extends AbstractEventProcessor {

    public LandscapeUpdatedEventProcessor(AuditEntryMapper auditEntryMapper) {
        super(auditEntryMapper);
    }

    @EventListener
    public void storeLandscapeUpdatedEvent(LandscapeUpdatedEvent landscapeUpdatedEvent) {
        AuditEntry newAuditEntry = super.createNewAuditEntry(landscapeUpdatedEvent);
        newAuditEntry.setEventName(EventName.LANDSCAPE_UPDATED);
        newAuditEntry.setEventType(EventType.DEV_OPS);
        // The entry keeps the base class's INFO level; only the name and type differ.
        auditEntryMapper.insert(newAuditEntry);
    }
}
