/*
 * Records failed login attempts as audit entries named USER_LOGON_FAILED under AUTHENTICATION, but
 * only when the event carries an organization id. Without one, the failure goes only to the
 * application log as a warning. The entry's level is chosen from the failure reason.
 */
package com.garravan.irt.audit.processors;

import com.garravan.irt.audit.events.LogonFailReason;
import com.garravan.irt.audit.events.LogonFailedEvent;
import com.garravan.irt.common.model.audit.AuditEntry;
import com.garravan.irt.common.model.enumeration.EventLevel;
import com.garravan.irt.common.model.enumeration.EventName;
import com.garravan.irt.common.model.enumeration.EventType;
import com.garravan.irt.dao.AuditEntryMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;

/**
 * @see LogonFailedEvent
 */
public class LogonFailedEventProcessor extends AbstractEventProcessor {

    private static final Logger log = LoggerFactory.getLogger(LogonFailedEventProcessor.class);

    public LogonFailedEventProcessor(AuditEntryMapper auditEntryMapper) {
        super(auditEntryMapper);
    }

    @EventListener
    public void auditLogonFailedEvent(LogonFailedEvent event) {
        // With a null organization id nothing is inserted. The warning lists the username, remote
        // address, logon type and the reason's display message, or "unknown" when there is no
        // reason.
        if (event.getOrganizationId() == null) {
            log.warn("Logon Failed event occurred where  organization id is empty. Event details: username: {}, remote address: {}, logon type: {}, failure reason: {}.",
                    event.getUsername(),
                    event.getRemoteIpAddress(),
                    event.getLogonType(),
                    event.getLogonFailReason() != null ? event.getLogonFailReason().getDisplayMessage() : "unknown");
        } else {
            AuditEntry newAuditEntry = super.createNewAuditEntry(event);
            newAuditEntry.setEventName(EventName.USER_LOGON_FAILED);
            newAuditEntry.setEventType(EventType.AUTHENTICATION);
            // The reasons are compared with == on enum constants, so a null reason raises no
            // exception and falls through to INFO.
            if (LogonFailReason.ACCOUNT_LOCKED == event.getLogonFailReason()) {
                // A locked account and an expired license are both raised to WARNING.
                newAuditEntry.setEventLevel(EventLevel.WARNING);
            } else if (LogonFailReason.LICENSE_EXPIRATION == event.getLogonFailReason()) {
                newAuditEntry.setEventLevel(EventLevel.WARNING);
            } else {
                // Any other reason stays at INFO, the same level the base class sets by default.
                newAuditEntry.setEventLevel(EventLevel.INFO);
            }
            auditEntryMapper.insert(newAuditEntry);
        }
    }
}
