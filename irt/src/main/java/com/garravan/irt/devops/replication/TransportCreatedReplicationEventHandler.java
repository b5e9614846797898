/*
 * Carries on a replication run after its transport has been created: it imports the new transport
 * into the target. Events not tied to a replication process are ignored. A failed creation is
 * reported as a failed ReplicationEvent. Otherwise the first created transport is loaded, its
 * creator is resolved to a display name, a progress event is published and an import is started
 * for the replication process. Every exception in that path becomes a failed event rather than
 * reaching the caller.
 */
package com.garravan.irt.devops.replication;

import com.garravan.irt.common.model.User;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.dao.daowrapper.UserDao;
import com.garravan.irt.devops.event.ReplicationEvent;
import com.garravan.irt.devops.transport.creationprocess.api.event.TransportsCreationCompletedEvent;
import com.garravan.irt.devops.transport.transportprocess.api.StartTransportProcessApi;
import com.garravan.irt.devops.transport.transportprocess.api.dto.ImportRequest;
import com.garravan.irt.devops.transport.transportprocess.api.dto.StartSingleTransportProcessResult;
import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
@Slf4j
public class TransportCreatedReplicationEventHandler {

    private final UserDao userDao;

    private final TransportDao transportDao;

    private final StartTransportProcessApi startTransportProcessApi;

    private final ApplicationEventPublisher applicationEventPublisher;

    /**
     * Runs asynchronously on every TransportsCreationCompletedEvent and is not tied to a
     * transaction commit. Since no caller waits for it, outcomes are reported only through events
     * and logs.
     */
    @Async
    @EventListener
    public void handleTransportsCreatedEvent(TransportsCreationCompletedEvent transportsCreationCompletedEvent) {
        log.debug("#handleTransportsCreatedEvent: event={}", transportsCreationCompletedEvent);

        // Always false, so the transport lookup and the import request use the non-batch session.
        boolean batchMode = false;

        if (!transportsCreationCompletedEvent.isRelatedToReplicationProcess()) {
            log.trace("Skipping TransportsCreatedEvent because it's not related to replication process");
            return;
        }

        // Failed creations carry no exception object, so the failed event is published with null
        // in its place.
        if (transportsCreationCompletedEvent.isFailed()) {
            String errorMessage = String.format(
                "Couldn't create transport in scope of replication process %s: %s",
                transportsCreationCompletedEvent.getReplicationProcessId(),
                transportsCreationCompletedEvent.getErrorMessage()
            );
            log.error(errorMessage);
            applicationEventPublisher.publishEvent(ReplicationEvent.failed(transportsCreationCompletedEvent.getOrganizationId(),
                transportsCreationCompletedEvent.getReplicationProcessId(),
                errorMessage,
                null
            ));
            return;
        }

        try {
            // Only the first transport id is used. An empty list throws here and ends in the catch
            // block below as a failed event.
            String createdTransportId = transportsCreationCompletedEvent.getTransportIds().get(0);
            log.debug("Created transport id: {}", createdTransportId);

            // The transport is loaded for its creator and technical id, which the progress message
            // and the import request need.
            Transport createdTransport = transportDao.getTransportByIdOrTechnicalId(
                createdTransportId,
                transportsCreationCompletedEvent.getOrganizationId(),
                batchMode
            );
            // The name is resolved before the progress event, so an unknown creator stops the run
            // with no "created" message published.
            String createdByDisplayedName = resolveCreatedByDisplayedName(createdTransport.getCreatedBy());

            applicationEventPublisher.publishEvent(ReplicationEvent.progress(transportsCreationCompletedEvent.getOrganizationId(),
                transportsCreationCompletedEvent.getReplicationProcessId(),
                String.format("Transport %s was created in scope of replication process %s",
                    createdTransport.getTechnicalTransportId(),
                    transportsCreationCompletedEvent.getReplicationProcessId()
                )
            ));

            // The import runs in the transport's organization, with the replication process id and
            // the creator's raw value and display name attached.
            StartSingleTransportProcessResult startImportResult = startTransportProcessApi.importTransport(
                ImportRequest.createForReplicationProcess(
                    createdTransportId,
                    transportsCreationCompletedEvent.getReplicationProcessId(),
                    createdByDisplayedName,
                    createdTransport.getCreatedBy(),
                    transportsCreationCompletedEvent.getOrganizationId(),
                    batchMode
                )
            );

            log.debug("Started import process: {}", startImportResult.getRegisteredTransportProcessId());
        } catch (Exception ex) {
            String errorMessage = String.format("Couldn't handle transport creation event in scope of replication process %s: %s",
                transportsCreationCompletedEvent.getReplicationProcessId(),
                ex.getMessage()
            );
            log.error(errorMessage, ex);
            applicationEventPublisher.publishEvent(ReplicationEvent.failed(transportsCreationCompletedEvent.getOrganizationId(),
                transportsCreationCompletedEvent.getReplicationProcessId(),
                errorMessage,
                ex
            ));
        }
    }

    /**
     * "SYSTEM" is returned unchanged without a user lookup. Any other value is looked up as an
     * email, and no match throws IllegalArgumentException, which the handler turns into a failed
     * event.
     */
    private String resolveCreatedByDisplayedName(String createdBy) {
        if ("SYSTEM".equals(createdBy)) {
            return "SYSTEM";
        }

        User user = userDao.getByEmail(createdBy);
        if (user != null) {
            return user.getName();
        }

        throw new IllegalArgumentException(String.format("Couldn't find user with email '%s'", createdBy));
    }
}
