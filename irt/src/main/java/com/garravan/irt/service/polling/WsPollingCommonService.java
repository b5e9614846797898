/*
 * Provides the polling steps shared by subclasses: merging a new global polling request into a
 * Hazelcast map, working out how far back to search for messages, closing out the statuses of an
 * integration object's polling requests, and checking download results. The global merge runs
 * inside a callback that HazelcastUtils executes with a five-minute lock wait. The earliest search
 * date is taken only from in-progress recording requests and test runs. After polling,
 * updateStatuses settles every status, finishRecordingRequestIfNecessary persists finished
 * recordings, and the download check gathers inserted entity ids for the caller.
 */
package com.garravan.irt.service.polling;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.wspolling.AbstractEntityPollingRequest;
import com.garravan.irt.common.dto.wspolling.AbstractPollingRequest;
import com.garravan.irt.common.dto.wspolling.AgentPollingRequest;
import com.garravan.irt.common.dto.wspolling.GlobalPollingRequest;
import com.garravan.irt.common.dto.wspolling.IntegrationObjectPollingRequest;
import com.garravan.irt.common.dto.wspolling.MessageEntryPollingRequest;
import com.garravan.irt.common.dto.wspolling.MessagePollingResult;
import com.garravan.irt.common.dto.wspolling.MessagePollingStatus;
import com.garravan.irt.common.dto.wspolling.RecordingRequestPollingRequest;
import com.garravan.irt.common.dto.wspolling.TestRunPollingRequest;
import com.garravan.irt.common.dto.wspolling.WsPollingStatus;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.enumeration.RecordingStatus;
import com.garravan.irt.dao.MessageMapper;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.RecordingRequestDao;
import com.garravan.irt.framework.util.HazelcastUtils;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.garravan.irt.common.dto.wspolling.MessagePollingStatus.MESSAGE_ALREADY_EXISTS;
import static com.garravan.irt.common.dto.wspolling.WsPollingStatus.CANCELED;
import static com.garravan.irt.common.dto.wspolling.WsPollingStatus.IN_PROGRESS;
import static com.garravan.irt.common.dto.wspolling.WsPollingStatus.NEED_TO_CANCEL;
import static com.garravan.irt.common.dto.wspolling.WsPollingStatus.isSkippedOrSkippedAsDuplicate;

public abstract class WsPollingCommonService {

    private static final Logger log = LoggerFactory.getLogger(WsPollingCommonService.class);

    protected final MessageMapper messageMapper;

    protected final RecordingRequestDao recordingRequestDao;

    protected final MessageDao messageDao;

    protected final IntegrationObjectPollingCache integrationObjectPollingCache;

    protected final HazelcastInstance hazelcastInstance;

    protected WsPollingCommonService(
        MessageMapper messageMapper,
        RecordingRequestDao recordingRequestDao,
        MessageDao messageDao,
        IntegrationObjectPollingCache integrationObjectPollingCache,
        HazelcastInstance hazelcastInstance
    ) {
        this.messageMapper = messageMapper;
        this.recordingRequestDao = recordingRequestDao;
        this.messageDao = messageDao;
        this.integrationObjectPollingCache = integrationObjectPollingCache;
        this.hazelcastInstance = hazelcastInstance;
    }

    public void setStatusToAbstractEntityPollingRequest(AbstractEntityPollingRequest abstractEntityPollingRequest, WsPollingStatus wsPollingStatus, IntegrationObjectPollingRequest integrationObjectPollingRequest) {
        abstractEntityPollingRequest.setStatus(wsPollingStatus);
    }

    /**
     * Replaces the entry keyed by the request's pollingRequestId with the new request. If an entry
     * already exists, statuses from the old request and its agent requests are first carried into
     * the new one, so the new value does not simply overwrite the stored state.
     */
    public void updateGlobalPollingRequestsMap(GlobalPollingRequest globalPollingRequest, IMap<String, GlobalPollingRequest> globalPollingRequestsMap) {
        String pollingRequestId = globalPollingRequest.getPollingRequestId();
        HazelcastUtils.processSynchronizedCallbackWithHazelcastMap(
            globalPollingRequestsMap,
            pollingRequestId,
            (oldGlobalPollingRequest, synchronizedMap) -> {
                // A null old value means this id is being stored for the first time, so there is
                // nothing to merge.
                if (oldGlobalPollingRequest != null) {
                    updateGlobalPollingRequestStatusIfNecessary(oldGlobalPollingRequest, globalPollingRequest);
                }
                synchronizedMap.put(pollingRequestId, globalPollingRequest);
                log.trace(String.format("globalPollingRequest successfully %s updated: %s", pollingRequestId, globalPollingRequest));
            },
            5,
            TimeUnit.MINUTES,
            String.format("Couldn't acquire a lock for globalPollingRequest with id %s while updating globalPollingRequestsMap. Time elapsed.", pollingRequestId),
            String.format("Interrupted exception occurred while updating globalPollingRequest for globalPollingRequestsMap with id %s", pollingRequestId)
        );
    }

    /**
     * Uses the current time as the upper limit, so the result is never later than now.
     */
    protected Date defineLeftBoundDate(
        List<RecordingRequestPollingRequest> recordingRequestPollingRequests,
        List<TestRunPollingRequest> testRunPollingRequests) {

        return defineLeftBoundDate(recordingRequestPollingRequests, testRunPollingRequests, new Date());
    }

    /**
     * Find the oldest recording request or test run's date. It will be treated as the starting date for the message search.
     */
    protected Date defineLeftBoundDate(
        List<RecordingRequestPollingRequest> recordingRequestPollingRequests,
        List<TestRunPollingRequest> testRunPollingRequests,
        Date currentDate) {
        // This starts at currentDate and only moves earlier. With empty lists, or no in-progress
        // entries, currentDate itself is returned.
        Date leftBoundDateForAllEntities = currentDate;
        for (RecordingRequestPollingRequest recordingRequestPollingRequest : recordingRequestPollingRequests) {
            // Only IN_PROGRESS requests take part; requests in any other status do not widen the
            // search window.
            if (!IN_PROGRESS.equals(recordingRequestPollingRequest.getStatus())) {
                continue;
            }
            RecordingRequest recordingRequest = recordingRequestPollingRequest.getRecordingRequest();
            Date leftBoundDate = recordingRequest.calculateLeftBoundDate(currentDate);
            // A recording request whose calculated bound is null does not take part.
            if (leftBoundDate != null && leftBoundDate.before(leftBoundDateForAllEntities)) {
                leftBoundDateForAllEntities = leftBoundDate;
            }
        }

        for (TestRunPollingRequest testRunPollingRequest : testRunPollingRequests) {
            if (!IN_PROGRESS.equals(testRunPollingRequest.getStatus())) {
                continue;
            }
            TestRun testRun = testRunPollingRequest.getTestRun();
            // The bound is one minute before the run date. Example: currentDate 12:00, a recording
            // bound of 11:00 and a test run at 10:30 give 10:29, the earliest of 12:00, 11:00 and
            // 10:29.
            Date testRunDateWithShift = DateUtils.addMinutes(testRun.getRunDate(), -1);
            if (testRunDateWithShift.before(leftBoundDateForAllEntities)) {
                leftBoundDateForAllEntities = testRunDateWithShift;
            }
        }
        return leftBoundDateForAllEntities;
    }

    /**
     * Marks the integration object request and every recording request and test run child as
     * finished. NEED_TO_CANCEL and CANCELED both become CANCELED. Any other status becomes
     * COMPLETED, except that a child that is skipped, or skipped as a duplicate, keeps its status.
     */
    protected void updateStatuses(IntegrationObjectPollingRequest integrationObjectPollingRequest) {
        integrationObjectPollingRequest.setFinished(true);
        if (NEED_TO_CANCEL.equals(integrationObjectPollingRequest.getStatus()) || CANCELED.equals(integrationObjectPollingRequest.getStatus())) {
            integrationObjectPollingRequest.setStatus(CANCELED);
        } else {
            integrationObjectPollingRequest.setStatus(WsPollingStatus.COMPLETED);
        }

        for (RecordingRequestPollingRequest recordingRequestPollingRequest : integrationObjectPollingRequest.getRecordingRequestPollingRequests()) {
            recordingRequestPollingRequest.setFinished(true);
            if (NEED_TO_CANCEL.equals(recordingRequestPollingRequest.getStatus()) || CANCELED.equals(recordingRequestPollingRequest.getStatus())) {
                recordingRequestPollingRequest.setStatus(CANCELED);
            } else if (!isSkippedOrSkippedAsDuplicate(recordingRequestPollingRequest.getStatus())) {
                recordingRequestPollingRequest.setStatus(WsPollingStatus.COMPLETED);
            }
        }

        for (TestRunPollingRequest testRunPollingRequest : integrationObjectPollingRequest.getTestRunPollingRequests()) {
            testRunPollingRequest.setFinished(true);
            if (NEED_TO_CANCEL.equals(testRunPollingRequest.getStatus()) || CANCELED.equals(testRunPollingRequest.getStatus())) {
                testRunPollingRequest.setStatus(CANCELED);
            } else if (!isSkippedOrSkippedAsDuplicate(testRunPollingRequest.getStatus())) {
                testRunPollingRequest.setStatus(WsPollingStatus.COMPLETED);
            }
        }
    }

    /**
     * Refreshes inbound counts for all recording requests of the integration object with a single
     * DAO query, then persists as FINISHED each one whose received count has reached its expected
     * message count.
     */
    protected void finishRecordingRequestIfNecessary(
        IntegrationObjectPollingRequest integrationObjectPollingRequest) {
        List<RecordingRequestPollingRequest> recordingRequestPollingRequests = integrationObjectPollingRequest.getRecordingRequestPollingRequests();
        List<RecordingRequest> recordingRequests = new ArrayList<>(Utils.getValuesList(
            recordingRequestPollingRequests,
            RecordingRequestPollingRequest::getRecordingRequest
        ));
        // Fills in the received inbound counts that the check below reads, so this call must come
        // before the loop.
        RecordingRequest.fillInboundCount(recordingRequests, messageDao.selectInboundCountByRecordingRequestIds(
            Utils.getValuesList(recordingRequests, AbstractEntity::getId),
            false
        ));
        for (RecordingRequestPollingRequest recordingRequestPollingRequest : integrationObjectPollingRequest.getRecordingRequestPollingRequests()) {
            RecordingRequest recordingRequest = recordingRequestPollingRequest.getRecordingRequest();
            // Uses >=, so receiving more than expected still finishes the request. Example:
            // messageCount 10 with 10 or 12 received finishes it; 9 received leaves it unchanged.
            // A messageCount of 0 always finishes.
            if (recordingRequest.getReceivedInboundCount() >= recordingRequest.getMessageCount()) {
                recordingRequest.setState(RecordingStatus.FINISHED);
                recordingRequestDao.update(recordingRequest, false);
            }
        }
    }

    /**
     * Check if all messages of the group were downloaded without any of them already existing in the database.
     * Ids of inserted entities are collected into irtInsertedEntityIds.
     */
    protected boolean checkIfAllMessagesInTheGroupWereDownloadedSuccessfully(
        List<MessageEntryPollingRequest> messageEntryPollingRequestList, List<String> irtInsertedEntityIds) {
        // MESSAGE_ALREADY_EXISTS is the only status that counts as a failure.
        Set<MessagePollingStatus> failForStatuses = new HashSet<>(Arrays.asList(MESSAGE_ALREADY_EXISTS));
        boolean allMessagesInTheGroupWereDownloadedSuccessfully = true;
        // The loop does not stop at the first failure, so inserted ids are collected from every
        // result in the group. An empty list returns true. The caller's list is appended to, so it
        // must be mutable.
        for (MessageEntryPollingRequest messageEntryPollingRequest : messageEntryPollingRequestList) {
            for (MessagePollingResult messagePollingResult : messageEntryPollingRequest.getMessagePollingResults()) {
                if (failForStatuses.contains(messagePollingResult.getStatus())) {
                    allMessagesInTheGroupWereDownloadedSuccessfully = false;
                }
                // Results without an inserted entity id, such as ones that failed, add nothing to
                // the list.
                if (messagePollingResult.getIrtInsertedEntityId() != null) {
                    irtInsertedEntityIds.add(messagePollingResult.getIrtInsertedEntityId());
                }
            }
        }
        return allMessagesInTheGroupWereDownloadedSuccessfully;
    }

    /**
     * Applies AbstractPollingRequest.updateStatusIfNecessary to the global pair, then to each pair
     * of agent requests matched by agent id.
     */
    private void updateGlobalPollingRequestStatusIfNecessary(GlobalPollingRequest oldGlobalPollingRequest, GlobalPollingRequest globalPollingRequest) {
        AbstractPollingRequest.updateStatusIfNecessary(oldGlobalPollingRequest, globalPollingRequest);

        Map<String, AgentPollingRequest> idToAgentPollingRequestMap = new HashMap<>();
        for (AgentPollingRequest agentPollingRequest: globalPollingRequest.getAgentPollingRequests()) {
            // Indexes the new agent requests by agent id. If two share an id, the later one wins.
            idToAgentPollingRequestMap.put(agentPollingRequest.getAgent().getId(), agentPollingRequest);
        }

        for (AgentPollingRequest oldAgentPollingRequest: oldGlobalPollingRequest.getAgentPollingRequests()) {
            AgentPollingRequest agentPollingRequest = idToAgentPollingRequestMap.get(oldAgentPollingRequest.getAgent().getId());
            // An agent present only in the old request is skipped. An agent present only in the
            // new request is never visited, so it keeps its own status.
            if (agentPollingRequest == null) {
                continue;
            }
            AbstractPollingRequest.updateStatusIfNecessary(oldAgentPollingRequest, agentPollingRequest);
        }
    }
}
