/*
 * Keeps MIG update processes in one Hazelcast map, keyed by request id, so every step run by the
 * Camel routes reads and advances the same process. registerNewMigUpdateProcess stores a new
 * process first. Later steps fetch it by request id, apply a caller-supplied mutation, and write
 * it back through a listener that syncResult triggers. getMigUpdateProcess serves reads and treats
 * a process of another organization as not found.
 */
package com.garravan.irt.changetracking.migupdateprocess.process;

import com.garravan.irt.changetracking.migupdateprocess.domain.MigUpdateProcess;
import com.garravan.irt.changetracking.migupdateprocess.domain.MigUpdateProcessStage;
import com.garravan.irt.changetracking.migupdateprocess.domain.MigUpdateProcessValidator;
import com.garravan.irt.changetracking.migupdateprocess.domain.StartMigUpdateProcessRequest;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.UserServiceFacade;
import com.garravan.irt.common.model.Agent;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.util.Date;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.time.FastDateFormat;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class MigUpdateProcessManager {

    private static final String MIG_UPDATE_PROCESS_CACHE_MAP = "migUpdateTrackedObjectsResultsMap";
    /**
     * Formats day-month-year, 24-hour time and zone offset. FastDateFormat is thread-safe, so one
     * shared instance serves concurrent callers.
     */
    public static final FastDateFormat DATE_FORMAT_FOR_TRACES = FastDateFormat.getInstance("dd-MM-yyyy HH:mm:ss Z");

    private final HazelcastInstance hazelcastInstance;
    private final UserServiceFacade userServiceFacade;
    private final MigUpdateProcessValidator migUpdateProcessValidator;

    /**
     * A null request is skipped and null is returned rather than thrown, so callers must handle a
     * null result.
     */
    MigUpdateProcess registerNewMigUpdateProcess(StartMigUpdateProcessRequest startMigUpdateProcessRequest) {
        if (!Optional.ofNullable(startMigUpdateProcessRequest).isPresent()) {
            log.debug("StartMigUpdateProcessRequest is empty, registration is skipped");
            return null;
        }

        return createMigUpdateProcessDtoAndSaveToCache(startMigUpdateProcessRequest);
    }

    /**
     * Same fetch, mutate and write-back sequence as the Consumer overload, but the mutation also
     * receives the agent. A value read from a Hazelcast map is a copy, so the mutation reaches the
     * cache only through the write-back step.
     */
    public void updateCachedMigUpdateProcess(String requestId, BiConsumer<MigUpdateProcess, Agent> migUpdateProcessConsumer, Agent agent) {
        IMap<String, MigUpdateProcess> migUpdateTrackedObjectsResultsMap = hazelcastInstance.getMap(MIG_UPDATE_PROCESS_CACHE_MAP);
        MigUpdateProcess migUpdateProcess = retrieveMigUpdateProcess(requestId, migUpdateTrackedObjectsResultsMap);
        migUpdateProcessConsumer.accept(migUpdateProcess, agent);
        setListenerAndSynchronizeResult(migUpdateProcess, migUpdateTrackedObjectsResultsMap);
    }

    public void updateCachedMigUpdateProcess(String requestId, Consumer<MigUpdateProcess> migUpdateProcessConsumer) {
        IMap<String, MigUpdateProcess> migUpdateTrackedObjectsResultsMap = hazelcastInstance.getMap(MIG_UPDATE_PROCESS_CACHE_MAP);
        MigUpdateProcess migUpdateProcess = retrieveMigUpdateProcess(requestId, migUpdateTrackedObjectsResultsMap);
        migUpdateProcessConsumer.accept(migUpdateProcess);
        setListenerAndSynchronizeResult(migUpdateProcess, migUpdateTrackedObjectsResultsMap);
    }

    /**
     * A process owned by another organization raises the same exception as a missing one.
     * timePassed is recomputed on each read as now minus start time; a process started 90 seconds
     * ago reports 90000. It is set on the fetched copy only and not written back.
     */
    public MigUpdateProcess getMigUpdateProcess(String migUpdateProcessId, String organizationId, boolean batchMode) {
        log.debug("#getMigUpdateProcess: migUpdateProcessId={}, batchMode={}", migUpdateProcessId, batchMode);
        IMap<Object, MigUpdateProcess> migUpdatedObjectsResultsMap = hazelcastInstance.getMap(MIG_UPDATE_PROCESS_CACHE_MAP);
        MigUpdateProcess migUpdateProcess = migUpdatedObjectsResultsMap.get(migUpdateProcessId);
        if (migUpdateProcess == null || !organizationId.equals(migUpdateProcess.getOrganizationId())) {
            throw new ApplicationException(String.format("Cannot find MigUpdateProcess with requestId = %s", migUpdateProcessId));
        }
        migUpdateProcess.setTimePassed(new Date().getTime() - migUpdateProcess.getStartTime().getTime());
        return migUpdateProcess;
    }


    /**
     * Changes the object in memory only; the caller must write it back, as
     * updateCachedMigUpdateProcess does after its mutation runs.
     */
    public void updateMigUpdateProcess(MigUpdateProcess migUpdateProcess, MigUpdateProcessStage migUpdateProcessStage, String infoMsg) {
        migUpdateProcess.setStage(migUpdateProcessStage);
        migUpdateProcess.logProgress(infoMsg);
    }

    private void setListenerAndSynchronizeResult(MigUpdateProcess migUpdateProcess,
                                                 IMap<String, MigUpdateProcess> migUpdateTrackedObjectsResultsMap) {
        // The listener puts the process under its own request id and replaces the earlier entry,
        // whose returned value is ignored. It is set before syncResult so that the sync writes to
        // this map.
        migUpdateProcess.setResultSynchronizationListener(progress -> {
            MigUpdateProcess previousProcess = migUpdateTrackedObjectsResultsMap.put(progress.getRequestId(), (MigUpdateProcess) progress);
        });
        migUpdateProcess.syncResult();
    }

    /**
     * A null id is rejected with IllegalArgumentException and an unknown one with
     * ApplicationException, so a mutation never receives null.
     */
    private MigUpdateProcess retrieveMigUpdateProcess(String requestId, IMap<String, MigUpdateProcess> migUpdateTrackedObjectsResultsMap) {
        if (requestId == null) {
            throw new IllegalArgumentException("Request id is null");
        }

        MigUpdateProcess migUpdateProcess = migUpdateTrackedObjectsResultsMap.get(requestId);
        if (!Optional.ofNullable(migUpdateProcess).isPresent()) {
            throw new ApplicationException(String.format("migUpdateProcess with requestId %s doesnt exist", requestId));
        }
        return migUpdateProcess;
    }

    private MigUpdateProcess createMigUpdateProcessDtoAndSaveToCache(StartMigUpdateProcessRequest startMigUpdateProcessRequest) {
        MigUpdateProcess migUpdateProcess = new MigUpdateProcess(startMigUpdateProcessRequest);
        // A new process starts at PREPARE_DATA_FOR_INITIAL_SYNCHRONIZATION. Its first progress
        // entry records the start time and the requesting user's name and technical id.
        migUpdateProcess.setStage(MigUpdateProcessStage.PREPARE_DATA_FOR_INITIAL_SYNCHRONIZATION);
        migUpdateProcess.logProgress(String.format("Started MIG enable all segments and fields at %s by %s (%s)",
            DATE_FORMAT_FOR_TRACES.format(new Date()),
            startMigUpdateProcessRequest.getCurrentUserName(),
            startMigUpdateProcessRequest.getCurrentUserTechnicalId()
        ));

        migUpdateProcess.setDisplayedName(startMigUpdateProcessRequest.getDisplayedName());
        IMap<Object, MigUpdateProcess> migUpdatedObjectsResultsMap = hazelcastInstance.getMap(MIG_UPDATE_PROCESS_CACHE_MAP);

        // Same write-back listener as in setListenerAndSynchronizeResult; no other put exists
        // here, so the new entry reaches the map only through this listener when syncResult runs.
        migUpdateProcess.setResultSynchronizationListener(progress -> {
            MigUpdateProcess previousProcess = migUpdatedObjectsResultsMap.put(progress.getRequestId(), (MigUpdateProcess) progress);
        });
        migUpdateProcess.syncResult();

        log.debug("Created migUpdate process: {}", migUpdateProcess);

        return migUpdateProcess;
    }

}
