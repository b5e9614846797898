/*
 * Records the outcome of synchronizing one tracked object: its ids, name, type and group, whether
 * it was a first version, unchanged or deleted, timing and payload size, and any failure. Each of
 * the three constructors sets the shared identity fields plus one group: the deleted flag, the
 * download time and size, or the failure flag and message. Fields a constructor skips keep the
 * Java defaults of false, 0 or null.
 */
package com.garravan.irt.common.dto.synchronization;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class CttObjectSynchronizationResult implements Serializable {

    private String trackedObjectId;
    private String parentTrackedObjectId;
    private String trackedObjectName;
    private TrackedObjectType objectType;
    private String groupId;

    private boolean firstVersion;
    private boolean versionsAreEqual;
    private boolean deleted;

    /**
     * These are plain longs with no unit fixed in this class; processingTime is set by no
     * constructor, only through its setter.
     */
    private long downloadTime;
    private long downloadedPayloadSize;
    private long processingTime;

    private boolean synchronizationFailed;
    private String errorMessage;

    public CttObjectSynchronizationResult(
        String trackedObjectId,
        String parentTrackedObjectId,
        String trackedObjectName,
        TrackedObjectType objectType,
        String groupId,
        boolean firstVersion,
        boolean versionsAreEqual,
        boolean deleted
    ) {
        this.trackedObjectId = trackedObjectId;
        this.parentTrackedObjectId = parentTrackedObjectId;
        this.trackedObjectName = trackedObjectName;
        this.objectType = objectType;
        this.groupId = groupId;
        this.firstVersion = firstVersion;
        this.versionsAreEqual = versionsAreEqual;
        this.deleted = deleted;
    }

    public CttObjectSynchronizationResult(
        String trackedObjectId,
        String parentTrackedObjectId,
        String trackedObjectName,
        TrackedObjectType objectType,
        String groupId,
        boolean firstVersion,
        boolean versionsAreEqual,
        long downloadTime,
        long downloadedPayloadSize
    ) {
        this.trackedObjectId = trackedObjectId;
        this.parentTrackedObjectId = parentTrackedObjectId;
        this.trackedObjectName = trackedObjectName;
        this.objectType = objectType;
        this.groupId = groupId;
        this.firstVersion = firstVersion;
        this.versionsAreEqual = versionsAreEqual;
        this.downloadTime = downloadTime;
        this.downloadedPayloadSize = downloadedPayloadSize;
    }

    /**
     * The failure form is picked over the deleted-flag form by its extra errorMessage argument;
     * deleted and the download figures stay at their defaults.
     */
    public CttObjectSynchronizationResult(
        String trackedObjectId,
        String parentTrackedObjectId,
        String trackedObjectName,
        TrackedObjectType objectType,
        String groupId,
        boolean firstVersion,
        boolean versionsAreEqual,
        boolean synchronizationFailed,
        String errorMessage
    ) {
        this.trackedObjectId = trackedObjectId;
        this.parentTrackedObjectId = parentTrackedObjectId;
        this.trackedObjectName = trackedObjectName;
        this.objectType = objectType;
        this.groupId = groupId;
        this.firstVersion = firstVersion;
        this.versionsAreEqual = versionsAreEqual;
        this.synchronizationFailed = synchronizationFailed;
        this.errorMessage = errorMessage;
    }

    @JsonIgnore
    public CttObjectSynchronizationResult getSelf() {
        return this;
    }

}
