/*
 * Hands transport domain events to the email services: an approval starting or completing, or a
 * transport process completing, passes the transport and process details to the matching
 * notification service, which decides whether to send anything.
 */
package com.garravan.irt.devops.transport.notification.email;

import com.garravan.irt.devops.transport.event.ApprovalStartedOrCompleted;
import com.garravan.irt.devops.transport.transportprocess.api.event.TransportProcessCompletedEvent;

import lombok.RequiredArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.transaction.event.TransactionalEventListener;

@Component
@RequiredArgsConstructor
public class TransportEmailNotificationEventListener {

    private static final Logger log = LoggerFactory.getLogger(TransportEmailNotificationEventListener.class);

    private final TransportApprovalEmailNotificationService transportApprovalEmailNotificationService;
    private final TransportExecutionEmailNotificationService transportExecutionEmailNotificationService;

    @Async
    @TransactionalEventListener
    public void handleTransportApprovalStartedOrCompletedEvent(ApprovalStartedOrCompleted event) {
        transportApprovalEmailNotificationService.sendEmailNotificationIfNeeds(event.getTransport());
    }

    @Async
    @TransactionalEventListener
    public void handleTransportProcessCompletedEvent(TransportProcessCompletedEvent event) {
        transportExecutionEmailNotificationService.sendEmailNotificationIfNeeds(event.getTransport(),
            event.getTransportProcessType(), event.getTransportProcessCreatorTechnicalId());
    }

}
