/*
 * Keeps live tagging process state in a Hazelcast map keyed by request id, so every node sees the
 * same processes. A start request is registered only when none of its rule ids belongs to an
 * unfinished process; the new process then gets its first stage and is written to the map. Readers
 * fetch a process and fill in the time passed since it started. Updaters fetch a process, mutate
 * it through a consumer and write it back via a synchronization listener attached just before
 * syncResult. One update path does this under a Hazelcast-wide lock and the other does it without
 * one.
 */
package com.garravan.irt.changetracking.taggingrule.taggingprocess.process;

import com.garravan.irt.changetracking.taggingrule.taggingprocess.domain.StartTaggingProcessRequest;
import com.garravan.irt.changetracking.taggingrule.taggingprocess.domain.TaggingProcess;
import com.garravan.irt.changetracking.taggingrule.taggingprocess.domain.TaggingProcessStage;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.progress.AbstractProgressResult;
import com.garravan.irt.framework.util.HazelcastUtils;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;
import com.hazelcast.query.Predicate;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import org.apache.commons.collections4.SetUtils;
import org.apache.commons.lang3.mutable.Mutable;
import org.apache.commons.lang3.mutable.MutableObject;
import org.apache.commons.lang3.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class TaggingProcessManager {

    private static final Logger log = LoggerFactory.getLogger(TaggingProcessManager.class);

    /**
     * Every method opens the map under this name, so all nodes share a single map.
     */
    private static final String TAGGING_PROCESS_CACHE_MAP = "taggingProcessResultsMap";

    /**
     * FastDateFormat is thread-safe, so one shared instance can format trace timestamps.
     */
    public static final FastDateFormat DATE_FORMAT_FOR_TRACES = FastDateFormat.getInstance("dd-MM-yyyy HH:mm:ss Z");

    private final HazelcastInstance hazelcastInstance;

    public List<String> getIdsOfTaggingProcessesInRuntime(String organizationId) {
        IMap<String, TaggingProcess> taggingResultsMap = hazelcastInstance.getMap(TAGGING_PROCESS_CACHE_MAP);
        // The predicate is cast to an intersection with Serializable so Hazelcast can ship it to
        // cluster members. Unfinished and finished entries of the organization are both returned.
        return taggingResultsMap
            .values((Predicate<String, TaggingProcess> & Serializable) (entry -> entry.getValue().getOrganizationId().equals(organizationId)))
            .stream()
            .map(AbstractProgressResult::getRequestId).collect(Collectors.toList());
    }

    /**
     * synchronized makes the uniqueness check and the save run as one step for calls on this bean.
     * A null request is logged and yields null rather than an exception.
     */
    synchronized TaggingProcess registerNewTaggingProcess(StartTaggingProcessRequest startTaggingProcessRequest) {
        if (!Optional.ofNullable(startTaggingProcessRequest).isPresent()) {
            log.debug("startTaggingProcessRequest is empty, registration is skipped");
            return null;
        }
        requireThatTaggingProcessIsUnique(startTaggingProcessRequest);
        return createTaggingProcessDtoAndSaveToCache(startTaggingProcessRequest);
    }

    public TaggingProcess getTaggingProcess(String taggingProcessId) {
        log.debug("#getTaggingProcess: taggingProcessId={}", taggingProcessId);
        IMap<Object, TaggingProcess> taggingProcessResultsMap = hazelcastInstance.getMap(TAGGING_PROCESS_CACHE_MAP);
        TaggingProcess taggingProcess = taggingProcessResultsMap.get(taggingProcessId);
        if (taggingProcess == null) {
            throw new ApplicationException(String.format("TaggingProcess with taggingProcessId %s is null", taggingProcessId));
        }
        // Time passed is computed on each read from the start time, in milliseconds.
        taggingProcess.setTimePassed(new Date().getTime() - taggingProcess.getStartTime().getTime());
        return taggingProcess;
    }

    public TaggingProcess getTaggingProcess(String taggingProcessId, String organizationId, boolean batchMode) {
        log.debug("#getTaggingProcess: taggingProcessId={}, organizationId={}, batchMode={}", taggingProcessId, organizationId, batchMode);
        IMap<Object, TaggingProcess> taggingProcessResultsMap = hazelcastInstance.getMap(TAGGING_PROCESS_CACHE_MAP);
        TaggingProcess taggingProcess = taggingProcessResultsMap.get(taggingProcessId);
        // A process owned by another organization gets the same "cannot find" error as a missing
        // one.
        if (taggingProcess == null || !organizationId.equals(taggingProcess.getOrganizationId())) {
            throw new ApplicationException(String.format("Cannot find taggingProcess with requestId = %s", taggingProcessId));
        }

        taggingProcess.setTimePassed(new Date().getTime() - taggingProcess.getStartTime().getTime());
        return taggingProcess;
    }

    /**
     * Loading, mutating and writing back run inside HazelcastUtils with a 5 minute lock wait. The
     * holder carries the updated process out of the callback, because a lambda cannot assign a
     * local variable.
     */
    TaggingProcess updateTaggingProcessWithGlobalLock(String requestId, Consumer<TaggingProcess> updateOperations) {
        IMap<String, TaggingProcess> taggingProcessResultsMap = hazelcastInstance.getMap(TAGGING_PROCESS_CACHE_MAP);
        Mutable<TaggingProcess> taggingProcessHolder = new MutableObject<>();
        HazelcastUtils.processSynchronizedCallbackWithHazelcastMap(
            taggingProcessResultsMap,
            requestId,
            (taggingProcess, mapKey) -> getTaggingProcess(mapKey),
            (taggingProcess, synchronizedMap) -> {
                updateOperations.accept(taggingProcess);
                setListenerAndSynchronizeResult(taggingProcess, synchronizedMap);
                taggingProcessHolder.setValue(taggingProcess);
            },
            5L,
            TimeUnit.MINUTES,
            String.format("Couldn't acquire a lock for TaggingProcess %s while processing synchronized update. Time elapsed.", requestId),
            String.format("Interrupted exception occurred while processing synchronized update. TaggingProcess request id: %s.", requestId)
        );
        return taggingProcessHolder.getValue();
    }

    /**
     * Unlike updateTaggingProcessWithGlobalLock, this takes no lock, so two concurrent callers can
     * each read, change and write back the same entry. It throws when the request id is null or
     * not cached.
     */
    public void updateCachedTaggingProcess(String requestId, Consumer<TaggingProcess> taggingProcessProcessConsumer) {
        IMap<String, TaggingProcess> taggingProcessResultsMap = hazelcastInstance.getMap(TAGGING_PROCESS_CACHE_MAP);
        TaggingProcess taggingProcess = retrieveTaggingProcess(requestId, taggingProcessResultsMap);
        taggingProcessProcessConsumer.accept(taggingProcess);
        setListenerAndSynchronizeResult(taggingProcess, taggingProcessResultsMap);
    }

    // every synchronization of the process writes it back to the shared map
    private void setListenerAndSynchronizeResult(TaggingProcess taggingProcess, IMap<String, TaggingProcess> taggingProcessResultsMap) {
        // The listener is attached to the instance just read from the map, so the following
        // syncResult goes through it and puts the process back under its request id.
        taggingProcess.setResultSynchronizationListener(process -> {
            TaggingProcess putTaggingProcess = taggingProcessResultsMap.put(process.getRequestId(), (TaggingProcess) process);
        });
        taggingProcess.syncResult();
    }

    private TaggingProcess retrieveTaggingProcess(String requestId, IMap<String, TaggingProcess> taggingProcessResultsMap) {
        // Checked before the lookup, so a null id fails with a clear message instead of reaching
        // the map.
        if (requestId == null) {
            throw new IllegalArgumentException("Request id is null");
        }
        TaggingProcess taggingProcess = taggingProcessResultsMap.get(requestId);
        if (!Optional.ofNullable(taggingProcess).isPresent()) {
            throw new ApplicationException(String.format("taggingProcess with requestId %s doesnt exist", requestId));
        }
        return taggingProcess;
    }

    private TaggingProcess createTaggingProcessDtoAndSaveToCache(StartTaggingProcessRequest startTaggingProcessRequest) {
        TaggingProcess taggingProcess = new TaggingProcess(startTaggingProcessRequest);

        // Skipping initial synchronization starts the process straight in TAGGING_OBJECTS;
        // otherwise it starts in INITIAL_SYNCHRONIZATION.
        TaggingProcessStage taggingProcessStage = startTaggingProcessRequest.isSkipInitialSynchronization() ? TaggingProcessStage.TAGGING_OBJECTS : TaggingProcessStage.INITIAL_SYNCHRONIZATION;
        taggingProcess.setStage(taggingProcessStage);
        taggingProcess.logProgress(
            String.format(
                "Started tagging process at %s by %s (%s).",
                DATE_FORMAT_FOR_TRACES.format(new Date()),
                startTaggingProcessRequest.getCurrentUserName(),
                startTaggingProcessRequest.getCurrentUserTechnicalId()
            )
        );

        IMap<Object, TaggingProcess> taggingProcessResultsMap = hazelcastInstance.getMap(TAGGING_PROCESS_CACHE_MAP);
        // Registration stores the process through the same listener and syncResult path that later
        // updates use.
        taggingProcess.setResultSynchronizationListener(process -> {
            TaggingProcess putTaggingProcess = taggingProcessResultsMap.put(process.getRequestId(), (TaggingProcess) process);
        });
        taggingProcess.syncResult();

        log.debug("Created tagging process: {}", taggingProcess);
        return taggingProcess;
    }

    private void requireThatTaggingProcessIsUnique(StartTaggingProcessRequest startTaggingProcessRequest) {
        // Collected into a set, so a rule id repeated in the request counts once.
        Set<String> taggingRuleIdsFromNewProcess = new HashSet<>(startTaggingProcessRequest.getTaggingRuleIds());

        IMap<String, TaggingProcess> taggingProcessResultsMap = hazelcastInstance.getMap(TAGGING_PROCESS_CACHE_MAP);
        // Finished processes never block a new one; only unfinished processes that share at least
        // one rule id count as conflicts.
        List<TaggingProcess> taggingProcessesThatAlreadyProcessTaggingRulesFromRequest = taggingProcessResultsMap.values().stream()
            .filter(taggingProcess -> !taggingProcess.isFinished())
            .filter(taggingProcess -> !SetUtils.intersection(
                taggingRuleIdsFromNewProcess,
                new HashSet<>(taggingProcess.getStartTaggingProcessRequest().getTaggingRuleIds())
            ).isEmpty())
            .collect(Collectors.toList());

        // Example: the request holds {A, B, C}, running process X has {B, D} and Y has {C, B}.
        // Both conflict, the flattened ids B, D, C, B filter to {B, C}, and the message reports 2.
        if (!taggingProcessesThatAlreadyProcessTaggingRulesFromRequest.isEmpty()) {
            // The count covers only the requested rule ids that the conflicting processes
            // already handle.
            Set<String> taggingRuleIdsThatAreAlreadyInProgress = taggingProcessesThatAlreadyProcessTaggingRulesFromRequest.stream()
                .flatMap(taggingProcess -> taggingProcess.getStartTaggingProcessRequest().getTaggingRuleIds().stream())
                .filter(taggingRuleIdsFromNewProcess::contains)
                .collect(Collectors.toSet());
            String errorMessageTemplate = "Tagging process creation for chosen tagging rules is not possible because %d of them already have tagging process active";
            throw new ApplicationException(String.format(errorMessageTemplate, taggingRuleIdsThatAreAlreadyInProgress.size()));
        }
    }
}
