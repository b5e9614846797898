/*
 * Base for the result of a running process: it collects progress messages, tracks related and
 * finished synchronization requests, and holds finish state, messages and timing. Collection
 * fields start null and are created empty by their getters, so callers should go through the
 * getters rather than the fields. syncResult hands the whole result to an optional listener, which
 * is transient and therefore absent after deserialization. toString shows only requestId.
 */
package com.garravan.irt.common.progress;

import com.garravan.irt.common.dto.synchronization.SynchronizationFinishedEvent;
import com.garravan.irt.common.util.EventListener;
import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;
import lombok.extern.slf4j.Slf4j;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@Slf4j
@ToString(onlyExplicitlyIncluded = true)
@FieldDefaults(level = AccessLevel.PRIVATE)
public abstract class AbstractProgressResult implements ProgressLogger, Serializable {

    @Getter
    @ToString.Include
    protected final String requestId;

    @Getter
    protected final String organizationId;

    /**
     * A setter may store null here; the matching getter then creates an empty collection again on
     * its next call.
     */
    @Setter
    Set<String> relatedSynchronizationRequests;
    @Setter
    Set<String> finishedSynchronizationRequests;
    @Setter
    List<SynchronizationFinishedEvent> synchronizationFinishedEvents;

    @Setter
    List<String> progressLogs;
    @Getter
    @Setter
    transient EventListener<AbstractProgressResult> resultSynchronizationListener;

    @Getter
    @Setter
    boolean finished;
    @Getter
    @Setter
    String errorMessage;
    @Getter
    @Setter
    String infoMessage;

    /**
     * Stamped once when the object is built; endTime, duration and timePassed stay unset until a
     * caller assigns them.
     */
    @Getter
    final Date startTime = new Date();
    @Getter
    @Setter
    Date endTime;
    @Getter
    @Setter
    long duration;
    @Getter
    @Setter
    long timePassed;

    /**
     * Writes the message at debug level, appends it to the lazily created list, and returns this
     * so calls can be chained.
     */
    @Override
    public AbstractProgressResult logProgress(String message) {
        log.debug(message);
        getProgressLogs().add(message);
        return this;
    }

    /**
     * Does nothing when no listener is set, which includes any instance restored by
     * deserialization.
     */
    @Override
    public void syncResult() {
        if (resultSynchronizationListener != null) {
            resultSynchronizationListener.process(this);
        }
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
     * Compares only the two set sizes: with related {a, b} and finished {a}, 2 != 1 gives true;
     * once finished also holds two ids, it gives false.
     */
    public boolean hasUnfinishedSynchronizationRequests() {
        return getRelatedSynchronizationRequests().size() != getFinishedSynchronizationRequests().size();
    }

    public List<SynchronizationFinishedEvent> getSynchronizationFinishedEvents() {
        if (synchronizationFinishedEvents == null) {
            synchronizationFinishedEvents = new ArrayList<>();
        }
        return synchronizationFinishedEvents;
    }

    /**
     * Only the two final fields are set here; every other field starts null, false or zero.
     */
    public AbstractProgressResult(final String requestId, final String organizationId) {
        this.requestId = requestId;
        this.organizationId = organizationId;
    }
}
