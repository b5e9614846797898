package com.garravan.irt.service;

import com.garravan.commons.Assert;
import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.MessageSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestCaseSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestingTemplateSearchCriteria;
import com.garravan.irt.common.dto.request.RunOnCriteria;
import com.garravan.irt.common.dto.request.UpdateLandscapeLinkForTestCasesRequest;
import com.garravan.irt.common.dto.request.UpdateTestCaseRequest;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.common.facade.TestCaseServiceFacade;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.TestingTemplate;
import com.garravan.irt.common.model.TestingTemplateToTestCaseLink;
import com.garravan.irt.common.model.audit.AuditEntry;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.FileExtension;
import com.garravan.irt.common.model.mappingconfiguration.MappingConfiguration;
import com.garravan.irt.dao.MessageMapper;
import com.garravan.irt.dao.TestCaseMapper;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.MessageDataDao;
import com.garravan.irt.dao.daowrapper.TestCaseDao;
import com.garravan.irt.dao.daowrapper.TestRunDao;
import com.garravan.irt.dao.daowrapper.TestRunResultDao;
import com.garravan.irt.dao.daowrapper.TestingTemplateDao;
import com.garravan.irt.devops.landscape.LandscapeSearchService;
import com.garravan.irt.rest.publicapi.v1.dto.testcase.TestCaseUpdateRequestV1;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.commons.lang3.tuple.MutablePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class TestCaseService extends AbstractTestCaseService implements TestCaseServiceFacade {

    private static final Logger log = LoggerFactory.getLogger(TestCaseService.class);

    private final TestCaseMapper testCaseMapper;
    private final TestCaseMapper batchTestCaseMapper;
    private final MessageMapper batchMessageMapper;

    private final TestCaseDao testCaseDao;
    private final MessageDao messageDao;
    private final MessageDataDao messageDataDao;
    private final TestRunResultDao testRunResultDao;
    private final TestingTemplateDao testingTemplateDao;
    private final TestRunDao testRunDao;

    private final UserService userService;
    private final AgentService agentService;
    private final MessageDataService messageDataService;
    private final LandscapeSearchService landscapeSearchService;

    @Transactional
    public void deleteTestCasesFromTestingTemplates(List<TestingTemplateToTestCaseLink> testingTemplateToTestCaseLinks, String organizationId) {
        log.debug("#deleteTestCasesFromTestingTemplates(List<TestingTemplateToTestCaseLink> testingTemplateToTestCaseLinks, String organizationId): {}, {}",
            testingTemplateToTestCaseLinks, organizationId);
        boolean batchMode = true;
        // An empty list is rejected up front, before any lookups are built from it.
        Assert.isTrue(CollectionUtils.isNotEmpty(testingTemplateToTestCaseLinks), "Test suite to test case links must be not empty!");

        TestCaseSearchCriteria testCaseSearchCriteria = new TestCaseSearchCriteria(organizationId);
        testCaseSearchCriteria.setTestCaseIds(Utils.getValuesList(testingTemplateToTestCaseLinks, TestingTemplateToTestCaseLink::getTestCaseId));
        // Test cases and templates are loaded once, scoped to the organization, so the per-link
        // validation reads from maps instead of querying once per link.
        Map<String, TestCase> testCaseIdToTestCaseMap = Utils.buildIdToObjectMap(
            testCaseDao.searchByCriteria(testCaseSearchCriteria, batchMode),
            AbstractEntity::getId
        );

        TestingTemplateSearchCriteria testingTemplateSearchCriteria = new TestingTemplateSearchCriteria(organizationId);
        testingTemplateSearchCriteria.setTestingTemplateIds(Utils.getValuesList(testingTemplateToTestCaseLinks, TestingTemplateToTestCaseLink::getTestingTemplateId));
        Map<String, TestingTemplate> testingTemplateIdToTestCaseMap = Utils.buildIdToObjectMap(
            testingTemplateDao.searchByCriteria(testingTemplateSearchCriteria, batchMode),
            AbstractEntity::getId
        );

        String currentUserName = userService.retrieveCurrentUserName(true);

        Map<String, AuditEntry> testCaseIdToAuditEntry = new HashMap<>();
        // Each link is validated and audited before its row is deleted. Audit entries are keyed by
        // test case id, so a test case removed from several templates gets one entry in the map.
        testingTemplateToTestCaseLinks.forEach(testingTemplateToTestCaseLink -> {
            validateTestingTemplateToTestCaseLinkAndCreateAuditEntries(
                testingTemplateToTestCaseLink, testCaseIdToTestCaseMap, testingTemplateIdToTestCaseMap,
                currentUserName, "deleted", testCaseIdToAuditEntry, organizationId
            );
            batchTestCaseMapper.deleteLinkToTestingTemplate(testingTemplateToTestCaseLink.getTestCaseId(), testingTemplateToTestCaseLink.getTestingTemplateId());
        });
        auditService.saveInTheSameTransactionWithBatchMode(testCaseIdToAuditEntry.values());
    }

    public List<TestingTemplate> getLinkedTestingTemplates(String testCaseId, String organizationId) {
        log.debug("#getLinkedTestingTemplates(String testCaseId, String organizationId): {}, {}", testCaseId, organizationId);
        Assert.notNull(testCaseId, "Test Case Id should not be null");

        // The organization-scoped lookup fails before the link table is read, so ids from another
        // organization are rejected rather than exposing that organization's templates.
        TestCase testCase = testCaseMapper.getByIdAndOrganizationId(testCaseId, organizationId);
        if (testCase == null) {
            throw new ApplicationException(String.format("Cannot find test case with id %s", testCaseId));
        }

        List<String> testingTemplateIds = testCaseMapper.selectTestingTemplateIdsByTestCaseId(testCaseId);

        TestingTemplateSearchCriteria testingTemplateSearchCriteria = new TestingTemplateSearchCriteria(organizationId);
        testingTemplateSearchCriteria.setTestingTemplateIds(testingTemplateIds);
        List<TestingTemplate> testingTemplates = testingTemplateDao.searchByCriteria(testingTemplateSearchCriteria, false);

        // Test case counts are attached to each template; a template without a count row gets 0.
        Map<String, Integer> testingTemplateIdToCountOfTestCasesMap = Utils.buildMapFromList(testCaseDao.selectCountOfTestCasesByTestingTemplateIds(
            testingTemplateIds, false
        ), MutablePair::getLeft, MutablePair::getRight);
        testingTemplates.forEach(
            testingTemplate -> testingTemplate.setCountOfTestCases(MapUtils.getInteger(testingTemplateIdToCountOfTestCasesMap, testingTemplate.getId(), 0))
        );

        log.debug("integrationObjects = {}", testingTemplates);
        return testingTemplates;
    }

    @Transactional
    public void updateTestCaseBasedOnTestRunResults(UpdateTestCaseRequest updateTestCaseRequest, String organizationId,
                                                    String userName) throws LicenseException {
        log.debug("#updateTestCaseBasedOnTestRunResults(UpdateTestCaseRequest updateTestCaseRequest, String organizationId, String userName): {}, {}, {}",
            updateTestCaseRequest, organizationId, userName);
        boolean batchMode = true;

        TestRun testRun = testRunDao.getByIdAndOrganizationId(updateTestCaseRequest.getTestRunId(), organizationId, batchMode);
        Assert.notNull(testRun, "Test Run entity with id " + updateTestCaseRequest.getTestRunId() + " not found!");

        TestCase testCase = getTestCaseWithoutMessages(testRun.getTestCaseId(), organizationId, batchMode);
        FindResultGroupsAndInboundMessages foundResultGroupsAndInboundMessages = new FindResultGroupsAndInboundMessages(
            updateTestCaseRequest.getTestRunId(), updateTestCaseRequest.getTestRunResultIds(), organizationId
        ).invoke();
        Map<String, List<TestRunResult>> resultGroups = foundResultGroupsAndInboundMessages.getResultGroups();
        List<Message> inboundMessages = foundResultGroupsAndInboundMessages.getInboundMessages();
        List<TestRunResult> testRunResults = resultGroups.values().stream().flatMap(Collection::stream).collect(Collectors.toList());

        //remove old messages
        MessageSearchCriteria messageSearchCriteria = new MessageSearchCriteria(organizationId);
        messageSearchCriteria.setTestCaseIds(Collections.singletonList(testRun.getTestCaseId()));
        messageSearchCriteria.setDirection(Direction.OUTBOUND);

        List<Message> outboundMessages = messageDao.searchByCriteria(messageSearchCriteria, batchMode);

        // Either every outbound message of the test case is removed, or only those that the
        // selected results replace; in both branches message rows and their message data rows are
        // deleted by the same id lists.
        if (updateTestCaseRequest.isDeleteAllOldMessages()) {
            messageDao.deleteByIds(Utils.getValuesList(outboundMessages, AbstractEntity::getId), batchMode);
            messageDataDao.deleteByIds(Utils.getValuesList(outboundMessages, Message::getMessageDataId), batchMode);
        } else {
            List<Message> outboundMessagesToDelete = new ArrayList<>();
            Map<String, List<Message>> groupIdToOutboundMessages = Utils.buildMultiValueMapFromList(outboundMessages, Message::getGroupId, Message::getSelf);
            for (TestRunResult testRunResult : testRunResults) {
                // Results whose group has no stored outbound messages fall back to an empty list
                // and delete nothing.
                List<Message> outboundMessagesForGroup = groupIdToOutboundMessages.getOrDefault(testRunResult.getGroupId(), Collections.emptyList());
                for (Message outboundMessage : outboundMessagesForGroup) {
                    // An outbound message is removed if it is the one the result already points
                    // to, or if its hash matches the receiver hash and its position in the group
                    // matches the result's order number. Both hash and order number must match, so
                    // two identical payloads at different positions are kept apart.
                    if (outboundMessage.getId().equals(testRunResult.getExpectedMessageId())
                        || (Message.buildHash(outboundMessage).equals(testRunResult.getReceiverHash())
                        && outboundMessage.getOrderNumber().equals(testRunResult.getOrderNumber()))) {
                        outboundMessagesToDelete.add(outboundMessage);
                    }
                }
            }

            messageDao.deleteByIds(Utils.getValuesList(outboundMessagesToDelete, AbstractEntity::getId), batchMode);
            messageDataDao.deleteByIds(Utils.getValuesList(outboundMessagesToDelete, Message::getMessageDataId), batchMode);
        }

        // copyMessages fills this list as a side effect; the returned map links each test run
        // result id to its copied message, and both are used below.
        List<Message> preparedMessagesForBatchInsert = new ArrayList<>();
        Map<String, Message> testRunResultIdToCopiedMessage = copyMessages(
            testCase.getAgentObject(), resultGroups, inboundMessages, preparedMessagesForBatchInsert, organizationId, userName, false
        );

        // The test case id is set before insert so the new expected messages belong to this test
        // case. Message data is written before the message row that refers to it.
        preparedMessagesForBatchInsert.forEach(message -> {
            message.setTestCaseId(testRun.getTestCaseId());
            messageDataService.insertOrUpdateByMessageAdditionalDataBatchMode(message);
            batchMessageMapper.insert(message);
        });

        // Looks up the copy by result id and dereferences it directly, so every result in
        // resultGroups must have a message produced by copyMessages; a missing entry throws a
        // NullPointerException and rolls back the whole transaction.
        testRunResults.forEach(testRunResult -> {
            Message copiedMessage = testRunResultIdToCopiedMessage.get(testRunResult.getId());
            testRunResult.setExpectedMessageId(copiedMessage.getId());
            testRunResultDao.update(testRunResult, batchMode);
        });

    }

    @Transactional
    public void updateTestCase(TestCaseUpdateRequestV1 updateTestCaseRequest, String organizationId) {
        log.debug("#updateTestCase: updateTestCaseRequest={}, organizationId={}", updateTestCaseRequest, organizationId);
        boolean batchMode = false;

        TestCase testCase = testCaseDao.getByIdAndOrganizationId(updateTestCaseRequest.getId(), organizationId, batchMode);
        if (testCase == null) {
            throw new IllegalArgumentException(String.format("Couldn't find a test case by id %s", updateTestCaseRequest.getId()));
        }

        // Null means the landscape link is removed; a blank but non-null id is rejected instead of
        // being treated as null.
        if (updateTestCaseRequest.getLandscapeId() != null) {
            if (StringUtils.isBlank(updateTestCaseRequest.getLandscapeId())) {
                throw new IllegalArgumentException("Blank landscape id is not allowed. Define either null if the link to landscape should be deleted or a valid landscape id");
            }

            Landscape landscape = landscapeSearchService.getLandscapeByIdAndOrganizationId(updateTestCaseRequest.getLandscapeId(), organizationId);
            if (landscape == null) {
                throw new IllegalArgumentException(String.format("Couldn't find landscape by id %s", updateTestCaseRequest.getLandscapeId()));
            }
        }

        // All four fields are overwritten from the request, so a null title, message or partner in
        // the request clears the stored value.
        testCase.setTitle(updateTestCaseRequest.getTitle());
        testCase.setMessage(updateTestCaseRequest.getMessage());
        testCase.setPartner(updateTestCaseRequest.getPartner());
        testCase.setLandscapeId(updateTestCaseRequest.getLandscapeId());
        // Additional data is serialized after the setters so that the stored form reflects the new
        // landscape id and other changes.
        testCase.serializeAdditionalData();

        testCaseDao.update(testCase, batchMode);
    }

    @Transactional
    public int updateLandscapeLinkForTestCases(UpdateLandscapeLinkForTestCasesRequest updateLinksRequest, String organizationId) {
        log.debug("#updateLandscapeLinkForTestCases: updateLinksRequest={}, organizationId={}", updateLinksRequest, organizationId);
        boolean batchMode = true;

        updateLinksRequest.validate();

        List<TestCase> testCases = testCaseDao.searchByCriteria(
            TestCaseSearchCriteria.builder(organizationId)
                .testCaseIds(updateLinksRequest.getTestCaseIds())
                .build(),
            batchMode
        );
        // Fewer rows than requested ids means some ids are unknown or belong to another
        // organization. Duplicate ids in the request also make the sizes differ and are rejected.
        if (testCases.size() != updateLinksRequest.getTestCaseIds().size()) {
            throw new IllegalArgumentException("Request contains invalid test case ids");
        }

        // A null landscape id is allowed and removes the link, so only a non-null id is checked
        // for existence.
        if (updateLinksRequest.getLandscapeId() != null) {
            Landscape landscape = landscapeSearchService.getLandscapeByIdAndOrganizationId(updateLinksRequest.getLandscapeId(), organizationId, batchMode);
            if (landscape == null) {
                throw new IllegalArgumentException("Landscape wasn't found by id " + updateLinksRequest.getLandscapeId());
            }
        }

        // A counter object is used because a local int cannot be changed inside the lambda. The
        // count includes only test cases whose landscape link actually changed; test cases already
        // pointing at the requested landscape, or already unlinked when it is null, are skipped.
        MutableInt updatedTestCasesCount = new MutableInt(0);
        testCases.forEach(testCase -> {
            if (!StringUtils.equals(testCase.getLandscapeId(), updateLinksRequest.getLandscapeId())) {
                testCase.setLandscapeId(updateLinksRequest.getLandscapeId());
                testCaseDao.update(testCase, batchMode);
                updatedTestCasesCount.increment();
            }
        });

        return updatedTestCasesCount.intValue();
    }

    public MappingConfiguration buildMappingConfigurationByTestCasesIds(List<String> testCaseIds, String organizationId) {
        log.debug("#buildMappingConfigurationByTestCasesIds(List<String> testCaseIds, String organizationId): {}, {}", testCaseIds, organizationId);
        boolean batchMode = false;
        List<String> licensedSystemIds = agentService.getPersistedLicensedSystemIds(organizationId, true, batchMode);

        List<RunOnCriteria> runOnCriteriaList = licensedSystemIds.stream().map(
            licensedSystemId -> RunOnCriteria.builder()
                .testSystemId(licensedSystemId)
                .build()
        ).collect(Collectors.toList());

        // Besides each licensed system on its own, virtual landscape items and binary landscapes
        // add run targets, so one system can appear in several criteria with different landscape
        // ids.
        runOnCriteriaList.addAll(
            landscapeSearchService.getVirtualLandscapeItems(organizationId, licensedSystemIds)
                .stream()
                .map(
                    landscapeItem -> RunOnCriteria.builder()
                        .testSystemId(landscapeItem.getAgentSystemId())
                        .landscapeId(landscapeItem.getLandscapeId())
                        .targetLandscapeItemId(landscapeItem.getId())
                        .build()
                ).collect(Collectors.toList())
        );

        // Uses the second item of each binary landscape as the target system, so these landscapes
        // are expected to hold at least two items; fewer would throw IndexOutOfBoundsException.
        runOnCriteriaList.addAll(
            landscapeSearchService.getBinaryLandscapesWhichContainTargetItemLinkedWithAgentWithCurrentSystemIds(organizationId, licensedSystemIds, batchMode)
                .stream()
                .map(
                    landscape -> RunOnCriteria.builder()
                        .testSystemId(landscape.getLandscapeItems().get(1).getAgentSystemId())
                        .landscapeId(landscape.getId())
                        .build()
                )
                .collect(Collectors.toList())
        );

        return buildMappingConfiguration(testCaseIds, runOnCriteriaList, organizationId);
    }

    public MappingConfiguration buildMappingConfigurationByAgentIntegrationObjectId(String agentIntegrationObjectId, String organizationId) {
        log.debug("#buildMappingConfigurationByAgentIntegrationObjectId(String agentIntegrationObjectId, String organizationId): {}, {}", agentIntegrationObjectId, organizationId);
        List<String> licensedSystemIds = agentService.getPersistedLicensedSystemIds(organizationId, true, true);
        // Only licensed systems are used as run targets here; landscapes are not considered,
        // unlike in buildMappingConfigurationByTestCasesIds.
        List<RunOnCriteria> runOnCriteriaList = licensedSystemIds.stream().map(
            licensedSystemId -> RunOnCriteria.builder()
                .testSystemId(licensedSystemId)
                .build()
        ).collect(Collectors.toList());
        return buildMappingConfigurationForIntegrationObjects(
            new HashSet<>(Collections.singletonList(agentIntegrationObjectId)), organizationId, runOnCriteriaList, true
        );
    }

    public Map<String, String> getLinkedXmlInboundMessageIdsWithIntegerGroupId(String testCaseId, String organizationId) {
        log.debug("#getLinkedXmlInboundMessageIdsWithIntegerGroupId(String testCaseId, String organizationId): {}, {}", testCaseId, organizationId);
        Assert.notNull(testCaseId, "Test Case id should not be null");
        MessageSearchCriteria messageSearchCriteria = new MessageSearchCriteria(organizationId);
        messageSearchCriteria.setTestCaseIds(Collections.singletonList(testCaseId));
        messageSearchCriteria.setDirection(Direction.INBOUND);
        List<Message> messages = messageDao.searchByCriteria(messageSearchCriteria, false);
        // keeps only XML messages whose group id is a non-negative integer
        Map<String, String> groupIdToMessageIdMap = Utils.buildMapFromList(
            ListUtils.select(messages, message -> message.getFileExtension() == FileExtension.XML
                && StringUtils.isNumeric(message.getGroupId())),
            Message::getGroupId,
            AbstractEntity::getId
        );
        return groupIdToMessageIdMap;
    }
}
