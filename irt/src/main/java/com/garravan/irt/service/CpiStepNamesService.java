/*
 * Recomputes the step name stored in each message's additional data, for messages that belong to
 * given test cases or recording requests of CPI iflows. Both public entry points load their
 * entities, group them by agent object id, and resolve each id to an integration object, whose CPI
 * data gives a tracked object id. They then load all those tracked objects in one search. For each
 * group they fetch the messages and set each message's step name from the tracked object by the
 * message's model step id. The batchMode flag is handed unchanged to every DAO and message data
 * call.
 */
package com.garravan.irt.service;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.MessageSearchCriteria;
import com.garravan.irt.common.dto.criteria.RecordingRequestSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestCaseSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.util.CustomCollectors;
import com.garravan.irt.dao.daowrapper.IntegrationObjectDao;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.RecordingRequestDao;
import com.garravan.irt.dao.daowrapper.TestCaseDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class CpiStepNamesService {

    private static final Logger log = LoggerFactory.getLogger(CpiStepNamesService.class);

    /**
     * Collaborators are final and set only by the constructor.
     */
    private final TestCaseDao testCaseDao;
    private final IntegrationObjectDao integrationObjectDao;
    private final TrackedObjectDao trackedObjectDao;
    private final MessageDao messageDao;
    private final RecordingRequestDao recordingRequestDao;
    private final MessageDataService messageDataService;

    /**
     * Convenience overload that runs the refresh with batchMode set to false.
     */
    @Transactional
    public void refreshStepNamesForTestCases(List<String> testCaseIds, String organizationId) {
        refreshStepNamesForTestCases(testCaseIds, organizationId, false);
    }

    @Transactional
    public void refreshStepNamesForTestCases(List<String> testCaseIds, String organizationId, boolean batchMode) {
        log.debug("#refreshStepNamesForTestCases(List<String> testCaseIds, String organizationId, boolean batchMode): {}, {}, {}", testCaseIds, organizationId, batchMode);
        TestCaseSearchCriteria testCaseSearchCriteria = new TestCaseSearchCriteria(organizationId);
        testCaseSearchCriteria.setTestCaseIds(testCaseIds);
        List<TestCase> testCases = testCaseDao.searchByCriteria(testCaseSearchCriteria, batchMode);
        // Groups test cases by agent object id, e.g. t1 and t2 on A and t3 on B give {A:[t1,t2],
        // B:[t3]}, so messages are later fetched with one query per group rather than per test
        // case.
        Map<String, List<TestCase>> agentObjectIdToTestCases = Utils.buildMultiValueMapFromList(testCases,
            TestCase::getAgentObjectId, TestCase::getSelf);
        Set<String> agentObjectIds = agentObjectIdToTestCases.keySet();

        // One search resolves every distinct agent object id at once; ids with no integration
        // object simply have no entry.
        Map<String, String> integrationObjectIdToTrackedObjectId = getIntegrationObjectIdToTrackedObjectIdMapForCpiIflows(organizationId, batchMode, agentObjectIds);
        Map<String, TrackedObject> trackedObjectMap = getIflowTrackedObjectsMap(integrationObjectIdToTrackedObjectId, organizationId, batchMode);

        for (Map.Entry<String, List<TestCase>> entry : agentObjectIdToTestCases.entrySet()) {
            String agentObjectId = entry.getKey();

            // A null result means either no integration object was found for this id or its CPI
            // data has no tracked object id; both abort the call, though groups handled in earlier
            // iterations have already been updated.
            String trackedObjectId = integrationObjectIdToTrackedObjectId.get(agentObjectId);
            if (trackedObjectId == null) {
                throw new ApplicationException(String.format("Can't find trackedObjectId by integrationObjectId '%s'", agentObjectId));
            }

            // This can be null if the tracked object id exists on the iflow but no tracked object
            // with that id was found; the message update then refuses the first message.
            TrackedObject trackedObject = trackedObjectMap.get(trackedObjectId);
            MessageSearchCriteria messageSearchCriteria = new MessageSearchCriteria(organizationId);
            // Messages are selected by the ids of all test cases in this group, which share the
            // same tracked object.
            messageSearchCriteria.setTestCaseIds(Utils.getValuesList(entry.getValue(), AbstractEntity::getId));
            List<Message> messages = messageDao.searchByCriteria(messageSearchCriteria, batchMode);
            updateStepNamesForMessages(messages, trackedObject, batchMode);

        }
    }

    /**
     * Convenience overload that runs the refresh with batchMode set to false.
     */
    @Transactional
    public void refreshStepNamesForRecordingRequests(List<String> recordingRequestIds, String organizationId) {
        refreshStepNamesForRecordingRequests(recordingRequestIds, organizationId, false);
    }

    @Transactional
    public void refreshStepNamesForRecordingRequests(List<String> recordingRequestIds, String organizationId, boolean batchMode) {
        log.debug("#refreshStepNamesForRecordingRequests(List<String> recordingRequestIds, String organizationId, boolean batchMode): {}, {}, {}", recordingRequestIds, organizationId, batchMode);
        RecordingRequestSearchCriteria recordingRequestSearchCriteria = new RecordingRequestSearchCriteria(organizationId);
        recordingRequestSearchCriteria.setRecordingRequestIds(recordingRequestIds);
        List<RecordingRequest> recordingRequests = recordingRequestDao.searchByCriteria(recordingRequestSearchCriteria, batchMode);
        // Same grouping as for test cases, keyed by the agent object id of each recording request.
        Map<String, List<RecordingRequest>> agentObjectIdToRecordingRequests = Utils.buildMultiValueMapFromList(recordingRequests,
            RecordingRequest::getAgentObjectId, RecordingRequest::getSelf);
        Set<String> agentObjectIds = agentObjectIdToRecordingRequests.keySet();

        Map<String, String> integrationObjectIdToTrackedObjectId = getIntegrationObjectIdToTrackedObjectIdMapForCpiIflows(organizationId, batchMode, agentObjectIds);
        Map<String, TrackedObject> trackedObjectMap = getIflowTrackedObjectsMap(integrationObjectIdToTrackedObjectId, organizationId, batchMode);

        for (Map.Entry<String, List<RecordingRequest>> entry : agentObjectIdToRecordingRequests.entrySet()) {
            String agentObjectId = entry.getKey();

            String trackedObjectId = integrationObjectIdToTrackedObjectId.get(agentObjectId);
            if (trackedObjectId == null) {
                throw new ApplicationException(String.format("Can't find trackedObjectId by integrationObjectId '%s'", agentObjectId));
            }

            // May be null when the tracked object id has no matching tracked object; that only
            // fails if the group has messages.
            TrackedObject trackedObject = trackedObjectMap.get(trackedObjectId);
            MessageSearchCriteria messageSearchCriteria = new MessageSearchCriteria(organizationId);
            // Here messages are matched by recording request ids instead of test case ids.
            messageSearchCriteria.setRecordingRequestIds(Utils.getValuesList(entry.getValue(), AbstractEntity::getId));
            List<Message> messages = messageDao.searchByCriteria(messageSearchCriteria, batchMode);

            updateStepNamesForMessages(messages, trackedObject, batchMode);
        }
    }

    /**
     * Returns integration object id to tracked object id for the given ids, reading the id from
     * each object's CPI-specific additional data, which is why object data is requested to be
     * loaded.
     */
    private Map<String, String> getIntegrationObjectIdToTrackedObjectIdMapForCpiIflows(String organizationId, boolean batchMode, Set<String> agentObjectIds) {
        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setIntegrationObjectIds(new ArrayList<>(agentObjectIds));
        integrationObjectSearchCriteria.setInitObjectData(true);
        List<IntegrationObject> integrationObjects = integrationObjectDao.searchByCriteria(integrationObjectSearchCriteria, batchMode);
        for (IntegrationObject integrationObject : integrationObjects) {
            // The type check runs over all objects before any mapping, so a single non-IFLOW
            // object rejects the whole request and no messages are touched.
            if (!integrationObject.getObjectType().equals(IntegrationObjectType.IFLOW)) {
                throw new ApplicationException("This operation is available only for CPI IFlows");
            }
        }

        // The tracked object id comes from the deserialized additional data of the
        // CpiIntegrationObjectData view; a null id leads to the same exception in the caller as a
        // missing integration object.
        return integrationObjects.stream().collect(CustomCollectors.toMapOfNullables(
            AbstractEntity::getId,
            integrationObject -> integrationObject.getConcreteObjectData(
                CpiIntegrationObjectData.class
            ).getDeserializedAdditionalData().getTrackedObjectId()
        ));
    }

    /**
     * Loads every tracked object referenced by the map in one search and indexes it by its own id.
     * If two iflows share a tracked object id, it is fetched once and used for both groups.
     */
    private Map<String, TrackedObject> getIflowTrackedObjectsMap(Map<String, String> integrationObjectIdToTrackedObjectId, String organizationId, boolean batchMode) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setTrackedObjectIds(new ArrayList<>(integrationObjectIdToTrackedObjectId.values()));
        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
        return Utils.buildIdToObjectMap(trackedObjects, AbstractEntity::getId);
    }

    /**
     * The null check sits inside the loop, so a null tracked object with an empty message list
     * passes silently, while a non-empty list fails on its first message. For each message the
     * step name is set in the deserialized data, serialized back, then written through the message
     * data service and the message DAO.
     */
    private void updateStepNamesForMessages(List<Message> messages, TrackedObject trackedObject, boolean batchMode) {
        for (Message message : messages) {
            if (trackedObject == null) {
                throw new ApplicationException(String.format("Can't find tracked object for message '%s'", message.getId()));
            }
            String modelStepId = message.getDeserializedAdditionalData().getModelStepId();
            // The model step id stored on the message is the key into the tracked object's step
            // names.
            String stepName = trackedObject.getDeserializedAdditionalData().getStepNameByModelStepId(modelStepId);
            message.getDeserializedAdditionalData().setStepName(stepName);
            // Serialization happens before both writes so that they persist the updated step name
            // rather than the previous serialized form.
            message.serializeAdditionalData();
            messageDataService.insertOrUpdateByMessageAdditionalData(message, batchMode);
            messageDao.update(message, batchMode);
        }
    }

    /**
     * As the only constructor, Spring uses it to inject the DAOs and the message data service.
     */
    public CpiStepNamesService(final TestCaseDao testCaseDao,
                               final IntegrationObjectDao integrationObjectDao,
                               final TrackedObjectDao trackedObjectDao,
                               final MessageDao messageDao,
                               final RecordingRequestDao recordingRequestDao,
                               final MessageDataService messageDataService) {
        this.testCaseDao = testCaseDao;
        this.integrationObjectDao = integrationObjectDao;
        this.trackedObjectDao = trackedObjectDao;
        this.messageDao = messageDao;
        this.recordingRequestDao = recordingRequestDao;
        this.messageDataService = messageDataService;
    }
}
