/*
 * Compares an old and a new state of some object and appends each difference to a change-log list
 * that the caller supplies. Single values are turned into strings, and each pair that differs
 * becomes a CHANGE entry through logChangesOfStringValue. Lists are matched by a string key into
 * deleted, added and common items. Deleted and added items get DELETION and CREATION entries from
 * the two processor factories, and common pairs go to a caller-supplied consumer. Subclasses
 * implement compareAndLogChanges and call these helpers. The helpers return nothing and only add
 * to the list they are given.
 */
package com.garravan.irt.devops.transport.objectcomparison;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.util.FunctionWithThreeArguments;
import com.garravan.irt.devops.transport.transportconfiguration.pi.dto.ChangeOperation;
import com.garravan.irt.devops.transport.transportconfiguration.pi.dto.TransportChangeLogEntry;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import org.apache.commons.collections4.SetUtils;

/**
 * Comparator used to compare objects and log changes between two states.
 *
 */
public abstract class ObjectComparator {

    /**
     * Compares two states of some object and logs changes between them.
     *
     * @return change log
     */
    public abstract List<TransportChangeLogEntry> compareAndLogChanges();

    /**
     * Both objects go straight to the extractor, so a null object reaches it unchanged. Use
     * logChangesOfOptionalObject when either side may be absent.
     */
    protected <T> void logChangesOfObject(
            List<TransportChangeLogEntry> changeLog,
            String typeOfObjectForLog,
            T oldObject,
            T newObject,
            Function<T, String> valueExtractor
    ) {
        logChangesOfStringValue(changeLog,
                typeOfObjectForLog,
                valueExtractor.apply(oldObject),
                valueExtractor.apply(newObject)
        );
    }

    protected <T> void logChangesOfOptionalObject(
            List<TransportChangeLogEntry> changeLog,
            String typeOfObjectForLog,
            T oldObject,
            T newObject,
            Function<T, String> valueExtractor
    ) {
        // Delegates with doNotPrintValue false, so both values appear in the change text.
        logChangesOfOptionalObject(changeLog, typeOfObjectForLog, oldObject, newObject, valueExtractor, false);
    }

    protected <T> void logChangesOfOptionalObject(
            List<TransportChangeLogEntry> changeLog,
            String typeOfObjectForLog,
            T oldObject,
            T newObject,
            Function<T, String> valueExtractor,
            boolean doNotPrintValue
    ) {
        // A null object, or an extractor that returns null, becomes "". For example, old null and
        // new "x" logs a change from '' to 'x', while old null and new "" logs nothing.
        logChangesOfStringValue(changeLog,
                typeOfObjectForLog,
                Optional.ofNullable(oldObject).map(valueExtractor).orElse(""),
                Optional.ofNullable(newObject).map(valueExtractor).orElse(""),
                doNotPrintValue
        );
    }

    protected <T, N> void logChangesOfOptionalObject(
            List<TransportChangeLogEntry> changeLog,
            String typeOfObjectForLog,
            T oldObject,
            T newObject,
            Function<T, N> nestedExtractor,
            Function<N, String> valueExtractor
    ) {
        logChangesOfOptionalObject(changeLog, typeOfObjectForLog, oldObject, newObject, nestedExtractor, valueExtractor, false);
    }

    protected <T, N> void logChangesOfOptionalObject(
            List<TransportChangeLogEntry> changeLog,
            String typeOfObjectForLog,
            T oldObject,
            T newObject,
            Function<T, N> nestedExtractor,
            Function<N, String> valueExtractor,
            boolean doNotPrintValue
    ) {
        // A null at any step (the object, the nested value or the final string) becomes "". Both
        // sides are therefore never null when they reach the string comparison.
        logChangesOfStringValue(changeLog,
                typeOfObjectForLog,
                Optional.ofNullable(oldObject).map(nestedExtractor).map(valueExtractor).orElse(""),
                Optional.ofNullable(newObject).map(nestedExtractor).map(valueExtractor).orElse(""),
                doNotPrintValue
        );
    }

    protected <T> void logChangesOfCollections(
            List<TransportChangeLogEntry> changeLog,
            String typeOfObjectForLog,
            List<T> oldObjects,
            List<T> newObjects,
            Function<T, String> keyExtractor,
            Function<T, String> valueExtractor
    ) {
        // Wraps the single extractor in a one-element list, so the list overload does all the
        // work.
        logChangesOfCollections(
                changeLog,
                typeOfObjectForLog,
                oldObjects,
                newObjects,
                keyExtractor,
                Collections.singletonList(valueExtractor)
        );
    }

    protected <T> void logChangesOfCollections(
            List<TransportChangeLogEntry> changeLog,
            String typeOfObjectForLog,
            List<T> oldObjects,
            List<T> newObjects,
            Function<T, String> keyExtractor,
            List<Function<T, String>> valueExtractors
    ) {
        // Builds the label shared by all entries, for example type "Channel" and key "A" give
        // "Channel 'A'".
        UnaryOperator<String> objectTypeAndNameForLogCreator = key -> String.format("%s '%s'", typeOfObjectForLog, key);
        // Added and deleted items get text such as "Channel 'A' is added". For each common pair,
        // every extractor is compared in list order, and each one that differs adds its own CHANGE
        // entry under the same label.
        logChangesOfCollections(
                changeLog,
                oldObjects,
                newObjects,
                keyExtractor,
                objectTypeAndNameForLogCreator,
                (key, object, operation) -> String.format("%s is %s", objectTypeAndNameForLogCreator.apply(key), operation),
                (oldObject, newObject) -> valueExtractors.forEach(valueExtractor -> {
                    // The label uses the old object's key, which equals the new one's because the
                    // pair was matched on that key.
                    logChangesOfStringValue(
                            changeLog,
                            objectTypeAndNameForLogCreator.apply(keyExtractor.apply(oldObject)),
                            valueExtractor.apply(oldObject),
                            valueExtractor.apply(newObject)
                    );
                })
        );
    }

    /**
     * Keys must be unique within each list, because processTwoCollections builds maps with
     * Collectors.toMap, which throws IllegalStateException on a duplicate key.
     */
    protected <T> void logChangesOfCollections(
            List<TransportChangeLogEntry> changeLog,
            List<T> oldObjects,
            List<T> newObjects,
            Function<T, String> keyFetcher,
            UnaryOperator<String> contextOfChangeFetcher,
            FunctionWithThreeArguments<String, T, String, String> changesTextTemplateGenerator,
            BiConsumer<T, T> processCommonObjects
    ) {
        processTwoCollections(
                oldObjects,
                newObjects,
                keyFetcher,
                getProcessorOfAddedObjects(changeLog, contextOfChangeFetcher, changesTextTemplateGenerator),
                getProcessorOfDeletedObjects(changeLog, contextOfChangeFetcher, changesTextTemplateGenerator),
                processCommonObjects
        );
    }

    /**
     * Same contract as logChangesOfCollections, except that repeated keys are allowed. Objects
     * that share a key are paired by their position within each list.
     */
    protected <T> void logChangesOfCollectionsWithKeyDuplicates(
            List<TransportChangeLogEntry> changeLog,
            List<T> oldObjects,
            List<T> newObjects,
            Function<T, String> keyFetcher,
            UnaryOperator<String> contextOfChangeFetcher,
            FunctionWithThreeArguments<String, T, String, String> changesTextTemplateGenerator,
            BiConsumer<T, T> processCommonObjects
    ) {
        processTwoCollectionsWithKeyDuplicates(
                oldObjects,
                newObjects,
                keyFetcher,
                getProcessorOfAddedObjects(changeLog, contextOfChangeFetcher, changesTextTemplateGenerator),
                getProcessorOfDeletedObjects(changeLog, contextOfChangeFetcher, changesTextTemplateGenerator),
                processCommonObjects
        );
    }

    protected void logChangesOfStringValue(
            List<TransportChangeLogEntry> changeLog,
            String objectTypeAndNameForLog,
            String oldValue,
            String newValue
    ) {
        // Delegates with doNotPrintValue false.
        logChangesOfStringValue(changeLog, objectTypeAndNameForLog, oldValue, newValue, false);
    }

    protected void logChangesOfStringValue(
            List<TransportChangeLogEntry> changeLog,
            String objectTypeAndNameForLog,
            String oldValue,
            String newValue,
            boolean doNotPrintValue
    ) {
        // Objects.equals treats two nulls as equal, so nothing is logged for them, but null
        // against "" counts as a change.
        if (Objects.equals(oldValue, newValue)) {
            return;
        }
        final String changeText;
        // The flag only hides the values in the human-readable text. The old and new values are
        // still stored on the entry below.
        if (doNotPrintValue) {
            changeText = String.format("%s is changed", objectTypeAndNameForLog);
        } else {
            changeText = String.format("%s is changed from '%s' to '%s'", objectTypeAndNameForLog, oldValue, newValue);
        }

        changeLog.add(TransportChangeLogEntry.createTransportChangeLogEntry(
                objectTypeAndNameForLog,
                ChangeOperation.CHANGE,
                oldValue,
                newValue,
                changeText
        ));
    }

    /**
     * The type title serves both as the entry's type and as the prefix of the "will be created"
     * message.
     */
    protected void logObjectCreation(List<TransportChangeLogEntry> changeLog, TrackedObjectType objectType, String objectName) {
        changeLog.add(TransportChangeLogEntry.createForCreation(
                objectType.getTitle(),
                objectName,
                String.format("%s '%s' will be created on target system", objectType.getTitle(), objectName)
        ));
    }

    protected void logObjectDeletion(List<TransportChangeLogEntry> changeLog, TrackedObjectType objectType, String objectName) {
        changeLog.add(TransportChangeLogEntry.createForDeletion(
                objectType.getTitle(),
                objectName,
                String.format("%s '%s' will be deleted on target system", objectType.getTitle(), objectName)
        ));
    }

    private <T> void processTwoCollections(
            List<T> oldObjects,
            List<T> newObjects,
            Function<T, String> keyFetcher,
            BiConsumer<String, T> processAddedObjects,
            BiConsumer<String, T> processDeletedObjects,
            BiConsumer<T, T> processCommonObjects
    ) {
        // Collectors.toMap throws IllegalStateException if two elements in one list share a key.
        Map<String, T> oldKeyToObjectMap = oldObjects.stream().collect(Collectors.toMap(keyFetcher, Function.identity()));
        Map<String, T> newKeyToObjectMap = newObjects.stream().collect(Collectors.toMap(keyFetcher, Function.identity()));

        // The key sets are copied, because SetUtils.difference returns a live view of the map key
        // sets. The loops below remove entries from those maps, and the view would change while
        // being iterated.
        Set<String> addedObjectKeys = new HashSet<>(SetUtils.difference(newKeyToObjectMap.keySet(), oldKeyToObjectMap.keySet()));
        Set<String> deletedObjectKeys = new HashSet<>(SetUtils.difference(oldKeyToObjectMap.keySet(), newKeyToObjectMap.keySet()));

        // Deletions are reported first, then additions, then common pairs. Within each group the
        // order follows HashSet iteration and is not defined.
        for (String key : deletedObjectKeys) {
            processDeletedObjects.accept(key, oldKeyToObjectMap.get(key));
            // Removing deleted keys leaves only common keys in the old map for the final loop.
            oldKeyToObjectMap.remove(key);
        }

        for (String key : addedObjectKeys) {
            processAddedObjects.accept(key, newKeyToObjectMap.get(key));
            newKeyToObjectMap.remove(key);
        }

        // After both removal loops the two maps hold the same key set, so get always finds a
        // partner. For example, old keys {a,b} and new keys {b,c} give: delete a, add c, compare
        // the b pair.
        for (Map.Entry<String, T> oldObjectEntry : oldKeyToObjectMap.entrySet()) {
            processCommonObjects.accept(oldObjectEntry.getValue(), newKeyToObjectMap.get(oldObjectEntry.getKey()));
        }
    }

    private <T> void processTwoCollectionsWithKeyDuplicates(
            List<T> oldObjects,
            List<T> newObjects,
            Function<T, String> keyFetcher,
            BiConsumer<String, T> processAddedObjects,
            BiConsumer<String, T> processDeletedObjects,
            BiConsumer<T, T> processCommonObjects
    ) {
        // groupingBy keeps the order of each source list inside every group, so positional pairing
        // follows list order.
        Map<String, List<T>> oldKeyToObjectMap = oldObjects.stream().collect(Collectors.groupingBy(keyFetcher));
        Map<String, List<T>> newKeyToObjectMap = newObjects.stream().collect(Collectors.groupingBy(keyFetcher));

        // The intersection is copied for the same reason as the differences above: the forEach
        // removes keys from both maps.
        Set<String> commonObjectKeys = new HashSet<>(SetUtils.intersection(newKeyToObjectMap.keySet(), oldKeyToObjectMap.keySet()));

        commonObjectKeys.forEach(key -> {
            // Equal counts pair every element. For example, if key "x" has 3 old objects and 1 new
            // one, old[0] pairs with new[0], and old[1] and old[2] are reported as deleted.
            if (oldKeyToObjectMap.get(key).size() == newKeyToObjectMap.get(key).size()) {
                for (int ind = 0; ind < oldKeyToObjectMap.get(key).size(); ++ind) {
                    processCommonObjects.accept(oldKeyToObjectMap.get(key).get(ind), newKeyToObjectMap.get(key).get(ind));
                }
            } else if (oldKeyToObjectMap.get(key).size() > newKeyToObjectMap.get(key).size()) {
                int ind = 0;
                for (; ind < newKeyToObjectMap.get(key).size(); ++ind) {
                    processCommonObjects.accept(oldKeyToObjectMap.get(key).get(ind), newKeyToObjectMap.get(key).get(ind));
                }
                for (; ind < oldKeyToObjectMap.get(key).size(); ++ind) {
                    processDeletedObjects.accept(key, oldKeyToObjectMap.get(key).get(ind));
                }
            } else {
                int ind = 0;
                for (; ind < oldKeyToObjectMap.get(key).size(); ++ind) {
                    processCommonObjects.accept(oldKeyToObjectMap.get(key).get(ind), newKeyToObjectMap.get(key).get(ind));
                }
                for (; ind < newKeyToObjectMap.get(key).size(); ++ind) {
                    processAddedObjects.accept(key, newKeyToObjectMap.get(key).get(ind));
                }
            }

            // Removing handled keys leaves only keys that occur on one side for the two loops
            // below.
            oldKeyToObjectMap.remove(key);
            newKeyToObjectMap.remove(key);
        });

        // Every remaining object is reported on its own, so two old objects with the same key give
        // two deletion entries.
        for (Map.Entry<String, List<T>> oldObjectsEntry : oldKeyToObjectMap.entrySet()) {
            oldObjectsEntry.getValue().forEach(object -> processDeletedObjects.accept(oldObjectsEntry.getKey(), object));
        }
        for (Map.Entry<String, List<T>> newObjectsEntry : newKeyToObjectMap.entrySet()) {
            newObjectsEntry.getValue().forEach(object -> processAddedObjects.accept(newObjectsEntry.getKey(), object));
        }
    }

    private <T> BiConsumer<String, T> getProcessorOfAddedObjects(
            List<TransportChangeLogEntry> changeLog,
            UnaryOperator<String> contextOfChangeExtractor,
            FunctionWithThreeArguments<String, T, String, String> changesTextTemplateGenerator
    ) {
        // A creation entry has no old value and takes the key as its new value. Its text comes
        // from the template with operation word "added".
        return (key, object) -> changeLog.add(TransportChangeLogEntry.createTransportChangeLogEntry(
                contextOfChangeExtractor.apply(key),
                ChangeOperation.CREATION,
                null,
                key,
                changesTextTemplateGenerator.apply(key, object, "added")
        ));
    }

    private <T> BiConsumer<String, T> getProcessorOfDeletedObjects(
            List<TransportChangeLogEntry> changeLog,
            UnaryOperator<String> contextOfChangeExtractor,
            FunctionWithThreeArguments<String, T, String, String> changesTextTemplateGenerator
    ) {
        // Mirrors the creation processor: the key is the old value, the new value is null and the
        // operation word is "deleted".
        return (key, object) -> changeLog.add(TransportChangeLogEntry.createTransportChangeLogEntry(
                contextOfChangeExtractor.apply(key),
                ChangeOperation.DELETION,
                key,
                null,
                changesTextTemplateGenerator.apply(key, object, "deleted")
        ));
    }
}
