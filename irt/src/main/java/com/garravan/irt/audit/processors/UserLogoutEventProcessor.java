/*
 * Listens for logout events and stores each one as an audit entry named USER_LOGOUT under
 * AUTHENTICATION. The user, organization and message text come from the base class.
 */
package com.garravan.irt.audit.processors;

import com.garravan.irt.audit.events.UserLogoutEvent;
import com.garravan.irt.common.model.audit.AuditEntry;
import com.garravan.irt.common.model.enumeration.EventName;
import com.garravan.irt.common.model.enumeration.EventType;
import com.garravan.irt.dao.AuditEntryMapper;

import org.springframework.context.event.EventListener;

public class UserLogoutEventProcessor extends AbstractEventProcessor {

    public UserLogoutEventProcessor(AuditEntryMapper auditEntryMapper) {
        super(auditEntryMapper);
    }

    @EventListener
    public void auditUserLogoutEvent(UserLogoutEvent logoutEvent) {

        AuditEntry logoutAuditEventEntry = super.createNewAuditEntry(logoutEvent);
        // Setting the type before the name has no effect on the result; both only need to come
        // before the insert.
        logoutAuditEventEntry.setEventType(EventType.AUTHENTICATION);
        logoutAuditEventEntry.setEventName(EventName.USER_LOGOUT);
        auditEntryMapper.insert(logoutAuditEventEntry);
    }
}
