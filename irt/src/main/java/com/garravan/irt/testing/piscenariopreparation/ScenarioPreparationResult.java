/*
 * Holds the mutable state of one scenario preparation request, fixed to its request id and a start
 * time taken at construction, and tracks the current stage, per-item outcomes, per-agent
 * changelist bookkeeping and related synchronization requests. Several collection fields have no
 * initializer and are created lazily by their own getters, so callers get a non-null collection to
 * add to. Lombok generates the remaining accessors. Result items are updated in place by matching
 * request ids, and each agent's ChangelistInfo decides from its state whether a new changelist
 * must be created or the active one activated.
 */
package com.garravan.irt.testing.piscenariopreparation;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.garravan.integration.directory.dto.ChangeListID;
import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.irt.common.dto.synchronization.SynchronizationFinishedEvent;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.pro.dto.prodcomponent.ScenarioUpdateRequest;
import com.garravan.irt.pro.integration.util.IntegrationConstants;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@Getter
@Setter
public class ScenarioPreparationResult implements Serializable {

    private final String requestId;

    private String organizationId;

    private String executedBy;

    private boolean manualRequest;

    private List<ScenarioUpdateResultItem> resultItems;

    private Stage stage;

    private Map<String, ChangelistInfo> agentIdToChangeListInfoMap = new HashMap<>();

    private Map<String, Map<CommunicationChannelID, ScenarioUpdateRequest.OperationType>> agentIdToChannelUpdateOperationType = new HashMap<>();

    private Set<String> successfullyUpdatedIntegrationObjectIds = new HashSet<>();

    private Set<IntegrationObject> failedDueToPasswordIntegrationObjects = new HashSet<>();

    private boolean finished;

    private String errorMessage;

    private Map<String, Boolean> agentIdToNeedToPerformPostSynchronization = new HashMap<>();

    private final Date startTime;

    private Date endTime;

    private long duration;

    private long timePassed;

    private List<ScenarioUpdateRequest> initialRequests;

    private Set<String> agentIdsToSynchronize;

    private Set<String> relatedSynchronizationRequests;

    private Set<String> finishedSynchronizationRequests;

    private List<SynchronizationFinishedEvent> synchronizationFinishedEvents;

    /**
     * Both requestId and startTime are final, so they are set only here; startTime records the
     * moment this object is built and never changes afterwards.
     */
    public ScenarioPreparationResult(String requestId) {
        this.requestId = requestId;
        this.startTime = new Date();
    }

    /**
     * Jackson treats this annotated getter as an "allStages" property, so serialized output lists
     * every Stage in declaration order beside the current stage.
     */
    @JsonProperty
    @SuppressWarnings("unused")
    public List<Stage> getAllStages() {
        return Arrays.asList(Stage.values());
    }

    /**
     * Lombok skips generating a getter that is written by hand, so this lazy version is the one
     * used; the list is created on first access and then reused.
     */
    public List<ScenarioUpdateResultItem> getResultItems() {
        if (resultItems == null) {
            resultItems = new ArrayList<>();
        }
        return resultItems;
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

    public List<SynchronizationFinishedEvent> getSynchronizationFinishedEvents() {
        if (synchronizationFinishedEvents == null) {
            synchronizationFinishedEvents = new ArrayList<>();
        }
        return synchronizationFinishedEvents;
    }

    /**
     * Items are matched by their request entry id, and only status and reasonOfStatus are copied,
     * so an existing errorMessage stays as it was. Every item with that id is updated. An id with
     * no match changes nothing and adds no item. For example, if two items share id "a" and the
     * new state is FAILED, both become FAILED.
     */
    public void updateResultItemInTheList(ScenarioUpdateResultItem newStateOfResultItem) {
        for (ScenarioUpdateResultItem existentResultItem : getResultItems()) {
            if (existentResultItem.getRequestEntry().getId().equals(newStateOfResultItem.getRequestEntry().getId())) {
                existentResultItem.setStatus(newStateOfResultItem.getStatus());
                existentResultItem.setReasonOfStatus(newStateOfResultItem.getReasonOfStatus());
            }
        }
    }

    public enum Stage {
        AGENT_MODEL_INITIALIZATION_AND_FILTERING,
        INITIAL_SYNCHRONIZATION,
        SOURCE_INT_OBJECT_INITIALIZATION,
        FULL_REQUEST_INITIALIZATION,
        SCENARIO_UPDATE
    }

    public enum Status {
        INITIAL,
        IN_PROGRESS,
        FINISHED,
        FAILED,
        SKIPPED
    }

    /**
     * RequiredArgsConstructor takes only the two final fields, so status, reasonOfStatus and
     * errorMessage start as null rather than INITIAL.
     */
    @RequiredArgsConstructor
    @Getter
    @Setter
    @ToString
    public static class ScenarioUpdateResultItem implements Serializable {

        private final String ownerRequestId;

        private final ScenarioUpdateRequest requestEntry;

        private Status status;

        private String reasonOfStatus;

        private String errorMessage;

        /**
         * The class argument only fixes T and is never checked here, so the unchecked cast passes
         * and a wrong type fails with ClassCastException where the caller uses the result.
         */
        public <T extends ScenarioUpdateRequest> T getConcreteRequestEntry(Class<T> requestEntryType) {
            return (T) requestEntry;
        }

    }

    /**
     * toString is limited to the listed fields, so the channel id sets, the tracked logging ids
     * and needToReject do not appear in logs.
     */
    @Getter
    @Setter
    @ToString(of = {"agent", "integrationObjectIdsWhichAreCoveredByActiveChangelist", "objectsCountInTheActiveChangelist", "activeChangelist", "processedChangelists"})
    public static class ChangelistInfo implements Serializable {

        private final Agent agent;

        private Set<String> integrationObjectIdsWhichAreCoveredByActiveChangelist = new HashSet<>();

        private Set<CommunicationChannelID> channelIdsFromOpenChangeLists = new HashSet<>();

        private Set<CommunicationChannelID> processedChannelIds = new HashSet<>();

        private Set<CommunicationChannelID> channelIdsInCurrentActiveChangelist = new HashSet<>();

        private Set<String> icoTrackedObjectsIdsWhichLoggingConfigurationIsUpdated = new HashSet<>();

        private int objectsCountInTheActiveChangelist;

        private ChangeListID activeChangelist;

        private List<ChangeListID> processedChangelists;

        private boolean needToReject;

        public ChangelistInfo(Agent agent) {
            this.agent = agent;
        }

        // Created on first access, so callers can append processed changelists without a null
        // check.
        public List<ChangeListID> getProcessedChangelists() {
            if (processedChangelists == null) {
                processedChangelists = new ArrayList<>();
            }
            return processedChangelists;
        }

        // Stays true until activeChangelist is assigned, and becomes true again if it is set back
        // to null.
        public boolean isCreateNewChangelist() {
            return activeChangelist == null;
        }

        // The comparison is strict: a count equal to MAX_COUNT_OBJECTS_IN_CHANGE_LIST returns
        // false, and one object more returns true.
        public boolean isActivateChangelist() {
            return objectsCountInTheActiveChangelist > IntegrationConstants.MAX_COUNT_OBJECTS_IN_CHANGE_LIST;
        }
    }

}
