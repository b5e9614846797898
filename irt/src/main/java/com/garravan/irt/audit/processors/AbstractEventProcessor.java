/*
 * Shared base for the audit listeners: it builds an AuditEntry from any AuditEvent and holds the
 * mapper that subclasses insert through. Each subclass calls createNewAuditEntry, sets the event
 * name and type, may change the level, and then inserts the entry.
 */
package com.garravan.irt.audit.processors;

import com.garravan.irt.audit.events.AuditEvent;
import com.garravan.irt.common.model.audit.AuditEntry;
import com.garravan.irt.common.model.enumeration.EventLevel;
import com.garravan.irt.dao.AuditEntryMapper;

import java.util.Date;
import java.util.UUID;

abstract class AbstractEventProcessor {

    protected final AuditEntryMapper auditEntryMapper;

    protected AbstractEventProcessor(AuditEntryMapper auditEntryMapper) {
        this.auditEntryMapper = auditEntryMapper;
    }

    /**
     * Fills the fields common to every event: INFO level, the current time, a fresh random group
     * id, and the event's user, organization, header and body. The entry is not saved here.
     */
    public AuditEntry createNewAuditEntry(AuditEvent event) {
        AuditEntry entry = new AuditEntry();
        entry.setEventLevel(EventLevel.INFO);
        entry.setCreationDate(new Date());
        entry.setGroupId(UUID.randomUUID().toString());
        entry.setCreatedBy(event.getUsername());
        entry.setOrganizationId(event.getOrganizationId());
        entry.setMessageHeader(event.createMessageHeader());
        entry.setMessage(event.createMessageBody());
        return entry;
    }
}
