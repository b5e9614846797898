/*
 * Splits tracked objects among parallel asynchronous tasks that drain one shared queue and check
 * each object's name against the naming rules for its object type. The tasks record matched tag
 * ids per group id, matched objects per tag name, and untagged objects. They write into concurrent
 * collections that executeTrackedObjectsTaggingTasks creates and then waits on. A match that
 * repeats a group id already tagged marks the task's result as failed, which only yields a warning
 * text. A task that threw aborts the whole run with an exception.
 */
package com.garravan.irt.devops.namingvalidation.domain;

import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.devops.namingvalidation.constants.NamingConventionRulesConstants;
import com.garravan.irt.devops.namingvalidation.domain.validators.ObjectNamingConventionRulesValidator;
import com.garravan.irt.devops.namingvalidation.exception.NamingConventionRulesException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.ToString;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Tags tracked objects by naming convention rules in several parallel tasks,
 * which share their state through concurrent collections.
 */
@ToString
@Slf4j
public class NamingConventionRulesTaggingProcessor {

    /**
     * The work source shared by all tasks; each poll removes an object, so every object is handled
     * by exactly one task.
     */
    private final ConcurrentLinkedQueue<TrackedObject> trackedObjectsQueue;
    /**
     * Rules per object type, holding tag id to CSV rows and tag id to tag name; an object whose
     * type has no entry here makes its task throw, and handle turns that into a failed result.
     */
    private final Map<TrackedObjectType, NamingConventionRulesCsvRowsGroupedByTag> namingConventionRulesCsvRowsReducerPerObjectType;

    public NamingConventionRulesTaggingProcessor(
            List<TrackedObject> trackedObjects,
            Map<TrackedObjectType, NamingConventionRulesCsvRowsGroupedByTag> namingConventionRulesCsvRowsReducerPerObjectType) {
        // The list is copied into the queue once and the tasks drain it, so a second call to
        // executeTrackedObjectsTaggingTasks on the same instance finds no objects.
        this.trackedObjectsQueue = new ConcurrentLinkedQueue<>(trackedObjects);
        this.namingConventionRulesCsvRowsReducerPerObjectType = namingConventionRulesCsvRowsReducerPerObjectType;
    }

    /**
     * Starts the tasks and blocks until all have ended, then chooses between a warning and an
     * exception. Throws NamingConventionRulesException when any task failed with an exception
     * rather than with duplicate tags; otherwise copies the shared collections into the result.
     */
    public NamingConventionRulesTaggingAsyncResult executeTrackedObjectsTaggingTasks() throws ExecutionException, InterruptedException {
        // Group id to every tag id matched by objects of that group; all tasks fill it at once,
        // hence the concurrent map and queue.
        Map<String, ConcurrentLinkedQueue<String>> groupIdToNamingConventionRuleTagId = new ConcurrentHashMap<>();
        ConcurrentLinkedQueue<TrackedObjectShortInfo> untaggedTrackedObjects = new ConcurrentLinkedQueue<>();
        Map<String, ConcurrentLinkedQueue<TrackedObjectShortInfo>> tagNameToTrackedObjectsShortInfos = new ConcurrentHashMap<>();
        // Built before the tasks start so the warning text can be set before the collections are
        // copied in at the end.
        NamingConventionRulesTaggingAsyncResult namingConventionRulesTaggingAsyncResult = NamingConventionRulesTaggingAsyncResult.builder().build();

        List<CompletableFuture<NamingConventionRulesTaggingProcessorResult>> trackedObjectsTaggingAsyncTasks = getTrackedObjectsTaggingAsyncTasks(
                groupIdToNamingConventionRuleTagId,
                untaggedTrackedObjects,
                tagNameToTrackedObjectsShortInfos);

        // allOf only signals completion, and the join calls then gather results in task order;
        // because each task has its own handle stage, none completes exceptionally, so join does
        // not throw here.
        CompletableFuture<List<NamingConventionRulesTaggingProcessorResult>> blockTrackedObjectsTaggingTasks = CompletableFuture.allOf(trackedObjectsTaggingAsyncTasks.toArray(new CompletableFuture[0]))
                .thenApply(innerTrackedObjectsTaggingAsyncTasks ->
                        trackedObjectsTaggingAsyncTasks.stream()
                                .map(CompletableFuture::join)
                                .collect(Collectors.toList())
                );

        // get blocks the calling thread until every task has ended.
        List<NamingConventionRulesTaggingProcessorResult> namingConventionRulesTaggingProcessorResults = blockTrackedObjectsTaggingTasks.get();
        // True for a duplicate-tag result and for an exception result alike; the check below tells
        // them apart by whether the result lists already tagged objects.
        boolean taggingExceptionOrWarningFound = namingConventionRulesTaggingProcessorResults.stream()
                .anyMatch(namingConventionRulesTaggingProcessorResult -> !namingConventionRulesTaggingProcessorResult.isTaggingCompletedWithoutError());

        if (taggingExceptionOrWarningFound) {
            String nonBlockingValidationWarningRelatedToMultipleTagsPerObject = getNonBlockingValidationWarningRelatedToMultipleTagsPerObject(
                    tagNameToTrackedObjectsShortInfos,
                    namingConventionRulesTaggingProcessorResults
            );
            // Set to an empty string when no duplicates were found.
            namingConventionRulesTaggingAsyncResult.setNonBlockingValidationWarningRelatedToMultipleTagsPerObject(nonBlockingValidationWarningRelatedToMultipleTagsPerObject);
            // A failed result without duplicate-tag objects means the failure came from an
            // exception inside a task (no warning text is one such case).
            if (namingConventionRulesTaggingProcessorResults.stream()
                    .anyMatch(result -> !result.isTaggingCompletedWithoutError() && result.getAlreadyTaggedObjects().isEmpty())) {
                log.error("Exceptions occurred during async process : {}", namingConventionRulesTaggingProcessorResults.stream()
                        .map(NamingConventionRulesTaggingProcessorResult::getErrorMessage)
                        .collect(Collectors.toSet())
                );

                throw new NamingConventionRulesException("Tagging procedure experienced error.");
            }
        }

        // Plain-list snapshot of the concurrent queues, taken after all tasks have finished so no
        // further writes can occur.
        Map<String, List<TrackedObjectShortInfo>> tagNameToTrackedObjectsShortInfosResult = tagNameToTrackedObjectsShortInfos.entrySet().stream()
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        entryTagNameToTrackedObjectsShortInfos -> new ArrayList<>(entryTagNameToTrackedObjectsShortInfos.getValue())
                ));

        namingConventionRulesTaggingAsyncResult.setUntaggedTrackedObjects(new ArrayList<>(untaggedTrackedObjects));
        // The group map is handed over as it is, with its concurrent queues, not copied.
        namingConventionRulesTaggingAsyncResult.setGroupIdToNamingConventionRuleTagId(groupIdToNamingConventionRuleTagId);
        namingConventionRulesTaggingAsyncResult.setTagNameToTrackedObjectsShortInfos(tagNameToTrackedObjectsShortInfosResult);
        return namingConventionRulesTaggingAsyncResult;
    }


    private List<CompletableFuture<NamingConventionRulesTaggingProcessorResult>> getTrackedObjectsTaggingAsyncTasks(
            Map<String, ConcurrentLinkedQueue<String>> groupIdToNamingConventionRuleTagId,
            ConcurrentLinkedQueue<TrackedObjectShortInfo> untaggedTrackedObjects,
            Map<String, ConcurrentLinkedQueue<TrackedObjectShortInfo>> tagNameToTrackedObjectsShortInfos) {

        List<CompletableFuture<NamingConventionRulesTaggingProcessorResult>> trackedObjectsTaggingAsyncTasks = new ArrayList<>();
        // One task per available core minus two, e.g. 8 cores give 6 tasks; with two cores or
        // fewer a single task runs.
        IntStream.range(0, Math.max(1, NamingConventionRulesConstants.availableCores - 2)).forEach(index -> {
            // supplyAsync without an executor runs on the common fork-join pool; every task gets
            // the same shared collections and polls the same instance queue.
            CompletableFuture<NamingConventionRulesTaggingProcessorResult> trackedObjectsTaggingTask = CompletableFuture.supplyAsync(() ->
                    setTaggedAndUntaggedGroupIdsAsync(groupIdToNamingConventionRuleTagId, untaggedTrackedObjects, tagNameToTrackedObjectsShortInfos)
            ).handle((trackedObjectsTaggingTaskResult, exception) -> {
                // An exception from the task becomes a failed result carrying the exception's
                // message and an empty already-tagged set, which is how
                // executeTrackedObjectsTaggingTasks recognises it.
                if (exception != null) {
                    NamingConventionRulesTaggingProcessorResult namingConventionRulesTaggingProcessorResult = new NamingConventionRulesTaggingProcessorResult(false);
                    namingConventionRulesTaggingProcessorResult.setErrorMessage(exception.getMessage());
                    return namingConventionRulesTaggingProcessorResult;
                }
                return trackedObjectsTaggingTaskResult;
            });
            trackedObjectsTaggingAsyncTasks.add(trackedObjectsTaggingTask);
        });
        return trackedObjectsTaggingAsyncTasks;
    }

    /**
     * Loops until the shared queue is empty, matching each polled object against every tag of its
     * object type. The result starts as successful and only
     * setTaggedTrackedObjectsWithNamingConventionRules switches it to failed.
     */
    private NamingConventionRulesTaggingProcessorResult setTaggedAndUntaggedGroupIdsAsync(
            Map<String, ConcurrentLinkedQueue<String>> groupIdToNamingConventionRuleTagId,
            ConcurrentLinkedQueue<TrackedObjectShortInfo> untaggedTrackedObjects,
            Map<String, ConcurrentLinkedQueue<TrackedObjectShortInfo>> tagNameToTrackedObjectsShortInfos
    ) {
        NamingConventionRulesTaggingProcessorResult namingConventionRulesTaggingProcessorResult = new NamingConventionRulesTaggingProcessorResult(true);
        while (!trackedObjectsQueue.isEmpty()) {
            TrackedObject trackedObject = trackedObjectsQueue.poll();
            // another task may have taken the last object in the meantime
            if (trackedObject == null) {
                break;
            }
            Map<String, List<NamingConventionRuleCsvRow>> tagIdToNamingConventionRulesCsvRows = namingConventionRulesCsvRowsReducerPerObjectType.get(trackedObject.getObjectType()).getTagIdToCsvRows();
            Map<String, String> tagIdToTagName = namingConventionRulesCsvRowsReducerPerObjectType.get(trackedObject.getObjectType()).getTagIdToTagName();
            TrackedObjectShortInfo trackedObjectShortInfo = trackedObject.toTrackedObjectShortInfo();

            // Every tag is checked, so one object can match several tags; each match is recorded,
            // and every match after the first is reported as a duplicate.
            tagIdToNamingConventionRulesCsvRows.forEach((tagId, namingConventionRulesCsvRows) -> {
                boolean objectMatchesCurrentRule = ObjectNamingConventionRulesValidator.validateTrackedObjectName(namingConventionRulesCsvRows, trackedObject.getName());
                if (objectMatchesCurrentRule) {
                    setTaggedTrackedObjectsWithNamingConventionRules(
                            tagIdToTagName.get(tagId),
                            trackedObject,
                            tagNameToTrackedObjectsShortInfos,
                            trackedObjectShortInfo,
                            namingConventionRulesTaggingProcessorResult);

                    // atomic, so that tasks matching objects of the same group at once share one queue
                    groupIdToNamingConventionRuleTagId.computeIfAbsent(trackedObject.getGroupId(), key -> new ConcurrentLinkedQueue<>())
                            .add(tagId);

                    log.debug("tagId {} ," +
                                    "trackedObjectGroupId {} ," +
                                    "trackedObjectName {} ," +
                                    "result of comparison {} ",
                            tagId,
                            trackedObject.getGroupId(),
                            trackedObject.getName(),
                            true);
                }
            });
            // Tests the group id, not the object: an object counts as untagged only if no object
            // of its group has been tagged so far, including objects tagged by other tasks.
            if (!Optional.ofNullable(groupIdToNamingConventionRuleTagId.get(trackedObject.getGroupId())).isPresent()) {
                untaggedTrackedObjects.add(trackedObjectShortInfo);
            }
        }
        return namingConventionRulesTaggingProcessorResult;
    }

    /**
     * Reports a duplicate when any object already recorded under any tag has the same group id,
     * then records this object under tagName either way. Example: an object of group G that
     * matches tag A and then tag B is added under A; at B the scan finds the A entry, so that
     * entry is listed and the result is marked failed, while the object is still added under B.
     */
    private void setTaggedTrackedObjectsWithNamingConventionRules(
            String tagName,
            TrackedObject trackedObject,
            Map<String, ConcurrentLinkedQueue<TrackedObjectShortInfo>> tagNamingConventionRulesToTrackedObjects,
            TrackedObjectShortInfo trackedObjectShortInfo,
            NamingConventionRulesTaggingProcessorResult namingConventionRulesTaggingProcessorResult) {

        // Scans every entry of every tag, so the cost grows with the number of objects tagged so
        // far; it runs before the add below so the current object does not find itself.
        tagNamingConventionRulesToTrackedObjects.entrySet().stream()
                .flatMap(innerTaggedTrackedObjectsWithNamingConventionRules -> innerTaggedTrackedObjectsWithNamingConventionRules.getValue().stream())
                .filter(taggedTrackedObjectWithNamingConventionRules -> taggedTrackedObjectWithNamingConventionRules.getGroupId()
                        .equals(trackedObject.getGroupId()))
                .findAny()
                .ifPresent(taggedTrackedObjectWithNamingConventionRules -> {
                    namingConventionRulesTaggingProcessorResult.addAlreadyTaggedObject(taggedTrackedObjectWithNamingConventionRules);
                    namingConventionRulesTaggingProcessorResult.setTaggingCompletedWithoutError(false);
                    log.error(" are connected with more than one tag. groupId : {}, tagName : {}",
                            taggedTrackedObjectWithNamingConventionRules.getGroupId(),
                            tagName);
                });

        // atomic, so that tasks tagging objects with the same tag at once don't overwrite each other's queue
        tagNamingConventionRulesToTrackedObjects.computeIfAbsent(tagName, key -> new ConcurrentLinkedQueue<>())
                .add(trackedObjectShortInfo);
    }

    /**
     * Builds the warning from the union of already tagged objects over all task results, and
     * returns an empty string when there are none.
     */
    private String getNonBlockingValidationWarningRelatedToMultipleTagsPerObject(
            Map<String, ConcurrentLinkedQueue<TrackedObjectShortInfo>> tagNameToTrackedObjectsShortInfos,
            List<NamingConventionRulesTaggingProcessorResult> namingConventionRulesTaggingProcessorResults) {
        Set<TrackedObjectShortInfo> alreadyTaggedObjects = namingConventionRulesTaggingProcessorResults.stream()
                .flatMap(namingConventionRulesTaggingProcessorResult -> namingConventionRulesTaggingProcessorResult.getAlreadyTaggedObjects().stream())
                .collect(Collectors.toSet());
        if (!alreadyTaggedObjects.isEmpty()) {
            // Inverts tag name to objects into object to tag names; LinkedHashMap keeps the
            // first-seen order of objects, and each object lists every tag it was recorded under.
            Map<TrackedObjectShortInfo, List<String>> alreadyTaggedObjectToResolvedTagNames = tagNameToTrackedObjectsShortInfos.entrySet().stream()
                    .flatMap(entry -> entry.getValue().stream().map(objectInfo -> new ImmutablePair<>(objectInfo, entry.getKey())))
                    .collect(Collectors.groupingBy(Pair::getKey, LinkedHashMap::new, Collectors.mapping(Pair::getValue, Collectors.toList())));
            String errorMessage = String.format(
                    "Current set of naming convention rules leads to inconsistency for %d objects. It's expected to have no more than 1 tag resolved for object:\n",
                    alreadyTaggedObjects.size()
            );
            StringBuilder errorDetails = new StringBuilder();
            alreadyTaggedObjects.forEach(objectInfo -> {
                List<String> resolvedTagsForCurrentObject = alreadyTaggedObjectToResolvedTagNames.get(objectInfo);
                // Example: an object recorded under tags A and B gives "2 tags were resolved for
                // …: ['A', 'B']", with the type title lower-cased.
                errorDetails.append(String.format(
                        "%d tags were resolved for %s %s (group id: %s): ['%s']\n",
                        resolvedTagsForCurrentObject.size(),
                        objectInfo.getTrackedObjectType().getTitle().toLowerCase(),
                        objectInfo.getName(),
                        objectInfo.getGroupId(),
                        String.join("', '", resolvedTagsForCurrentObject))
                );
            });
            // The same text is both logged and returned.
            log.error(errorMessage + errorDetails);
            return errorMessage + errorDetails;
        }
        return "";
    }
}
