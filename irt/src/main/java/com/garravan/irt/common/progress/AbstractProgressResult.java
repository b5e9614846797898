/*
 * Base for serializable progress results of a long-running request. It records log messages,
 * tracks which synchronization requests the work depends on and which have finished, and stamps
 * start time, end time and duration. The start time is set at construction; finish marks the
 * result finished and sets the end time and the duration in milliseconds. syncResult pushes the
 * current state to an optional listener, and because that listener is transient it is lost on
 * serialization. Collections are created lazily in their getters, so code should read them through
 * the getters rather than the fields to avoid null.
 */
package com.garravan.irt.common.progress;

import com.garravan.irt.common.dto.synchronization.SynchronizationFinishedEvent;
import com.garravan.irt.common.util.EventListener;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ToString(onlyExplicitlyIncluded = true)
@RequiredArgsConstructor
@Getter
@Setter
@SuppressWarnings("java:S6213")
public abstract class AbstractProgressResult implements ProgressLogger, Serializable {

    private static final Logger log = LoggerFactory.getLogger(AbstractProgressResult.class);

    /**
     * toString prints only the request id; every other field, including the log list, is left out.
     */
    @ToString.Include
    protected final String requestId;

    protected final String organizationId;

    private Set<String> relatedSynchronizationRequests;

    private Set<String> finishedSynchronizationRequests;

    private List<SynchronizationFinishedEvent> synchronizationFinishedEvents;

    private List<String> progressLogs;

    private transient EventListener<AbstractProgressResult> resultSynchronizationListener;

    private boolean finished;

    private String errorMessage;

    private String infoMessage;

    private final Date startTime = new Date();

    private Date endTime;

    private long duration;

    private long timePassed;

    /**
     * Writes the message at debug level and appends it to the in-memory list, then returns this so
     * calls can be chained.
     */
    @Override
    public AbstractProgressResult logProgress(String message) {
        log.debug(message);
        getProgressLogs().add(message);
        return this;
    }

    @Override
    public void syncResult() {
        // When no listener is set, syncing does nothing.
        if (resultSynchronizationListener != null) {
            resultSynchronizationListener.process(this);
        }
    }

    /**
     * Example: a start of 1000 ms and an end of 3500 ms give a duration of 2500; calling finish
     * again overwrites the end time and the duration.
     */
    public void finish() {
        this.finished = true;
        this.endTime = new Date();
        this.duration = endTime.getTime() - startTime.getTime();
    }

    public List<String> getProgressLogs() {
        if (progressLogs == null) {
            progressLogs = new ArrayList<>();
        }
        return progressLogs;
    }

    public Set<String> getRelatedSynchronizationRequests() {
        if (relatedSynchronizationRequests == null) {
            relatedSynchronizationRequests = new HashSet<>();
        }
        return relatedSynchronizationRequests;
    }

    public Set<String> getFinishedSynchronizationRequests() {
        if (finishedSynchronizationRequests == null) {
            finishedSynchronizationRequests = new HashSet<>();
        }
        return finishedSynchronizationRequests;
    }

    /**
     * Compares set contents: true while any related id is missing from the finished ids;
     * finished ids never added as related are ignored.
     */
    public boolean hasUnfinishedSynchronizationRequests() {
        // When no related ids exist this returns false, because a set always contains all elements
        // of an empty set.
        return !getFinishedSynchronizationRequests().containsAll(getRelatedSynchronizationRequests());
    }

    public List<SynchronizationFinishedEvent> getSynchronizationFinishedEvents() {
        if (synchronizationFinishedEvents == null) {
            synchronizationFinishedEvents = new ArrayList<>();
        }
        return synchronizationFinishedEvents;
    }
}
