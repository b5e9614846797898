/*
 * Receives two kinds of events about transports and passes each one to the matching email service.
 * Both handlers are asynchronous transactional listeners, so under Spring's default settings they
 * run only after the publishing transaction commits, and they run on a separate thread from the
 * publisher. The approval event passes only its transport. The process-completed event also passes
 * the process type and the creator's technical id.
 */
package com.garravan.irt.devops.transport.notification.email;

import com.garravan.irt.devops.transport.event.ApprovalStartedOrCompleted;
import com.garravan.irt.devops.transport.transportprocess.api.event.TransportProcessCompletedEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.transaction.event.TransactionalEventListener;

/**
 * Responsible for email notifications containing information about transport approval and transport process completion
 *
 */
@Component
public class TransportEmailNotificationEventListener {

    private static final Logger log = LoggerFactory.getLogger(TransportEmailNotificationEventListener.class);

    private final TransportApprovalEmailNotificationService transportApprovalEmailNotificationService;

    private final TransportExecutionEmailNotificationService transportExecutionEmailNotificationService;

    /**
     * Only the transport is forwarded; the approval service decides whether an email is needed.
     */
    @Async
    @TransactionalEventListener
    public void handleTransportApprovalStartedOrCompletedEvent(ApprovalStartedOrCompleted event) {
        transportApprovalEmailNotificationService.sendEmailNotificationIfNeeds(event.getTransport());
    }

    /**
     * Transport, process type and creator id are forwarded unchanged, and all filtering happens in
     * the execution service.
     */
    @Async
    @TransactionalEventListener
    public void handleTransportProcessCompletedEvent(TransportProcessCompletedEvent event) {
        transportExecutionEmailNotificationService.sendEmailNotificationIfNeeds(
                event.getTransport(),
                event.getTransportProcessType(),
                event.getTransportProcessCreatorTechnicalId()
        );
    }

    /**
     * Both services are supplied through the constructor, so Spring injects them as beans.
     */
    public TransportEmailNotificationEventListener(final TransportApprovalEmailNotificationService transportApprovalEmailNotificationService, final TransportExecutionEmailNotificationService transportExecutionEmailNotificationService) {
        this.transportApprovalEmailNotificationService = transportApprovalEmailNotificationService;
        this.transportExecutionEmailNotificationService = transportExecutionEmailNotificationService;
    }
}
