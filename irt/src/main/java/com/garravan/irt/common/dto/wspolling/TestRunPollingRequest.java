/*
 * Tracks polling for the results of a single test run: the constructor fixes the entity type to
 * TEST_RUN and hands the owner global polling request id and creation date to the superclass. The
 * wrapped run supplies both the entity id and the owner entity. A string set is created on first
 * read and kept out of JSON by annotations on the field and the setter. toString reports the
 * inherited polling state with the run's id.
 */
package com.garravan.irt.common.dto.wspolling;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.enumeration.EntityType;

import java.io.Serializable;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class TestRunPollingRequest extends AbstractEntityPollingRequest implements Serializable {

    /**
     * Never reassigned and not null-checked, so a null run makes getEntityId and toString throw
     * NullPointerException.
     */
    private final TestRun testRun;

    /**
     * Kept out of JSON output, so serialized requests never carry this set.
     */
    @JsonIgnore
    private Set<String> xiMessageIdOfAlreadyReceivedResults;

    public TestRunPollingRequest(String ownerGlobalPoolingRequestId, Date entityCreationDate, TestRun testRun) {
        super(ownerGlobalPoolingRequestId, EntityType.TEST_RUN, entityCreationDate);
        this.testRun = testRun;
    }

    /**
     * Delegates to the run, so two requests that wrap the same run report the same entity id.
     */
    public String getEntityId() {
        return testRun.getId();
    }

    /**
     * Lazily creates a concurrent set so results can be recorded from several threads without
     * extra locking. The null check is synchronized, so concurrent first calls share a single set.
     */
    public synchronized Set<String> getXiMessageIdOfAlreadyReceivedResults() {
        if (xiMessageIdOfAlreadyReceivedResults == null) {
            xiMessageIdOfAlreadyReceivedResults = ConcurrentHashMap.newKeySet();
        }
        return xiMessageIdOfAlreadyReceivedResults;
    }

    /**
     * The owner entity is the wrapped run itself, the same object that getTestRun returns.
     */
    @Override
    public AbstractEntity getOwnerEntity() {
        return testRun;
    }

    @Override
    public String toString() {
        // Prints only the run's id rather than the whole run, followed by the state inherited from
        // the superclass.
        return "TestRunPollingRequest{" +
            "testRun.id=" + testRun.getId() +
            ", ownerGlobalPoolingRequestId='" + ownerGlobalPoolingRequestId + '\'' +
            ", entityType=" + entityType +
            ", entityCreationDate=" + entityCreationDate +
            ", messageEntryPollingRequestMap=" + messageEntryPollingRequestMap +
            ", countOfRequiredForPollingMessagesOrGroups=" + countOfRequiredForPollingMessagesOrGroups +
            ", countOfPolledMessagesOrGroups=" + countOfPolledMessagesOrGroups +
            ", pollingStatistics=" + pollingStatistics +
            ", notFoundRunStepIds=" + notFoundRunStepIds +
            ", ignoreMessagesCache=" + ignoreMessagesCache +
            ", status=" + status +
            ", reason='" + reason + '\'' +
            ", finished=" + finished +
            ", errorMessage='" + errorMessage + '\'' +
            '}';
    }

    public TestRun getTestRun() {
        return testRun;
    }

    /**
     * Replaces the set outright; passing null means the next getter call creates a fresh empty
     * concurrent set.
     */
    @JsonIgnore
    public void setXiMessageIdOfAlreadyReceivedResults(Set<String> xiMessageIdOfAlreadyReceivedResults) {
        this.xiMessageIdOfAlreadyReceivedResults = xiMessageIdOfAlreadyReceivedResults;
    }
}
