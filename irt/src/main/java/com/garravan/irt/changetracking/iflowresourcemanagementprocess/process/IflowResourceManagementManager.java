/*
 * Keeps rename processes in the Hazelcast map iflowResourceManagementMap, keyed by request id, so
 * their state can be read and changed wherever that map is shared. registerNewProcess rejects a
 * request whose iflow group already has an unfinished process, then creates the process, sets its
 * first stage, logs a start line and stores it. updateCachedRenameIFlowResourceProcess loads a
 * stored process, applies the caller's changes and writes it back. getRenameIFlowResourceProcess
 * reads one and fills in elapsed time. Stores go through a synchronization listener that is set on
 * the process before each syncResult call.
 */
package com.garravan.irt.changetracking.iflowresourcemanagementprocess.process;

import com.garravan.irt.changetracking.iflowresourcemanagementprocess.domain.RenameIFlowResourceProcess;
import com.garravan.irt.changetracking.iflowresourcemanagementprocess.domain.RenameIFlowResourceStage;
import com.garravan.irt.changetracking.iflowresourcemanagementprocess.domain.StartRenameIFlowResourceRequest;
import com.garravan.irt.common.exception.ApplicationException;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import org.apache.commons.lang3.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class IflowResourceManagementManager {

    private static final Logger log = LoggerFactory.getLogger(IflowResourceManagementManager.class);

    private static final String CACHE_MAP = "iflowResourceManagementMap";

    /**
     * FastDateFormat instances can be shared across threads; the pattern writes day-month-year,
     * 24-hour time and a numeric zone offset.
     */
    private static final FastDateFormat DATE_FORMAT_FOR_TRACES = FastDateFormat.getInstance("dd-MM-yyyy HH:mm:ss Z");

    private final HazelcastInstance hazelcastInstance;

    /**
     * synchronized stops two threads calling this bean from both passing the uniqueness check
     * before either process is stored.
     */
    public synchronized RenameIFlowResourceProcess registerNewProcess(StartRenameIFlowResourceRequest startRenameIFlowResourceRequest) {

        // A null request returns null instead of throwing, so callers must expect a null result.
        if (!Optional.ofNullable(startRenameIFlowResourceRequest).isPresent()) {
            log.debug("startRenameIFlowResourceRequest is null, registration is skipped");
            return null;
        }

        requireThatRenameIFlowResourceProcessIsUnique(startRenameIFlowResourceRequest);

        RenameIFlowResourceProcess renameIFlowResourceProcess = createRenameIFlowResourceProcessAndSaveToCache(startRenameIFlowResourceRequest);

        log.debug("RenameIFlowResourceProcess is registered, requestId: {}", renameIFlowResourceProcess.getRequestId());
        return renameIFlowResourceProcess;
    }

    public void updateCachedRenameIFlowResourceProcess(String requestId, Consumer<RenameIFlowResourceProcess> renameIFlowResourceProcessConsumer) {
        log.debug("#updateCachedRenameIFlowResourceProcess: requestId = {}", requestId);

        IMap<String, RenameIFlowResourceProcess> hazelcastInstanceMap = hazelcastInstance.getMap(CACHE_MAP);

        RenameIFlowResourceProcess renameIFlowResourceProcess = retrieveRenameIFlowResourceProcess(requestId, hazelcastInstanceMap);
        // Changes made by the consumer reach the map only through the put triggered in
        // setListenerAndSynchronizeResult, which is why that call follows.
        renameIFlowResourceProcessConsumer.accept(renameIFlowResourceProcess);

        setListenerAndSynchronizeResult(renameIFlowResourceProcess, hazelcastInstanceMap);
    }

    public RenameIFlowResourceProcess getRenameIFlowResourceProcess(String processId) {
        log.debug("#getRenameIFlowResourceProcess: processId = {}", processId);

        IMap<Object, RenameIFlowResourceProcess> renameIFlowResourceProcessMap = hazelcastInstance.getMap(CACHE_MAP);

        RenameIFlowResourceProcess renameIFlowResourceProcess = renameIFlowResourceProcessMap.get(processId);

        if (renameIFlowResourceProcess == null) {
            throw new ApplicationException(String.format("RenameIFlowResourceProcess with processId %s is null", processId));
        }

        // Elapsed time is taken from the current clock on every read: a process started 2000 ms
        // ago reports 2000. A missing entry throws above instead of returning null.
        renameIFlowResourceProcess.setTimePassed(new Date().getTime() - renameIFlowResourceProcess.getStartTime().getTime());
        return renameIFlowResourceProcess;
    }

    private void setListenerAndSynchronizeResult(RenameIFlowResourceProcess renameIFlowResourceProcess, IMap<String, RenameIFlowResourceProcess> renameIFlowResourceProcessIMap) {
        // The listener stores the process under its own request id, and syncResult is called right
        // after, with the listener in place, so the changed state can be stored through it.
        renameIFlowResourceProcess.setResultSynchronizationListener(progressResult -> {
            renameIFlowResourceProcessIMap.put(progressResult.getRequestId(), (RenameIFlowResourceProcess) progressResult);
        });
        renameIFlowResourceProcess.syncResult();
    }

    private RenameIFlowResourceProcess retrieveRenameIFlowResourceProcess(String requestId, IMap<String, RenameIFlowResourceProcess> renameIFlowResourceProcessIMap) {
        // A null id fails with IllegalArgumentException before the lookup; an id with no entry
        // fails with ApplicationException.
        if (requestId == null) {
            throw new IllegalArgumentException("requestId is null");
        }

        RenameIFlowResourceProcess renameIFlowResourceProcess = renameIFlowResourceProcessIMap.get(requestId);

        if (!Optional.ofNullable(renameIFlowResourceProcess).isPresent()) {
            throw new ApplicationException(String.format("Rename IFlow Resource with id %s not preseted", requestId));
        }
        return renameIFlowResourceProcess;
    }

    private RenameIFlowResourceProcess createRenameIFlowResourceProcessAndSaveToCache(StartRenameIFlowResourceRequest startRenameIFlowResourceRequest) {
        RenameIFlowResourceProcess renameIFlowResourceProcess = new RenameIFlowResourceProcess(startRenameIFlowResourceRequest);
        // A request that skips initial synchronization starts at RENAME_RESOURCE; any other
        // request starts at INITIAL_SYNCHRONIZATION.
        renameIFlowResourceProcess.setStage(
            startRenameIFlowResourceRequest.isSkipInitialSynchronization()
                ? RenameIFlowResourceStage.RENAME_RESOURCE
                : RenameIFlowResourceStage.INITIAL_SYNCHRONIZATION
        );

        renameIFlowResourceProcess.logProgress(
            String.format(
                "Started process at %s by %s (%s).",
                DATE_FORMAT_FOR_TRACES.format(new Date()),
                startRenameIFlowResourceRequest.getCurrentUserName(),
                startRenameIFlowResourceRequest.getCurrentUserTechnicalId()
            )
        );

        // Same listener pattern as setListenerAndSynchronizeResult, set on the new process so that
        // the first syncResult stores it under its request id.
        IMap<Object, RenameIFlowResourceProcess> hazelcastInstanceMap = hazelcastInstance.getMap(CACHE_MAP);
        renameIFlowResourceProcess.setResultSynchronizationListener(progressResult -> {
            hazelcastInstanceMap.put(progressResult.getRequestId(), (RenameIFlowResourceProcess) progressResult);
        });
        renameIFlowResourceProcess.syncResult();
        return renameIFlowResourceProcess;
    }

    private void requireThatRenameIFlowResourceProcessIsUnique(StartRenameIFlowResourceRequest startRenameIFlowResourceRequest) {
        String iflowTrackedObjectGroupId = startRenameIFlowResourceRequest.getIflowTrackedObjectGroupId();
        // Scans every value in the map, keeps only unfinished processes and collects their iflow
        // group ids. Finished processes stay in the map but never block a new request: an
        // unfinished process for group G blocks a second request for G, while a finished one for G
        // does not.
        List<String> iflowTrackedObjectGroupIdsBeingProcessedNow = hazelcastInstance.<String, RenameIFlowResourceProcess>getMap(CACHE_MAP).values().stream()
            .filter(renameIFlowResourceProcess -> !renameIFlowResourceProcess.isFinished())
            .map(
                renameIFlowResourceProcess -> renameIFlowResourceProcess.getStartRenameIFlowResourceRequest().getIflowTrackedObjectGroupId()
            ).collect(Collectors.toList());

        // The match is on the group id, but the error message reports the iflow technical name
        // from the rejected request.
        if (iflowTrackedObjectGroupIdsBeingProcessedNow.contains(iflowTrackedObjectGroupId)) {
            throw new ApplicationException(
                String.format(
                    "RenameIFlowResourceProcess is not possible because IFlow %s already has active process",
                    startRenameIFlowResourceRequest.getIflowTechnicalName()
                )
            );
        }
    }
}
