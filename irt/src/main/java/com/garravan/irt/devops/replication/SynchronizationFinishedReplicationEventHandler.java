/*
 * Turns a finished synchronization into a replication request. Only object types that are allowed
 * for transport are considered. A type is skipped when the synchronization had no filter and every
 * object it processed was new. The created ids and the right-hand values of the updated-id pairs
 * are collected, and processReplication is called once with them, under the fixed "SYSTEM" value.
 * The call asks processReplication to skip quietly when the replication license fails.
 */
package com.garravan.irt.devops.replication;

import com.garravan.irt.common.dto.synchronization.SynchronizationFinishedEvent;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.devops.replication.dto.ReplicationRequest;
import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.transaction.event.TransactionalEventListener;

@Component
@AllArgsConstructor
@Slf4j
public class SynchronizationFinishedReplicationEventHandler {

    private final ReplicationService replicationService;

    /**
     * Runs on a separate thread after the publishing transaction commits. fallbackExecution makes
     * it run as well when the event is published outside a transaction.
     */
    @Async
    @TransactionalEventListener(fallbackExecution = true)
    public void handleSynchronizationFinishedEvent(SynchronizationFinishedEvent synchronizationFinishedEvent) {
        log.debug("#handleSynchronizationFinishedEvent: synchronizationId={}", synchronizationFinishedEvent.getSynchronizationId());
        log.trace("synchronizationResult={}", synchronizationFinishedEvent.getSynchronizationResult());
        List<String> trackedObjectIds = new ArrayList<>();

        synchronizationFinishedEvent.getSynchronizationResult().getObjectsInfo().values().forEach(objectTypeSynchronizationResult -> {
            // Types that cannot be transported add nothing to the request.
            if (!TrackedObjectType.getAllowedForTransport().contains(objectTypeSynchronizationResult.getObjectType())) {
                return;
            }

            // For example, 5 processed and 5 new with no filter skips the type, while 5 processed
            // and 3 new keeps it. A type with 0 processed is kept but contributes only its id
            // lists.
            if (synchronizationFinishedEvent.getSynchronizationResult().getTrackedObjectsSynchronizationFilter() == null
                && objectTypeSynchronizationResult.getCountProcessed() != 0
                && objectTypeSynchronizationResult.getCountProcessed() == objectTypeSynchronizationResult.getCountNew()) {
                //all processed objects of the type are new, so this is the first unfiltered synchronization of that type
                log.debug(
                    "Skipping synchronization results for the type {} because it's a first synchronization of that type", objectTypeSynchronizationResult.getObjectType()
                );
                return;
            }

            trackedObjectIds.addAll(objectTypeSynchronizationResult.getCreatedObjectIds());
            // Each updated entry is a pair, and only its right element is taken as the tracked
            // object id.
            trackedObjectIds.addAll(objectTypeSynchronizationResult.getUpdatedObjectIds().stream().map(Pair::getRight).toList());
        });

        if (trackedObjectIds.isEmpty()) {
            log.debug("No created, updated or deleted objects found by synchronization, replication won't be triggered");
            return;
        }

        // Passing true means an expired or missing replication license makes processReplication
        // return without throwing, so this async handler does not fail on it.
        replicationService.processReplication(
            new ReplicationRequest(
                synchronizationFinishedEvent.getSynchronizationResult().getAgentId(),
                synchronizationFinishedEvent.getSynchronizationResult().getOrganizationId(),
                "SYSTEM",
                null,
                trackedObjectIds
            ),
            true
        );
    }
}
