/*
 * Audits failed logons only when the event carries an organization id. Without one, nothing is
 * stored; the event is only logged as a warning. Otherwise an authentication entry is built
 * through the base-class helper, its level is set from the failure reason, and it is inserted
 * through the inherited DAO.
 */
package com.garravan.irt.audit.processors;

import com.garravan.irt.audit.events.LogonFailReason;
import com.garravan.irt.audit.events.LogonFailedEvent;
import com.garravan.irt.common.model.audit.AuditEntry;
import com.garravan.irt.common.model.enumeration.EventLevel;
import com.garravan.irt.common.model.enumeration.EventName;
import com.garravan.irt.common.model.enumeration.EventType;
import com.garravan.irt.dao.daowrapper.AuditEntryDao;

import lombok.extern.slf4j.Slf4j;
import org.springframework.context.event.EventListener;

@Slf4j
public class LogonFailedEventAuditProcessor extends AbstractEventAuditProcessor {

    public LogonFailedEventAuditProcessor(AuditEntryDao auditEntryDao) {
        super(auditEntryDao);
    }

    @EventListener
    public void auditLogonFailedEvent(LogonFailedEvent event) {
        if (event.getOrganizationId() == null) {
            // The warning lists username, remote address, logon type and failure reason. A null
            // reason prints as "unknown", so its display message is never read from null.
            log.warn("Logon Failed event occurred where  organization id is empty. Event details: username: {}, remote address: {}, logon type: {}, failure reason: {}.",
                event.getUsername(),
                event.getRemoteIpAddress(),
                event.getLogonType(),
                event.getLogonFailReason() != null ? event.getLogonFailReason().getDisplayMessage() : "unknown"
            );
        } else {
            // The level is set on the returned entry after the helper runs, so the branch below
            // decides the stored level.
            AuditEntry newAuditEntry = super.createNewAuditEntry(
                event,
                EventName.USER_LOGON_FAILED,
                EventType.AUTHENTICATION
            );
            // Locked accounts and expired licenses become WARNING. Every other reason stays INFO.
            // For example, a null reason fails both == checks and falls to the else branch.
            if (LogonFailReason.ACCOUNT_LOCKED == event.getLogonFailReason()) {
                newAuditEntry.setEventLevel(EventLevel.WARNING);
            } else if (LogonFailReason.LICENSE_EXPIRATION == event.getLogonFailReason()) {
                newAuditEntry.setEventLevel(EventLevel.WARNING);
            } else {
                newAuditEntry.setEventLevel(EventLevel.INFO);
            }
            auditEntryDao.insert(newAuditEntry);
        }
    }
}
