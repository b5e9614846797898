package com.garravan.irt.audit.processors;

import com.garravan.irt.audit.events.AuditEvent;
import com.garravan.irt.common.model.audit.AuditEntry;
import com.garravan.irt.common.model.enumeration.EventLevel;
import com.garravan.irt.common.model.enumeration.EventName;
import com.garravan.irt.common.model.enumeration.EventType;
import com.garravan.irt.dao.daowrapper.AuditEntryDao;

import java.util.Date;
import java.util.UUID;

/**
 * Builds the audit entry of an event, with the fields every entry shares and the given name and
 * type, at INFO level; subclasses may raise the level before inserting it through the DAO.
 */
abstract class AbstractEventAuditProcessor {

    protected final AuditEntryDao auditEntryDao;

    protected AbstractEventAuditProcessor(AuditEntryDao auditEntryDao) {
        this.auditEntryDao = auditEntryDao;
    }

    public AuditEntry createNewAuditEntry(AuditEvent event, EventName eventName, EventType eventType) {
        AuditEntry entry = new AuditEntry();
        entry.setEventLevel(EventLevel.INFO);
        entry.setCreationDate(new Date());
        entry.setGroupId(UUID.randomUUID().toString());
        entry.setCreatedBy(event.getUsername());
        entry.setOrganizationId(event.getOrganizationId());
        entry.setMessageHeader(event.createMessageHeader());
        entry.setMessage(event.createMessageBody());
        entry.setEventName(eventName);
        entry.setEventType(eventType);
        return entry;
    }
}
