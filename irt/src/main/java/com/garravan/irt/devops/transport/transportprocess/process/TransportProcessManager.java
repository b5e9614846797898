/*
 * Tracks transport processes across a Hazelcast cluster using two shared structures: a map from
 * request id to TransportProcess, and a set of transport ids that currently have a process.
 * Registration first claims every transport id in the set, then builds each process, with one
 * context per transported object, and stores it in the map. Every process read from the map gets a
 * listener that writes it back under its request id, and the update methods call syncResult after
 * changing it. Updates fail unless the request was registered first, and unregistering releases
 * only the transport id claim.
 */
package com.garravan.irt.devops.transport.transportprocess.process;

import com.garravan.commons.Utils;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.common.progress.AbstractProgressResult;
import com.garravan.irt.devops.transport.transportprocess.domain.ObjectTransportContext;
import com.garravan.irt.devops.transport.transportprocess.domain.StartTransportProcessRequest;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcess;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessStatus;
import com.garravan.irt.devops.transport.transportprocess.domain.pi.ChangeListHolder;
import com.garravan.irt.framework.util.HazelcastUtils;
import com.hazelcast.collection.ISet;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;
import com.hazelcast.query.Predicate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.mutable.Mutable;
import org.apache.commons.lang3.mutable.MutableObject;
import org.springframework.stereotype.Service;

import static com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessStage.COMPLETION_IN_PROGRESS;
import static com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessStage.PREPARE_DATA_FOR_INITIAL_SYNCHRONIZATION;
import static com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessStatus.HANDLED_BY_ANOTHER_TRANSPORT;
import static com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessStatus.INITIAL;
import static com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessStatus.OBJECT_ADDED_TO_THE_CHANGELIST;
import static com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessStatus.OBJECT_ALREADY_EXISTS_ON_THE_TARGET_SYSTEM;
import static com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessStatus.OBJECT_CREATED_ON_THE_TARGET_SYSTEM;
import static com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessStatus.OBJECT_DELETED_FROM_THE_TARGET_SYSTEM;
import static java.lang.String.format;
import static java.util.concurrent.TimeUnit.MINUTES;

@Service
@Slf4j
public class TransportProcessManager {

    /**
     * Name of the distributed map from request id to TransportProcess; all reads and write-backs
     * in this class go through this one map.
     */
    private static final String TRANSPORT_PROCESS_MAP = "transportTrackedObjectsResultsMap";
    /**
     * Name of the distributed set of transport ids with an active process; an id's presence here
     * is what blocks a second registration for the same transport.
     */
    private static final String TRANSPORT_PROCESS_IDS_SET = "processingTransportIds";

    /**
     * Source of the shared map and set; this bean keeps no process state of its own, so every
     * cluster member sees the same registrations.
     */
    private final HazelcastInstance hazelcastInstance;

    /**
     * Queries the map for processes whose organization id equals the given one and returns their
     * request ids, or an empty list when none match.
     */
    public List<String> getIdsOfTransportProcessesInRuntime(String organizationId) {
        IMap<String, TransportProcess> transportTrackedObjectsResultsMap =
            hazelcastInstance.getMap(TRANSPORT_PROCESS_MAP);

        // The intersection cast makes the lambda Serializable, which Hazelcast needs because a
        // query predicate is sent to the members that hold the entries.
        return transportTrackedObjectsResultsMap.values(
                (Predicate<String, TransportProcess> & Serializable) entry -> entry.getValue().getOrganizationId().equals(organizationId)
            ).stream()
            .map(AbstractProgressResult::getRequestId)
            .collect(Collectors.toList());
    }

    /**
     * Returns an empty Optional when the map has no process for the id; otherwise returns the
     * stored process with a write-back listener attached.
     */
    public Optional<TransportProcess> getTransportProcess(String requestId) {
        log.debug("#getTransportProcess(String requestId): {}", requestId);

        // A null id is rejected here with IllegalArgumentException before the map lookup is
        // attempted.
        if (requestId == null) {
            throw new IllegalArgumentException("Request id is null");
        }

        IMap<Object, TransportProcess> transportTrackedObjectsResultsMap = hazelcastInstance.getMap(TRANSPORT_PROCESS_MAP);

        TransportProcess transportProcess = transportTrackedObjectsResultsMap.get(requestId);

        if (transportProcess == null) {
            return Optional.empty();
        }

        // The listener puts the whole process back under its own request id, replacing the stored
        // value; the update methods in this class call syncResult after changing a process so that
        // their changes reach the map.
        transportProcess.setResultSynchronizationListener(process -> {
            TransportProcess savedProcess = transportTrackedObjectsResultsMap.put(
                process.getRequestId(), (TransportProcess) process
            );
        });

        return Optional.of(transportProcess);
    }

    /**
     * Does the same lookup as getTransportProcess but turns a missing process into
     * IllegalStateException naming the request id; both update methods load through here, so
     * updating an unregistered request fails.
     */
    public TransportProcess getTransportProcessThrowingExceptionIfNotFound(String requestId) {
        return getTransportProcess(requestId)
            .orElseThrow(() -> new IllegalStateException(
                "Couldn't find transport process by request id " + requestId
            ));
    }

    /**
     * For a null or empty list, returns a new empty list without touching the cluster. Otherwise
     * it pre-checks all ids, claims each id, then builds and stores one process per request,
     * returned in request order.
     */
    List<TransportProcess> registerNewTransportProcesses(List<StartTransportProcessRequest> startTransportProcessRequests) {
        if (CollectionUtils.isEmpty(startTransportProcessRequests)) {
            log.trace("Transport requests are empty, registration is skipped");
            return new ArrayList<>();
        }

        ISet<Object> processingTransportIds = hazelcastInstance.getSet(TRANSPORT_PROCESS_IDS_SET);

        // Reports every already-active transport in one message; this is only a snapshot, so the
        // claim loop below still rejects an id taken by another registration in between.
        requireThatTransportProcessIsUnique(startTransportProcessRequests, processingTransportIds);

        // add() is atomic, so only one concurrent registration can claim a transport id; if any id
        // is already claimed, the ids claimed by this batch are released and the batch is rejected.
        List<Object> addedTransportIds = new ArrayList<>();
        for (StartTransportProcessRequest startImportRequest : startTransportProcessRequests) {
            Transport transport = startImportRequest.getTransport();
            // Checking the local list first lets several requests in one batch share a transport
            // id without rejecting the batch. For example, requests for transports A, A and B
            // claim A once and B once, and three processes are still built.
            if (!addedTransportIds.contains(transport.getId()) && !processingTransportIds.add(transport.getId())) {
                // Releases only ids claimed by this batch; an id listed twice is removed once and
                // the second removal does nothing.
                addedTransportIds.forEach(processingTransportIds::remove);
                throw new ApplicationException(String.format(
                    "Transport process for transport %s (%s) already exists",
                    transport.getTechnicalTransportId(),
                    transport.getId()
                ));
            }
            addedTransportIds.add(transport.getId());
        }

        // Processes are built only after every id is claimed, so a batch rejected during claiming
        // leaves nothing in the process map.
        return startTransportProcessRequests.stream()
            .map(startImportRequest -> {
                TransportProcess transportProcess = createTransportProcessDtoAndSaveToCache(startImportRequest);

                log.debug(
                    "Transport process was registered for transport {} ({}). Request id: {}",
                    startImportRequest.getTransport().getTechnicalTransportId(),
                    startImportRequest.getTransport().getId(),
                    startImportRequest.getRequestId()
                );

                return transportProcess;
            }).collect(Collectors.toList());
    }

    /**
     * Runs the update while HazelcastUtils holds a lock on this request's map entry, waiting up to
     * five minutes for it; the two messages describe a lock timeout and an interruption. The
     * loader fetches through getTransportProcessThrowingExceptionIfNotFound, so the process
     * carries the write-back listener, and a missing request fails there.
     */
    TransportProcess updateTransportProcessWithGlobalLock(String requestId, Consumer<TransportProcess> updateOperations) {
        IMap<String, TransportProcess> transportTrackedObjectsResultsMap = hazelcastInstance.getMap(TRANSPORT_PROCESS_MAP);

        Mutable<TransportProcess> transportProcessHolder = new MutableObject<>();

        HazelcastUtils.processSynchronizedCallbackWithHazelcastMap(transportTrackedObjectsResultsMap, requestId,
            (synchronizedMap, mapKey) -> getTransportProcessThrowingExceptionIfNotFound(mapKey),
            (transportProcess, synchronizedMap) -> {
                // The caller's changes and the sync below both run inside the locked callback, so
                // the write-back is part of the locked section.
                updateOperations.accept(transportProcess);

                transportProcess.syncResult();
                // A lambda cannot assign a local variable, so the updated process leaves the
                // callback through this holder.
                transportProcessHolder.setValue(transportProcess);
            },
            5L, MINUTES,
            format("Couldn't acquire a lock for TransportProcess %s while processing synchronized update. Time elapsed.", requestId),
            format("Interrupted exception occurred while processing synchronized update. TransportProcess request id: %s.", requestId)
        );

        return transportProcessHolder.getValue();
    }

    /**
     * Loads, changes and syncs with no lock, and the sync replaces the whole stored process; use
     * the locked variant when another update to the same request can run at the same time.
     */
    TransportProcess updateTransportProcess(String requestId, Consumer<TransportProcess> updateOperations) {
        TransportProcess transportProcess = getTransportProcessThrowingExceptionIfNotFound(requestId);

        updateOperations.accept(transportProcess);

        transportProcess.syncResult();

        return transportProcess;
    }

    /**
     * Releases the transport id claimed at registration so a new process can be registered for
     * that transport. A null transport, or an id that is not in the set, is logged and ignored, so
     * calling this twice is harmless. The process entry in the map is left in place.
     */
    void unregisterTransportProcess(Transport transport) {
        if (transport == null) {
            log.trace("Transport it null, unregistration is skipped");
            return;
        }

        ISet<Object> processingTransportIds = hazelcastInstance.getSet(TRANSPORT_PROCESS_IDS_SET);

        boolean isRemoved = processingTransportIds.remove(transport.getId());
        if (isRemoved) {
            log.debug(
                "Transport process was unregistered for transport {} ({})",
                transport.getTechnicalTransportId(), transport.getId()
            );
        } else {
            log.trace(
                "Transport process wasn't registered for transport {} ({}), unregistration is skipped",
                transport.getTechnicalTransportId(), transport.getId()
            );
        }
    }

    private void requireThatTransportProcessIsUnique(Transport transport, ISet<Object> processingTransportIds) {
        if (processingTransportIds.contains(transport.getId())) {
            throw new ApplicationException(String.format(
                "Transport process for transport %s (%s) already exists",
                transport.getTechnicalTransportId(),
                transport.getId()
            ));
        }
    }

    /**
     * Collects every request whose transport id is already in the set and throws one
     * ApplicationException listing them as "technicalId (id)", separated by commas; nothing is
     * thrown when none match.
     */
    private void requireThatTransportProcessIsUnique(List<StartTransportProcessRequest> startTransportProcessRequests,
                                                     ISet<Object> processingTransportIds
    ) {
        List<Transport> transportsThatAlreadyHaveProcessRegistered = startTransportProcessRequests.stream()
            .map(StartTransportProcessRequest::getTransport)
            .filter(transport -> processingTransportIds.contains(transport.getId()))
            .collect(Collectors.toList());

        if (!transportsThatAlreadyHaveProcessRegistered.isEmpty()) {
            String errorMessageTemplate = "Transport process creation for multiple transports is not possible " +
                "because some of them already have transport process active: [%s]";
            String stringifiedListOfTransportIds = transportsThatAlreadyHaveProcessRegistered.stream()
                .map(transport -> String.format("%s (%s)", transport.getTechnicalTransportId(), transport.getId()))
                .collect(Collectors.joining(", "));

            throw new ApplicationException(String.format(errorMessageTemplate, stringifiedListOfTransportIds));
        }
    }

    /**
     * Stage starts as PREPARE_DATA_FOR_INITIAL_SYNCHRONIZATION. The process type chooses the first
     * progress line, and the two completion types also override the stage. Contexts, listener and
     * a first sync follow, and that sync stores the new process in the map.
     */
    private TransportProcess createTransportProcessDtoAndSaveToCache(StartTransportProcessRequest startTransportProcessRequest) {

        TransportProcess transportProcess = new TransportProcess(startTransportProcessRequest);
        transportProcess.setStage(PREPARE_DATA_FOR_INITIAL_SYNCHRONIZATION);

        switch (startTransportProcessRequest.getTransportProcessType()) {
            case PI_FILE_OR_CTS_TRANSPORTS_CHECK_IMPORT:
                transportProcess.logProgress(String.format("Started checking of import at %s by %s (%s)",
                    TransportProcessFinalizer.DATE_FORMAT_FOR_TRACES.format(new Date()),
                    startTransportProcessRequest.getCreatorUserName(), startTransportProcessRequest.getCreatorUserTechnicalId()));
                break;
            case PI_ID_WS_IMPORT_WITHOUT_CHANGELIST_ACTIVATION:
                transportProcess.logProgress(String.format("Started PI Integration Directory WS Import without changelist activation at %s by %s (%s)",
                    TransportProcessFinalizer.DATE_FORMAT_FOR_TRACES.format(new Date()),
                    startTransportProcessRequest.getCreatorUserName(), startTransportProcessRequest.getCreatorUserTechnicalId()));
                break;
            // Starts in the completion stage and takes the changelist to activate from the
            // transport's deserialized additional data.
            case PI_ID_WS_IMPORT_CHANGELIST_ACTIVATION:
                transportProcess.setStage(COMPLETION_IN_PROGRESS);
                transportProcess.logProgress(String.format("Started PI Integration Directory WS Import completion at %s by %s (%s)",
                    TransportProcessFinalizer.DATE_FORMAT_FOR_TRACES.format(new Date()),
                    startTransportProcessRequest.getCreatorUserName(), startTransportProcessRequest.getCreatorUserTechnicalId()));
                transportProcess.setChangeListHolder(ChangeListHolder.create(
                    startTransportProcessRequest.getTransport().getDeserializedAdditionalData().getCreatedChangelistToActivate()
                ));
                break;
            // Both batch types log the same line; the words "import" or "rollback" come from
            // isRollback, not from the type.
            case BATCH_IMPORT:
            case BATCH_ROLLBACK:
                transportProcess.logProgress(String.format("Started part of batch %s at %s by %s (%s)",
                    startTransportProcessRequest.isRollback() ? "rollback" : "import",
                    TransportProcessFinalizer.DATE_FORMAT_FOR_TRACES.format(new Date()),
                    startTransportProcessRequest.getCreatorUserName(),
                    startTransportProcessRequest.getCreatorUserTechnicalId()));
                break;
            case TRANSPORT_PROCESS_COMPLETION:
                transportProcess.setStage(COMPLETION_IN_PROGRESS);
                transportProcess.logProgress(String.format("Started transport completion at %s by %s (%s)",
                    TransportProcessFinalizer.DATE_FORMAT_FOR_TRACES.format(new Date()),
                    startTransportProcessRequest.getCreatorUserName(), startTransportProcessRequest.getCreatorUserTechnicalId()));
                break;
            // Every other type logs a generic import or rollback line and keeps the initial stage.
            default:
                transportProcess.logProgress(String.format("Started %s at %s by %s (%s)",
                    startTransportProcessRequest.isRollback() ? "rollback" : "import",
                    TransportProcessFinalizer.DATE_FORMAT_FOR_TRACES.format(new Date()),
                    startTransportProcessRequest.getCreatorUserName(), startTransportProcessRequest.getCreatorUserTechnicalId()));
        }
        transportProcess.setResultItems(createObjectTransportContexts(startTransportProcessRequest));

        IMap<Object, TransportProcess> transportTrackedObjectsResultsMap = hazelcastInstance.getMap(TRANSPORT_PROCESS_MAP);

        // The listener is attached before the first syncResult so that the call below writes the
        // new process into the map.
        transportProcess.setResultSynchronizationListener(process -> {
            TransportProcess savedProcess = transportTrackedObjectsResultsMap.put(
                process.getRequestId(), (TransportProcess) process
            );
        });

        transportProcess.syncResult();

        log.debug("Created transport process: {}", transportProcess);
        return transportProcess;
    }

    /**
     * Builds one context per source item. Target items are indexed by their source item id, so
     * each source item finds its counterpart. The context always takes the target item's id and
     * status, but tracks the target's object on rollback and the source's otherwise. For example,
     * a rollback of source S1 paired with target T1 gives a context holding T1's tracked object,
     * T1's id and the status derived from T1.
     */
    private List<ObjectTransportContext> createObjectTransportContexts(StartTransportProcessRequest startTransportProcessRequest) {
        Map<String, TransportItem> sourceTransportItemIdToTargetTransportItemMap = Utils.buildIdToObjectMap(
            startTransportProcessRequest.getTargetTransportItems(), TransportItem::getSourceTransportItemId
        );

        // Collectors.toMap throws IllegalStateException if two transport items share an id.
        Map<String, TransportItem> idToTransportItemMap = startTransportProcessRequest.getTransport().getTransportItems().stream()
            .collect(Collectors.toMap(AbstractEntity::getId, Function.identity()));

        List<ObjectTransportContext> objectTransportContexts = startTransportProcessRequest.getSourceTransportItems().stream()
            .map(sourceTransportItem -> {
                TransportItem targetTransportItem = sourceTransportItemIdToTargetTransportItemMap.get(sourceTransportItem.getId());

                TrackedObject sourceTrackedObject = sourceTransportItem.getTrackedObject();
                TrackedObject targetTrackedObject = targetTransportItem.getTrackedObject();

                ObjectTransportContext objectTransportContext = new ObjectTransportContext(
                    startTransportProcessRequest.getTransport().getId(),
                    startTransportProcessRequest.isRollback() ? targetTrackedObject : sourceTrackedObject
                );
                objectTransportContext.setTransportItemId(targetTransportItem.getId());
                objectTransportContext.setStatus(getObjectTransportStatusFromTargetTransportItem(targetTransportItem));
                // Only for a CPI source agent, the context also records the tracked object of the
                // target item's previous transport item, found among the transport's own items.
                if (Platform.CPI.equals(startTransportProcessRequest.getSourceAgent().getPlatform())) {
                    objectTransportContext.setPrevTrackedObject(
                        idToTransportItemMap.get(targetTransportItem.getPrevTransportItemId()).getTrackedObject()
                    );
                }

                return objectTransportContext;
            }).collect(Collectors.toList());

        log.debug("Created object transport contexts: {}", objectTransportContexts);
        return objectTransportContexts;
    }

    /**
     * Maps a transport item status to the matching process status. SYNCHRONIZATION_REQUIRED and
     * REVERTED depend on whether the item still names a tracked object. Any other status throws
     * IllegalStateException, so a new item status needs a case here before processes can be
     * created for items carrying it.
     */
    private TransportProcessStatus getObjectTransportStatusFromTargetTransportItem(TransportItem targetTransportItem) {
        switch (targetTransportItem.getStatus()) {
            case NOT_IMPORTED_YET:
                return INITIAL;
            case SKIPPED:
                return TransportProcessStatus.SKIPPED;
            case IMPORTED_SUCCESSFULLY:
                return OBJECT_CREATED_ON_THE_TARGET_SYSTEM;
            case SKIPPED_BECAUSE_ALREADY_EXIST:
                return OBJECT_ALREADY_EXISTS_ON_THE_TARGET_SYSTEM;
            case SYNCHRONIZATION_REQUIRED:
            case REVERTED:
                // A tracked object id that is not null and not only whitespace counts as created;
                // a null, empty or blank id counts as deleted.
                if (StringUtils.isNoneBlank(targetTransportItem.getTrackedObjectId())) {
                    return OBJECT_CREATED_ON_THE_TARGET_SYSTEM;
                }
                return OBJECT_DELETED_FROM_THE_TARGET_SYSTEM;
            case HANDLED_BY_ANOTHER_TRANSPORT:
                return HANDLED_BY_ANOTHER_TRANSPORT;
            case UPLOADED_TO_CHANGELIST:
                return OBJECT_ADDED_TO_THE_CHANGELIST;
            default:
                throw new IllegalStateException("Unexpected transport item status " + targetTransportItem.getStatus());
        }
    }

    /**
     * The Hazelcast instance comes in through the constructor, which Spring calls for this
     * service.
     */
    public TransportProcessManager(final HazelcastInstance hazelcastInstance) {
        this.hazelcastInstance = hazelcastInstance;
    }
}
