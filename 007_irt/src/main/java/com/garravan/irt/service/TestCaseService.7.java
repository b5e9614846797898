package com.garravan.irt.service;
import com.garravan.commons.DocumentHelper;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.MessageSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestRunResultSearchCriteria;
import com.garravan.irt.common.dto.request.RunOnCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.common.facade.TestCaseServiceFacade;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.mappingconfiguration.MappingConfiguration;
import com.garravan.irt.common.model.testcaserunning.SourceOfDataForTestCaseRunning;
import com.garravan.irt.common.model.util.CpiIntegrationConstants;
import com.garravan.irt.dao.AgentMapper;
import com.garravan.irt.dao.BlobStoreEntryMapper;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.TestRunResultDao;
import com.garravan.irt.service.encodingdetermination.EncodingDeterminationService;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Service;

@Service
public class TestCaseService extends AbstractTestCaseService implements TestCaseServiceFacade {

    private final AgentMapper batchAgentMapper;
    private final BlobStoreEntryMapper batchBlobStoreEntryMapper;
    private final MessageDao messageDao;
    private final TestRunResultDao testRunResultDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final IntegrationObjectService integrationObjectService;
    private final MappingConfigurationService mappingConfigurationService;
    private final EncodingDeterminationService encodingDeterminationService;

    /**
     * The object data is loaded as well, because building the mapping configuration needs it.
     */
    private MappingConfiguration buildMappingConfigurationForIntegrationObjects(
        Set<String> integrationObjectIds,
        String organizationId,
        List<RunOnCriteria> runOnCriteriaList,
        boolean batchMode
    ) {
        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setIntegrationObjectIds(new ArrayList<>(integrationObjectIds));
        integrationObjectSearchCriteria.setInitObjectData(true);
        List<IntegrationObject> agentIntegrationObjectsRelatedToTestCases =
            integrationObjectService.searchByCriteria(integrationObjectSearchCriteria, batchMode);
        return mappingConfigurationService.buildMappingConfiguration(
            agentIntegrationObjectsRelatedToTestCases,
            organizationId,
            runOnCriteriaList,
            batchMode
        );
    }

    /**
     * Builds a configuration with one agent object and one test object from the data of the last
     * run. Both agents are looked up by system id within the run's organization, and a failed
     * lookup leads to a NullPointerException on getId.
     */
    private MappingConfiguration buildMappingConfigurationForRerunTestCase(TestRun lastTestRun) {
        TestRun.AdditionalData lastTestRunDeserializedAdditionalData = lastTestRun.getDeserializedAdditionalData();
        final MappingConfiguration mappingConfiguration = new MappingConfiguration();
        MappingConfiguration.IntegrationObjectShortInfo agentIntegrationObjectShortInfo = new MappingConfiguration.IntegrationObjectShortInfo();
        agentIntegrationObjectShortInfo.setId(lastTestRunDeserializedAdditionalData.getAgentObjectId());
        agentIntegrationObjectShortInfo.setTitle(lastTestRun.getAgentObjectTitle());
        agentIntegrationObjectShortInfo.setAgentId(batchAgentMapper.getBySystemIdAndOrganizationId(lastTestRun.getAgentSystemId(), lastTestRun.getOrganizationId()).getId());
        agentIntegrationObjectShortInfo.setAgentSystemId(lastTestRun.getAgentSystemId());
        MappingConfiguration.IntegrationObjectShortInfo testIntegrationObjectShortInfo = new MappingConfiguration.IntegrationObjectShortInfo();
        testIntegrationObjectShortInfo.setId(lastTestRunDeserializedAdditionalData.getTestObjectId());
        testIntegrationObjectShortInfo.setTitle(lastTestRun.getTestObjectTitle());
        testIntegrationObjectShortInfo.setAgentId(batchAgentMapper.getBySystemIdAndOrganizationId(lastTestRun.getTestSystemId(), lastTestRun.getOrganizationId()).getId());
        testIntegrationObjectShortInfo.setAgentSystemId(lastTestRun.getTestSystemId());

        agentIntegrationObjectShortInfo.setTestIntegrationObjects(new ArrayList<>());
        agentIntegrationObjectShortInfo.getTestIntegrationObjects().add(testIntegrationObjectShortInfo);

        mappingConfiguration.setAgentIntegrationObjects(Collections.singletonList(agentIntegrationObjectShortInfo));

        return mappingConfiguration;
    }

    /**
     * Copies the results of chosen test run groups into new outbound messages, and optionally
     * copies the inbound messages, each with its own payload copy. Messages are only added to the
     * batch list for later insert, but payload copies are inserted right away. Returns the
     * outbound copies keyed by run result id.
     */
    private Map<String, Message> copyMessages(
        IntegrationObject agentObject,
        Map<String, List<TestRunResult>> resultGroups,
        List<Message> inboundMessages,
        List<Message> preparedMessagesForBatchInsert,
        String organizationId,
        String userName,
        boolean copyInboundMessages
    ) throws LicenseException {
        Map<String, Message> testRunResultToCopiedMessage = new HashMap<>();
        for (Message inboundMessage : inboundMessages) {
            // When inbound messages are copied, each one gets a fresh group id shared by its new
            // outbound messages. Otherwise the outbound messages join the existing inbound group
            // under its current id.
            String groupId = copyInboundMessages ? UUID.randomUUID().toString() : inboundMessage.getGroupId();
            if (copyInboundMessages) {
                Message newInboundMessage = Message.copyMessage(inboundMessage);
                newInboundMessage.setGroupId(groupId);
                newInboundMessage.setTestCaseId(null);
                newInboundMessage.setCreatedBy(userName);
                newInboundMessage.setCreationDate(new Date());
                BlobStoreEntry copiedPayload = BlobStoreEntry.copyBlobStoreEntry(batchBlobStoreEntryMapper.getById(inboundMessage.getPayloadId()));
                copiedPayload.setCreatedBy(userName);
                batchBlobStoreEntryMapper.insert(copiedPayload);
                newInboundMessage.setPayloadId(copiedPayload.getId());
                preparedMessagesForBatchInsert.add(newInboundMessage);
            }
            // Sorting by order number in place makes the outbound copies follow the original
            // result order; the same sorted list is then walked below. Every inbound message found
            // must have a group here, because a missing key would make get return null and the
            // sort throw.
            resultGroups.get(inboundMessage.getId()).sort(Comparator.comparing(TestRunResult::getOrderNumber));
            for (TestRunResult runResult : resultGroups.get(inboundMessage.getId())) {
                // A result without a stored payload cannot be copied, so the whole copy stops with
                // an exception. Payload copies already inserted for earlier results stay in the
                // store unless the surrounding transaction rolls them back.
                if (runResult.getPayloadId() == null) {
                    throw new ApplicationException(
                        "Chosen groups have at least one not received result. It is not possible to create a test case from such groups."
                    );
                }
                // Each run result becomes its own outbound group, so one inbound message with
                // three results yields three outbound group ids.
                String newOutboundGroupId = UUID.randomUUID().toString();
                Message outboundMessage = new Message();
                outboundMessage.setOrganizationId(organizationId);
                outboundMessage.setGroupId(groupId);
                outboundMessage.setOutboundGroupId(newOutboundGroupId);
                outboundMessage.setOrderNumber(runResult.getOrderNumber());
                outboundMessage.setObjectType(inboundMessage.getObjectType());
                outboundMessage.setDirection(Direction.OUTBOUND);
                outboundMessage.setStage(runResult.getStage());
                outboundMessage.setProcessingType(runResult.getProcessingType());
                outboundMessage.setMessageType(runResult.getMessageType());
                outboundMessage.setCreationDate(new Date());
                outboundMessage.setCreatedBy(userName);
                outboundMessage.setRemoteProcessingDate(new Date());
                outboundMessage.setHasConfidentialData(runResult.isHasConfidentialData());
                outboundMessage.setTestWithAggregator(inboundMessage.isTestWithAggregator());
                BlobStoreEntry copiedPayload = BlobStoreEntry.copyBlobStoreEntry(batchBlobStoreEntryMapper.getById(runResult.getPayloadId()));
                copiedPayload.setCreatedBy(userName);
                batchBlobStoreEntryMapper.insert(copiedPayload);
                outboundMessage.setPayloadId(copiedPayload.getId());
                outboundMessage.setRemotePayloadId(runResult.getRemotePayloadId());
                outboundMessage.setAdditionalData(runResult.getAdditionalData());
                if (agentObject.getPlatform() == Platform.CPI) {
                    CpiIntegrationObjectData cpiIntegrationObjectData = agentObject.getCpiIntegrationObjectData();
                    if (agentObject.getObjectType() == IntegrationObjectType.IFLOW) {
                        outboundMessage.getDeserializedAdditionalData().setIflowTechnicalName(
                            cpiIntegrationObjectData.getTechnicalName()
                        );
                    } else if (agentObject.getObjectType() == IntegrationObjectType.CHAIN) {
                        String senderIFlowTechnicalName = cpiIntegrationObjectData.getDeserializedAdditionalData()
                            .getSenderIFlow()
                            .getTechnicalName();
                        // For a chain, an outbound message recorded under the test object name
                        // built from the sender iFlow for normal-data runs is renamed back to the
                        // sender iFlow's own technical name. Any other name is kept as it is.
                        if (CpiIntegrationConstants.buildIrtTestObjectName(
                            senderIFlowTechnicalName,
                            SourceOfDataForTestCaseRunning.RUN_WITH_NORMAL_DATA
                        ).equals(outboundMessage.getDeserializedAdditionalData().getIflowTechnicalName())) {
                            outboundMessage.getDeserializedAdditionalData().setIflowTechnicalName(
                                senderIFlowTechnicalName
                            );
                        }
                    }
                    // The additional data is changed through its deserialized form, so it must be
                    // serialized again before the message is queued for insert.
                    outboundMessage.serializeAdditionalData();
                }
                preparedMessagesForBatchInsert.add(outboundMessage);
                // The map is keyed by run result id, so callers can find the outbound message made
                // from each result.
                testRunResultToCopiedMessage.put(runResult.getId(), outboundMessage);
            }
        }
        return testRunResultToCopiedMessage;
    }

    /**
     * Copies existing messages with new payloads and new group ids. Messages that shared a group
     * id, or an outbound group id, in the source still share one after the copy. Only the shared
     * group id is kept, not the old value.
     */
    private void copyMessages(List<Message> messages,
                              List<Message> preparedMessagesForBatchInsert,
                              String organizationId,
                              String userName, boolean batchMode) throws LicenseException {
        Map<String, List<Message>> groupIdToMessagesMap = new HashMap<>();
        Map<String, List<Message>> outboundGroupIdToMessagesMap = new HashMap<>();
        for (Message message : messages) {
            Message newMessage = Message.copyMessage(message);
            newMessage.setTestCaseId(null);
            newMessage.setCreatedBy(userName);
            newMessage.setCreationDate(new Date());
            BlobStoreEntry copiedPayload = BlobStoreEntry.copyBlobStoreEntry(blobStoreEntryDao
                .getByIdAndOrganizationId(newMessage.getPayloadId(), organizationId, batchMode));
            copiedPayload.setCreatedBy(userName);
            batchBlobStoreEntryMapper.insert(copiedPayload);
            newMessage.setPayloadId(copiedPayload.getId());
            groupIdToMessagesMap
                .computeIfAbsent(message.getGroupId(), k -> new ArrayList<>())
                .add(newMessage);
            // Only outbound messages take part in outbound grouping. Inbound messages keep the
            // outbound group id they were copied with.
            if (Direction.OUTBOUND.equals(newMessage.getDirection())) {
                outboundGroupIdToMessagesMap
                    .computeIfAbsent(message.getOutboundGroupId(), k -> new ArrayList<>())
                    .add(newMessage);
            }
        }
        for (Map.Entry<String, List<Message>> groupIdToMessages : groupIdToMessagesMap.entrySet()) {
            String newGroupId = UUID.randomUUID().toString();
            for (Message message : groupIdToMessages.getValue()) {
                message.setGroupId(newGroupId);
                preparedMessagesForBatchInsert.add(message);
            }
        }
        // These are the same objects already added to the batch list, so setting the new outbound
        // group id here still reaches the queued messages.
        for (Map.Entry<String, List<Message>> outboundGroupIdToMessages : outboundGroupIdToMessagesMap.entrySet()) {
            String newOutboundGroupId = UUID.randomUUID().toString();
            for (Message message : outboundGroupIdToMessages.getValue()) {
                message.setOutboundGroupId(newOutboundGroupId);
            }
        }
    }

    /**
     * Within each group, the message and partner values are made the same for every message. They
     * are taken from the first inbound message when the recording configuration reads that
     * expression on the inbound side. Otherwise they come from the first outbound message. The key
     * list of each pair must not be empty, because its first element is read without a check.
     */
    private void initMessageAndPartnerFieldsForAllMessagesInGroups(
        Map<String, Pair<List<Message>, Map<String, List<Message>>>> messageGroups,
        IntegrationObject.RecordingConfiguration usedRecordingConfiguration
    ) {
        for (Pair<List<Message>, Map<String, List<Message>>> messageGroup : messageGroups.values()) {
            Message firstInboundMessage = messageGroup.getKey().get(0);
            List<Message> outboundMessages = new ArrayList<>();
            if (MapUtils.isNotEmpty(messageGroup.getValue())) {
                for (List<Message> outboundMessageGroupValues : messageGroup.getValue().values()) {
                    outboundMessages.addAll(outboundMessageGroupValues);
                }
            }
            Message firstOutboundMessage = CollectionUtils.isNotEmpty(outboundMessages) ? outboundMessages.get(0) : null;

            if (usedRecordingConfiguration.messageExpressionDirection().equals(Direction.INBOUND)) {
                for (Message outboundMessage : outboundMessages) {
                    outboundMessage.getDeserializedAdditionalData().setMessage(
                        firstInboundMessage.getDeserializedAdditionalData().getMessage()
                    );
                }
            } else if (firstOutboundMessage != null) {
                for (Message inboundMessage : messageGroup.getKey()) {
                    inboundMessage.getDeserializedAdditionalData().setMessage(
                        firstOutboundMessage.getDeserializedAdditionalData().getMessage()
                    );
                }
            }

            if (usedRecordingConfiguration.partnerExpressionDirection().equals(Direction.INBOUND)) {
                for (Message outboundMessage : outboundMessages) {
                    outboundMessage.getDeserializedAdditionalData().setPartner(
                        firstInboundMessage.getDeserializedAdditionalData().getPartner()
                    );
                }
            } else if (firstOutboundMessage != null) {
                for (Message inboundMessage : messageGroup.getKey()) {
                    inboundMessage.getDeserializedAdditionalData().setPartner(
                        firstOutboundMessage.getDeserializedAdditionalData().getPartner()
                    );
                }
            }
        }
    }

    /**
     * The file type is found first because the encoding check uses it. The result is stored in the
     * payload's additional data, which is serialized again, but the entry is not saved here.
     */
    private void calculateFileTypeAndEncoding(TestCase testCase, BlobStoreEntry payloadEntry) {

        byte[] payload = payloadEntry.getDecompressedPayload();

        payloadEntry.getDeserializedAdditionalData().setFileType(DocumentHelper.identifyFileType(payload));

        payloadEntry.getDeserializedAdditionalData().setEncoding(encodingDeterminationService.determineEncoding(
            payloadEntry.getDeserializedAdditionalData().getFileType(),
            testCase.getPartner(),
            testCase.getMessage(),
            testCase.getOrganizationId(),
            payload
        ));
        payloadEntry.serializeAdditionalData();
    }

    /**
     * Loads the results of one test run, optionally only the given ones, and groups them by
     * inbound message id. It also loads those inbound messages. invoke must be called before the
     * getters, which return null until then.
     */
    private class FindResultGroupsAndInboundMessages {

        private String testRunId;
        private List<String> testRunResultIds;
        private String organizationId;

        private Map<String, List<TestRunResult>> resultGroups;
        private List<Message> inboundMessages;

        public FindResultGroupsAndInboundMessages(String testRunId, List<String> testRunResultIds, String organizationId) {
            this.testRunId = testRunId;
            this.testRunResultIds = testRunResultIds;
            this.organizationId = organizationId;
        }

        public Map<String, List<TestRunResult>> getResultGroups() {
            return resultGroups;
        }

        public List<Message> getInboundMessages() {
            return inboundMessages;
        }

        public FindResultGroupsAndInboundMessages invoke() {
            TestRunResultSearchCriteria testRunResultSearchCriteria = new TestRunResultSearchCriteria(organizationId);
            testRunResultSearchCriteria.setTestRunIds(Collections.singletonList(testRunId));
            // An empty or null id list means every result of the run is taken.
            if (CollectionUtils.isNotEmpty(testRunResultIds)) {
                testRunResultSearchCriteria.setTestRunResultIds(testRunResultIds);
            }
            List<TestRunResult> testRunResults = testRunResultDao.searchByCriteria(testRunResultSearchCriteria, true);

            resultGroups = new HashMap<>();
            Set<String> selectedInboundIds = new HashSet<>();
            for (TestRunResult testRunResult : testRunResults) {
                // Results are grouped only by inbound message id, so results from one inbound
                // message always land in the same list.
                if (!resultGroups.containsKey(testRunResult.getInboundMessageId())) {
                    resultGroups.put(testRunResult.getInboundMessageId(), new ArrayList<>());
                }
                resultGroups.get(testRunResult.getInboundMessageId()).add(testRunResult);
                selectedInboundIds.add(testRunResult.getInboundMessageId());
            }

            MessageSearchCriteria messageSearchCriteria = new MessageSearchCriteria(organizationId);
            messageSearchCriteria.setMessageIds(new ArrayList<>(selectedInboundIds));
            inboundMessages = messageDao.searchByCriteria(messageSearchCriteria, true);
            return this;
        }
    }
}
