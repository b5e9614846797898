/*
 * Accumulates per-object-type statistics of one CTT synchronization run: counters bumped through
 * the inc methods, non-synchronized names, failed results, download and processing timings, and
 * lists of affected object ids. Jackson serializes the fields not marked JsonIgnore, plus a
 * computed type title; the JsonIgnore fields stay internal.
 */
package com.garravan.irt.common.dto.synchronization;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.garravan.commons.Utils;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class CttSynchronizationResultItem implements Serializable {

    private TrackedObjectType objectType;

    /**
     * Plain counters, changed only by the matching inc methods or the Lombok setters.
     */
    private int countProcessed;
    private int countTotal;
    private int countNew;
    private int countNewVersions;
    private int countDeletedVersions;
    private int countFailedObjectSynchronizations;

    /**
     * A set, so a name added more than once through addNonSyncObject or addNonSyncObjects is kept
     * only once.
     */
    private Set<String> nonSyncObjectNames = new HashSet<>();
    private boolean synchronizationFinished;
    private boolean synchronizationFailed;
    private String errorMessage;

    private List<CttObjectSynchronizationResult> failedObjects = new ArrayList<>();

    private int downloadCount;
    private long maxDownloadTime;
    private long totalDownloadTime;
    private long averageDownloadTime;
    private long downloadedDataSize;

    private long totalProcessedObjects;
    private long maxObjectProcessingTime;
    private long averageObjectProcessingTime;

    @JsonIgnore
    private List<String> createdObjectIds = new ArrayList<>();

    @JsonIgnore
    private List<Pair<String, String>> updatedObjectIds = new ArrayList<>();

    @JsonIgnore
    private List<String> deletedObjectIds = new ArrayList<>();

    @JsonIgnore
    private Set<String> processedGroupIds = new HashSet<>();

    /**
     * Jackson writes this as a computed objectTypeTitle property taken from the type's title, so
     * objectType must be set before serialization.
     */
    @JsonProperty
    public String getObjectTypeTitle() {
        return objectType.getTitle();
    }

    public void incProcessed() {
        countProcessed++;
    }

    public void incTotal() {
        countTotal++;
    }

    public void incNew() {
        countNew++;
    }

    public void incNewVersions() {
        countNewVersions++;
    }

    public void incDeletedVersions() {
        countDeletedVersions++;
    }

    /**
     * Adds a whole batch at once; for example, 3 deleted versions raise countDeletedVersions from
     * 2 to 5.
     */
    public void incDeletedVersions(int value) {
        countDeletedVersions += value;
    }

    public void incFailedObjectSynchronizations() {
        countFailedObjectSynchronizations++;
    }

    public void addNonSyncObjects(Set<String> nonSyncObjectNames) {
        this.nonSyncObjectNames.addAll(nonSyncObjectNames);
    }

    public void addNonSyncObject(String nonSyncObjectName) {
        nonSyncObjectNames.add(nonSyncObjectName);
    }

    public void addFailedObject(CttObjectSynchronizationResult objectSynchronizationResult) {
        failedObjects.add(objectSynchronizationResult);
    }

    /**
     * Kept out of JSON; builds its list from updatedObjectIds through Utils.getValuesList with
     * Pair::getRight.
     */
    @JsonIgnore
    public List<String> getNewVersionIds() {
        return Utils.getValuesList(updatedObjectIds, Pair::getRight);
    }
}
