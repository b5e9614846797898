/*
 * Turns completed transport-process events into replication progress, completed or failed events.
 * Events not tied to a replication process are ignored. An IMPORTED transport yields a progress
 * event, then the first linked ticket's transports are finished, then a completed event is sent;
 * any exception in that step becomes a failed event carrying the exception. A transport in any
 * other status yields a failed event with no cause.
 */
package com.garravan.irt.devops.replication;

import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.enumeration.TransportStatus;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.devops.event.ReplicationEvent;
import com.garravan.irt.devops.ticket.TicketStatusTransitionService;
import com.garravan.irt.devops.transport.transportprocess.api.event.TransportProcessCompletedEvent;

import java.util.Collections;

import lombok.AllArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.transaction.event.TransactionalEventListener;

@Component
@AllArgsConstructor
public class TransportProcessCompletedReplicationEventHandler {

    private static final Logger log = LoggerFactory.getLogger(TransportProcessCompletedReplicationEventHandler.class);

    private final TicketStatusTransitionService ticketStatusTransitionService;
    private final ApplicationEventPublisher applicationEventPublisher;

    @Async
    @TransactionalEventListener(fallbackExecution = true)
    public void handleTransportProcessCompletedEvent(TransportProcessCompletedEvent transportProcessCompletedEvent) {
        log.debug("#handleTransportProcessCompletedEvent: event={}", transportProcessCompletedEvent);
        if (!transportProcessCompletedEvent.isRelatedToReplicationProcess()) {
            log.trace("Skipping TransportProcessCompletedEvent because it's not related to replication process");
            return;
        }

        Transport transport = transportProcessCompletedEvent.getTransport();

        // Only IMPORTED counts as success; every other status goes to the failed branch below.
        if (transport.getStatus() == TransportStatus.IMPORTED) {
            // The progress event is published before the try block, so it is still sent when the
            // resolution step then fails.
            applicationEventPublisher.publishEvent(
                ReplicationEvent.progress(
                    transport.getOrganizationId(),
                    transportProcessCompletedEvent.getReplicationProcessId(),
                    String.format("Transport %s was successfully imported in scope of replication process %s",
                        transport.getTechnicalTransportId(),
                        transportProcessCompletedEvent.getReplicationProcessId()
                    )
                )
            );
            try {
                // Only the first linked ticket is finished. An empty ticket list makes get(0)
                // throw, and the catch below reports that as a failed event.
                Ticket replicationTicket = transport.getTickets().get(0);
                ticketStatusTransitionService.finishTransportsForTickets(
                    Collections.singletonList(replicationTicket.getId()),
                    transport.getOrganizationId(),
                    transport.getImportedBy()
                );
                // The completed event is sent only if finishTransportsForTickets returned without
                // throwing.
                applicationEventPublisher.publishEvent(
                    ReplicationEvent.completed(
                        transport.getOrganizationId(),
                        transportProcessCompletedEvent.getReplicationProcessId(),
                        String.format("Transport %s was resolved in scope of replication process %s",
                            transport.getTechnicalTransportId(),
                            transportProcessCompletedEvent.getReplicationProcessId()
                        )
                    )
                );
            } catch (Exception ex) {
                // One message holds the transport id and the exception text, and is used for both
                // the log entry and the failed event.
                String errorMessage = String.format("Couldn't process resolution for transport %s: %s",
                    transport.getTechnicalTransportId(),
                    ex.getMessage()
                );
                log.error(errorMessage, ex);
                applicationEventPublisher.publishEvent(
                    ReplicationEvent.failed(
                        transport.getOrganizationId(),
                        transportProcessCompletedEvent.getReplicationProcessId(),
                        errorMessage,
                        ex
                    )
                );
            }
        } else {
            // The cause is null here because no exception occurred; the failure is only the
            // transport's final status.
            applicationEventPublisher.publishEvent(
                ReplicationEvent.failed(
                    transport.getOrganizationId(),
                    transportProcessCompletedEvent.getReplicationProcessId(),
                    String.format("Transport %s wasn't successfully imported in scope of replication process %s. See transport traces for details.",
                        transport.getTechnicalTransportId(),
                        transportProcessCompletedEvent.getReplicationProcessId()
                    ),
                    null
                )
            );
        }
    }
}
