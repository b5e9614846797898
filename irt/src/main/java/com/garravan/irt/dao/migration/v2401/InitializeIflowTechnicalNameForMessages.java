/*
 * Writes the iflow technical name into every message, and its linked message data, that traces
 * back to a non-deleted IFLOW integration object of one organization. The chain runs from the
 * iflow objects to the test cases and recording requests whose agent object id points at them, and
 * then to the messages owned by either. All lookups are loaded up front into id-keyed maps, so the
 * per-message loop only reads maps and issues updates. A message is logged and skipped when its
 * agent object, technical name or message data cannot be resolved. Only fully resolved messages
 * are counted.
 */
package com.garravan.irt.dao.migration.v2401;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.MessageSearchCriteria;
import com.garravan.irt.common.dto.criteria.RecordingRequestSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestCaseSearchCriteria;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.MessageData;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.dao.daowrapper.IntegrationObjectDao;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.MessageDataDao;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.daowrapper.RecordingRequestDao;
import com.garravan.irt.dao.daowrapper.TestCaseDao;
import com.garravan.irt.dao.migration.DataMigration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;

@Service
public class InitializeIflowTechnicalNameForMessages extends DataMigration {

    private static final Logger log = LoggerFactory.getLogger(InitializeIflowTechnicalNameForMessages.class);

    private final IntegrationObjectDao integrationObjectDao;
    private final TestCaseDao testCaseDao;
    private final RecordingRequestDao recordingRequestDao;
    private final MessageDao messageDao;
    private final MessageDataDao messageDataDao;

    /**
     * Handed to the DataMigration base class through getPropertyName; each migration in this
     * package returns its own distinct value.
     */
    private static final String PROPERTY_NAME = "iflowTechnicalNameForMessagesIsInitialized";

    public InitializeIflowTechnicalNameForMessages(
        PlatformTransactionManager platformTransactionManager,
        OrganizationDao organizationDao,
        PropertyDao propertyDao,
        @Value("${irt.deployment-type}") String deploymentType,
        IntegrationObjectDao integrationObjectDao,
        TestCaseDao testCaseDao,
        RecordingRequestDao recordingRequestDao,
        MessageDao messageDao,
        MessageDataDao messageDataDao
    ) {
        super(platformTransactionManager, organizationDao, propertyDao, deploymentType);
        this.integrationObjectDao = integrationObjectDao;
        this.testCaseDao = testCaseDao;
        this.recordingRequestDao = recordingRequestDao;
        this.messageDao = messageDao;
        this.messageDataDao = messageDataDao;
    }

    @Override
    protected String getPropertyName() {
        return PROPERTY_NAME;
    }

    @Override
    protected void processForOrganization(String organizationId, boolean batchMode) {
        // Only IFLOW objects not flagged deleted are loaded, and their ids limit every later
        // query, so messages belonging to other objects are never touched.
        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setObjectType(IntegrationObjectType.IFLOW);
        integrationObjectSearchCriteria.setDeleted(false);
        List<IntegrationObject> cpiIntegrationObjects = integrationObjectDao.selectHcpObjectsByCriteria(integrationObjectSearchCriteria, batchMode);

        // Keyed by integration object id, which is the value test cases and recording requests
        // hold as agentObjectId, so the loop can go from message to agent object id to technical
        // name.
        Map<String, String> integrationObjectIdToIFlowTechnicalName = Utils.buildMapFromList(
            cpiIntegrationObjects,
            AbstractEntity::getId,
            integrationObject -> integrationObject.getCpiIntegrationObjectData().getTechnicalName()
        );

        // This one id list filters both the test case search and the recording request search.
        List<String> integrationObjectIds = Utils.getValuesList(cpiIntegrationObjects, AbstractEntity::getId);

        TestCaseSearchCriteria testCaseSearchCriteria = new TestCaseSearchCriteria(organizationId);
        testCaseSearchCriteria.setAgentObjectIds(integrationObjectIds);
        List<TestCase> testCases = testCaseDao.searchByCriteria(testCaseSearchCriteria, batchMode);

        // Maps test case id to the integration object id it was recorded against; the loop looks
        // messages up here first.
        Map<String, String> testCaseIdToAgentObjectIdMap = Utils.buildMapFromList(
            testCases,
            AbstractEntity::getId,
            TestCase::getAgentObjectId
        );

        RecordingRequestSearchCriteria recordingRequestSearchCriteria = new RecordingRequestSearchCriteria(organizationId);
        recordingRequestSearchCriteria.setIntegrationObjectIds(integrationObjectIds);

        List<RecordingRequest> recordingRequests = recordingRequestDao.searchByCriteria(recordingRequestSearchCriteria, batchMode);

        // Same role as the test case map, but for messages owned by a recording request.
        Map<String, String> recordingRequestIdToAgentObjectIdMap = Utils.buildMapFromList(
            recordingRequests,
            AbstractEntity::getId,
            RecordingRequest::getAgentObjectId
        );

        // Messages are gathered by two separate queries, one by test case ids and one by recording
        // request ids, and concatenated into one list.
        List<Message> messages = new ArrayList<>();

        MessageSearchCriteria messageSearchCriteria = new MessageSearchCriteria(organizationId);
        messageSearchCriteria.setTestCaseIds(Utils.getValuesList(testCases, AbstractEntity::getId));
        messages.addAll(messageDao.searchByCriteria(messageSearchCriteria, batchMode));

        messageSearchCriteria = new MessageSearchCriteria(organizationId);
        messageSearchCriteria.setRecordingRequestIds(Utils.getValuesList(recordingRequests, AbstractEntity::getId));
        messages.addAll(messageDao.searchByCriteria(messageSearchCriteria, batchMode));

        // Message data is fetched in a single call by the ids the messages reference and indexed
        // by id, so the loop does no per-message read.
        List<MessageData> messageDataList = messageDataDao.selectByIds(Utils.getValuesList(messages, Message::getMessageDataId), batchMode);
        Map<String, MessageData> messageDataIdToMessageDataMap = Utils.buildIdToObjectMap(messageDataList, AbstractEntity::getId);

        // Counts messages whose additional data and message data were both updated; skipped
        // messages are not included.
        int counter = 0;

        for (Message message : messages) {
            // Test case ownership is tried first, and the recording request map is consulted only
            // when it yields null. For example, a message with no matching test case but recording
            // request R1 takes R1's agent object id.
            String agentObjectId = testCaseIdToAgentObjectIdMap.get(message.getTestCaseId());
            if (agentObjectId == null) {
                agentObjectId = recordingRequestIdToAgentObjectIdMap.get(message.getRecordingRequestId());
            }

            if (agentObjectId == null) {
                log.error("Can't find agent object for message {}", message);
                continue;
            }

            // The agent object id came from a search filtered to the iflow ids, so this lookup
            // normally succeeds; a null still leads to a log entry and a skip rather than writing
            // a null name.
            String iflowTechnicalName = integrationObjectIdToIFlowTechnicalName.get(agentObjectId);
            if (iflowTechnicalName == null) {
                log.error("Can't find iflowTechnicalName for agentObjectId {}", agentObjectId);
                continue;
            }

            MessageData messageData = messageDataIdToMessageDataMap.get(message.getMessageDataId());
            if (messageData == null) {
                log.error("Can't find messageData by id {} for message {}", message.getMessageDataId(), message.getId());
                continue;
            }

            // The name is set on the deserialized additional data and then serialized back, so the
            // stored field holds the new name when update writes it; without
            // serializeAdditionalData the old content would be persisted.
            message.getDeserializedAdditionalData().setIflowTechnicalName(iflowTechnicalName);
            message.serializeAdditionalData();
            messageDao.update(message, batchMode);

            // The same name is written to the linked MessageData, so both records carry the same
            // value after this loop.
            messageData.setIflowTechnicalName(iflowTechnicalName);
            messageDataDao.update(messageData, batchMode);

            counter++;
        }

        log.info("{} messages and message data objects are updated", counter);
    }
}
