package com.garravan.irt.service;

import com.garravan.commons.Assert;
import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.MessageSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestCaseSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestingTemplateSearchCriteria;
import com.garravan.irt.common.dto.criteria.TicketSearchCriteria;
import com.garravan.irt.common.dto.request.TrimTestCasesRequest;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.common.facade.TestCaseServiceFacade;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.TestObjectToTestCaseLink;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.TestingTemplate;
import com.garravan.irt.common.model.TestingTemplateToTestCaseLink;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.audit.AuditEntry;
import com.garravan.irt.common.model.enumeration.EventName;
import com.garravan.irt.dao.AgentMapper;
import com.garravan.irt.dao.TestCaseMapper;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.MessageRunDao;
import com.garravan.irt.dao.daowrapper.TestCaseDao;
import com.garravan.irt.dao.daowrapper.TestRunResultDao;
import com.garravan.irt.dao.daowrapper.TestingTemplateDao;
import com.garravan.irt.dao.daowrapper.TicketDao;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import static com.garravan.commons.Utils.buildIdToObjectMap;
import static com.garravan.commons.Utils.getValuesList;
import static com.garravan.irt.audit.AuditService.addIntegrationObjectLinkToAuditEntry;
import static com.garravan.irt.audit.AuditService.addTestCaseLinkToAuditEntry;
import static com.garravan.irt.audit.AuditService.objectLifecycleAuditEntry;
import static com.garravan.irt.common.model.enumeration.Direction.INBOUND;
import static java.util.Collections.singletonList;
import static org.apache.commons.collections4.CollectionUtils.isEmpty;
import static org.apache.commons.collections4.CollectionUtils.isNotEmpty;

/**
 * Service for test cases: recalculating payload file type and encoding, linking test objects and
 * testing templates, deleting test cases, and trimming their stored messages. Every lookup is
 * scoped to the given organization id.
 */
@Slf4j
@RequiredArgsConstructor
@Service
public class TestCaseService extends AbstractTestCaseService implements TestCaseServiceFacade {

    private final AgentMapper agentMapper;
    private final TestCaseMapper testCaseMapper;
    /**
     * Second mapper of the same type, used only where the work goes through batch mode (deleting a
     * test object link, adding testing template links); the matching audit saves use the
     * batch-mode variant.
     */
    private final TestCaseMapper batchTestCaseMapper;
    private final TicketDao ticketDao;
    private final TestCaseDao testCaseDao;
    private final MessageDao messageDao;
    private final TestRunResultDao testRunResultDao;
    private final TestingTemplateDao testingTemplateDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final MessageRunDao messageRunDao;
    private final MessageService messageService;
    private final IntegrationObjectService integrationObjectService;
    private final TestRunService testRunService;
    private final UserService userService;
    private final AgentService agentService;

    /**
     * Recomputes file type and encoding for every message payload of the test case, and optionally
     * for every test run result payload. Only blob metadata is written back, never the payload
     * content.
     */
    @Transactional
    public void calculateFileTypeAndEncoding(String testCaseId, boolean recalculateTestRunResults, String organizationId) {
        log.debug("#calculateFileTypeAndEncoding(String testCaseId, boolean recalculateTestRunResults, String organizationId): {}, {}, {}", testCaseId, recalculateTestRunResults, organizationId);
        Assert.notNull(testCaseId, "Test Case Id must be not null!");
        TestCase testCase = testCaseDao.getByIdAndOrganizationId(testCaseId, organizationId, true);
        Assert.notNull(testCase, String.format("Test Case with id %s wasn't found!", testCaseId));

        MessageSearchCriteria messageSearchCriteria = new MessageSearchCriteria(organizationId);
        messageSearchCriteria.setTestCaseIds(Collections.singletonList(testCaseId));
        List<Message> messages = messageDao.searchByCriteria(messageSearchCriteria, true);
        // A test case with no messages fails here, before any blob entry is read or updated.
        Assert.notEmpty(messages, "Messages were not found for test case " + testCaseId);

        List<BlobStoreEntry> updatedBlobStoreEntries = new ArrayList<>();

        for (Message message : messages) {
            // Messages without a payload are skipped, so they add nothing to the update list.
            if (message.getPayloadId() == null) {
                continue;
            }
            BlobStoreEntry messagePayloadEntry = blobStoreEntryDao.getByIdAndOrganizationId(message.getPayloadId(), message.getOrganizationId(), true);
            calculateFileTypeAndEncoding(testCase, messagePayloadEntry);
            updatedBlobStoreEntries.add(messagePayloadEntry);
        }

        if (recalculateTestRunResults) {
            List<TestRunResult> testRunResults = testRunResultDao.selectByTestCaseId(testCaseId, true);
            for (TestRunResult testRunResult : testRunResults) {
                if (testRunResult.getPayloadId() == null) {
                    continue;
                }
                BlobStoreEntry testRunResultPayloadEntry = blobStoreEntryDao.getByIdAndOrganizationId(testRunResult.getPayloadId(), testRunResult.getOrganizationId(), true);
                calculateFileTypeAndEncoding(testCase, testRunResultPayloadEntry);
                updatedBlobStoreEntries.add(testRunResultPayloadEntry);
            }
        }

        // Updates run only after every entry has been recalculated, so a failure while calculating
        // leaves no partial metadata writes from this method.
        for (BlobStoreEntry blobStoreEntry : updatedBlobStoreEntries) {
            blobStoreEntryDao.updateOnlyMetadata(blobStoreEntry, true);
        }
    }

    /**
     * Links a test integration object to a test case. The object's agent must exist, must not be a
     * production system, and must share the platform of the test case's own agent. A link that
     * already exists is rejected instead of being added twice.
     */
    @Transactional
    public void linkTestObjectsToTestCase(String testCaseId, String testObjectId, String organizationId) throws LicenseException {
        log.debug("#linkTestObjectsToTestCase(String testCaseId, String testObjectId, String organizationId): {}, {}, {}", testCaseId, testObjectId, organizationId);
        Assert.notNull(testCaseId, "Test Case Id should not be null");
        Assert.notNull(testObjectId, "Test Object Id should not be null");

        TestCase testCase = testCaseMapper.getByIdAndOrganizationId(testCaseId, organizationId);
        if (testCase == null) {
            throw new ApplicationException("Test Case with id " + testCaseId + " not found!");
        }

        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setInitObjectData(true);
        integrationObjectSearchCriteria.setIntegrationObjectIds(Collections.singletonList(testObjectId));
        List<IntegrationObject> intObjectsSearchResult = integrationObjectService.searchByCriteria(integrationObjectSearchCriteria, false);

        if (CollectionUtils.isEmpty(intObjectsSearchResult)) {
            throw new ApplicationException("Integration object with id " + testObjectId + " not found!");
        }

        // Only the first search result is used; the search is by a single id.
        IntegrationObject integrationObject = intObjectsSearchResult.get(0);

        // A set that holds one agent system id, turned into the list the agent search criteria
        // expects.
        Set<String> testSystemIds = new HashSet<>();
        testSystemIds.add(integrationObject.getAgentSystemId());

        AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
        agentSearchCriteria.setAgentSystemIds(new ArrayList<>(testSystemIds));
        List<Agent> agents = agentService.searchByCriteria(agentSearchCriteria, false);
        if (CollectionUtils.isEmpty(agents)) {
            throw new ApplicationException(String.format("The agent %s wasn't found.", integrationObject.getAgentSystemId()));
        }
        // Production agents are refused, so test objects can only come from non-production
        // systems.
        if (agents.get(0).getDeserializedAdditionalData().isProductionSystem()) {
            throw new ApplicationException(String.format("The agent %s is production system, so, integration object %s won't be linked with test case %s.",
                integrationObject.getAgentSystemId(), testObjectId, testCaseId));
        }
        Agent testSystem = agents.get(0);

        // The test case's agent comes from its deserialized additional data, not from the
        // integration object.
        Agent agentSystem = agentMapper.getById(testCase.getDeserializedAdditionalData().getAgentId());

        if (!testSystem.getPlatform().equals(agentSystem.getPlatform())) {
            throw new ApplicationException(String.format("Test Object platform must be the same as Test Case's Agent system platform - %s", agentSystem.getPlatform()));
        }

        List<TestObjectToTestCaseLink> testObjectToTestCaseLinks = testCaseDao.selectTestObjectIdToTestCaseIdLinksByTestCaseIdsAndOrganizationId(Collections.singletonList(testCaseId), organizationId, false);
        List<String> alreadyLinkedTestObjectsWithCurrentTestCase = getValuesList(testObjectToTestCaseLinks, TestObjectToTestCaseLink::getTestIntegrationObjectId);
        // Duplicate links are rejected with an error, not ignored, so calling this twice for the
        // same pair fails the second time.
        if (alreadyLinkedTestObjectsWithCurrentTestCase.contains(testObjectId)) {
            throw new ApplicationException(String.format("Test case %s is already linked with test integration object %s.", testCaseId, testObjectId));
        }

        // The audit entry records both the test case and the integration object, so either side
        // can find the link change.
        AuditEntry testCaseAuditEntry = objectLifecycleAuditEntry(userService.retrieveCurrentUserName(false), EventName.CHANGED, "Test Case was changed: link on test object was added", organizationId);
        addTestCaseLinkToAuditEntry(testCaseAuditEntry, testCase);
        addIntegrationObjectLinkToAuditEntry(testCaseAuditEntry, integrationObject);

        // The link is written before the audit entry. Both calls run in the same transaction, so a
        // failure while saving the audit also rolls back the link.
        testCaseMapper.addLinkToTestObject(testCaseId, testObjectId);
        auditService.saveInTheSameTransaction(testCaseAuditEntry);
    }

    /**
     * Removes the link between a test case and a test object and audits the removal. No check is
     * made that the link existed; the test case and the integration object only have to be found.
     */
    @Transactional
    public void deleteLinkToTestObject(String testCaseId, String testObjectId, String organizationId) {
        log.debug("#deleteLinkToTestObject(String testCaseId, String testObjectId, String organizationId): {}, {}, {}", testCaseId, testObjectId, organizationId);
        Assert.notNull(testCaseId, "Test Case Id should not be null");
        Assert.notNull(testObjectId, "Test Object Id should not be null");

        TestCase testCase = batchTestCaseMapper.getByIdAndOrganizationId(testCaseId, organizationId);
        if (testCase == null) {
            throw new ApplicationException("Test Case with id " + testCaseId + " not found!");
        }

        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setInitObjectData(true);
        integrationObjectSearchCriteria.setIntegrationObjectIds(singletonList(testObjectId));
        List<IntegrationObject> intObjectsSearchResult = integrationObjectService.searchByCriteria(integrationObjectSearchCriteria, true);

        if (CollectionUtils.isEmpty(intObjectsSearchResult)) {
            throw new ApplicationException("Integration object with id " + testObjectId + " not found!");
        }
        IntegrationObject integrationObject = intObjectsSearchResult.get(0);

        AuditEntry testCaseAuditEntry = objectLifecycleAuditEntry(userService.retrieveCurrentUserName(true), EventName.CHANGED, "Test Case was changed: link on test object was deleted", organizationId);
        addTestCaseLinkToAuditEntry(testCaseAuditEntry, testCase);
        addIntegrationObjectLinkToAuditEntry(testCaseAuditEntry, integrationObject);

        batchTestCaseMapper.deleteLinkToTestObject(testCaseId, testObjectId);
        auditService.saveInTheSameTransactionWithBatchMode(singletonList(testCaseAuditEntry));
    }

    /**
     * Returns the integration objects linked to the test case, loaded with object data and test
     * configuration. When no links exist, the search receives an empty id list.
     */
    public List<IntegrationObject> getLinkedTestObjects(String testCaseId, String organizationId) {
        log.debug("#getLinkedTestObjects(String testCaseId, String organizationId): {}, {}", testCaseId, organizationId);
        Assert.notNull(testCaseId, "Test Case Id should not be null");
        List<TestObjectToTestCaseLink> testObjectToTestCaseLinks = testCaseDao.selectTestObjectIdToTestCaseIdLinksByTestCaseIdsAndOrganizationId(Collections.singletonList(testCaseId), organizationId, false);
        List<String> testObjectIds = getValuesList(testObjectToTestCaseLinks, TestObjectToTestCaseLink::getTestIntegrationObjectId);
        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setIntegrationObjectIds(testObjectIds);
        integrationObjectSearchCriteria.setInitObjectData(true);
        integrationObjectSearchCriteria.setInitTestConfiguration(true);
        List<IntegrationObject> integrationObjects = integrationObjectService.searchByCriteria(integrationObjectSearchCriteria, false);
        log.debug("integrationObjects = {}", integrationObjects);
        return integrationObjects;
    }

    /**
     * Deletes test cases together with their test runs, test object links, testing template links
     * and messages, then writes one audit entry that names every deleted case.
     */
    @Transactional
    public void deleteTestCases(List<String> testCaseIds, String organizationId) {
        log.debug("#deleteTestCases(List<String> testCaseIds, String organizationId): {}, {}", testCaseIds, organizationId);
        Assert.isTrue(isNotEmpty(testCaseIds), "Test case ids must be not empty!");

        TestCaseSearchCriteria testCaseSearchCriteria = new TestCaseSearchCriteria(organizationId);
        testCaseSearchCriteria.setTestCaseIds(testCaseIds);
        List<TestCase> testCases = testCaseDao.searchByCriteria(testCaseSearchCriteria, false);
        // The ids are replaced with those actually found for this organization. Unknown ids, or
        // ids from another organization, are dropped before any delete runs.
        testCaseIds = getValuesList(testCases, AbstractEntity::getId);

        // Dependent rows are removed before the test cases themselves. The final deleteByIds comes
        // last so nothing still refers to the rows it removes.
        testRunService.deleteByTestCaseIds(testCaseIds, organizationId);
        testCaseDao.deleteLinkToTestObjectByTestCaseIds(testCaseIds, false);
        testCaseDao.deleteLinkToTestingTemplateByTestCaseIds(testCaseIds, false);
        MessageSearchCriteria messageSearchCriteria = new MessageSearchCriteria(organizationId);
        messageSearchCriteria.setTestCaseIds(testCaseIds);
        List<Message> linkedMessages = messageDao.searchByCriteria(messageSearchCriteria, false);
        if (isNotEmpty(linkedMessages)) {
            messageService.delete(linkedMessages, organizationId);
        }

        // The message is plural when more than one case was found. For example, three found ids
        // produce "Test Cases were deleted".
        AuditEntry testCaseAuditEntry = objectLifecycleAuditEntry(userService.retrieveCurrentUserName(false), EventName.DELETED, testCaseIds.size() > 1 ? "Test Cases were deleted" : "Test Case was deleted", organizationId);
        for (TestCase testCase : testCases) {
            addTestCaseLinkToAuditEntry(testCaseAuditEntry, testCase);
        }

        testCaseDao.deleteByIds(testCaseIds, false);
        auditService.saveInTheSameTransaction(testCaseAuditEntry);
    }

    /**
     * Removes only the test runs of the given cases. The test cases, links and messages are kept.
     */
    public void cleanTestCases(List<String> testCaseIds, String organizationId) {
        log.debug("#cleanTestCases(List<String> testCaseIds, String organizationId): {}, {}", testCaseIds, organizationId);
        testRunService.deleteByTestCaseIds(testCaseIds, organizationId);
    }

    /**
     * Keeps the first getCountOfKeptMessages inbound messages of each test case, in the order the
     * search returns them. It deletes every message whose group holds one of the remaining inbound
     * messages. With a count of 2 and five inbound messages, the groups of messages 3 to 5 are
     * deleted. A null or empty id list does nothing.
     */
    @Transactional
    public void trimTestCases(TrimTestCasesRequest request, String organizationId) {
        log.debug("#trimTestCases(TrimTestCasesRequest request, String organizationId): {}, {}", request, organizationId);

        if (isEmpty(request.getTestCaseIds())) {
            return;
        }

        MessageSearchCriteria messageSearchCriteria = new MessageSearchCriteria(organizationId);
        messageSearchCriteria.setTestCaseIds(request.getTestCaseIds());
        List<Message> messages = messageDao.searchByCriteria(messageSearchCriteria, false);

        Map<String, List<Message>> testCaseIdToListOfInboundMap = new HashMap<>();

        // Only INBOUND messages decide what gets trimmed. Outbound messages are removed only when
        // they share a group with a trimmed inbound message.
        for (Message message : messages) {
            if (INBOUND.equals(message.getDirection())) {
                if (testCaseIdToListOfInboundMap.containsKey(message.getTestCaseId())) {
                    testCaseIdToListOfInboundMap.get(message.getTestCaseId()).add(message);
                } else {
                    List<Message> inboundMessages = new ArrayList<>();
                    inboundMessages.add(message);
                    testCaseIdToListOfInboundMap.put(message.getTestCaseId(), inboundMessages);
                }
            }
        }

        Set<String> groupIdForDelete = new HashSet<>();
        for (Entry<String, List<Message>> testCaseIdToListOfInboundEntry : testCaseIdToListOfInboundMap.entrySet()) {
            List<Message> inboundMessages = testCaseIdToListOfInboundEntry.getValue();
            // When the count is at least the number of inbound messages, the loop does not run, so
            // nothing from that test case is marked.
            for (int index = request.getCountOfKeptMessages(); index < inboundMessages.size(); index++) {
                groupIdForDelete.add(inboundMessages.get(index).getGroupId());
            }
        }

        if (!groupIdForDelete.isEmpty()) {
            // The fetched list is narrowed in place to the messages of the marked groups, inbound
            // and outbound alike.
            messages.removeIf(message -> !groupIdForDelete.contains(message.getGroupId()));
            List<String> messageIds = getValuesList(messages, AbstractEntity::getId);
            // References from test run results and message runs are set to null before the
            // messages are deleted, so those rows stay in place without pointing at removed
            // messages.
            testRunResultDao.updateInboundMsgIdAndExpectedOutbMsgIdWithNullValuesByMessageIds(messageIds, false);
            messageRunDao.updateInboundMsgIdWithNullValuesByMessageIds(messageIds, false);
            messageService.delete(messages, organizationId);
        }
    }

    /**
     * Links test cases to testing templates in batch mode. Each link is validated against the
     * loaded test cases and templates before it is added, and a failed validation rolls back the
     * whole transaction. Audit entries are collected per test case id and saved once at the end.
     */
    @Transactional
    public void addTestCasesToTestingTemplates(List<TestingTemplateToTestCaseLink> testingTemplateToTestCaseLinks, String organizationId) {
        log.debug("#addTestCasesToTestingTemplates(List<TestingTemplateToTestCaseLink> testingTemplateToTestCaseLinks, String organizationId): {}, {}",
            testingTemplateToTestCaseLinks, organizationId);
        Assert.isTrue(isNotEmpty(testingTemplateToTestCaseLinks), "Test suite to test case links must be not empty!");

        TestCaseSearchCriteria testCaseSearchCriteria = new TestCaseSearchCriteria(organizationId);
        testCaseSearchCriteria.setTestCaseIds(getValuesList(testingTemplateToTestCaseLinks, TestingTemplateToTestCaseLink::getTestCaseId));
        Map<String, TestCase> testCaseIdToTestCaseMap = buildIdToObjectMap(testCaseDao.searchByCriteria(testCaseSearchCriteria, true), AbstractEntity::getId);

        List<String> testingTemplateIds = getValuesList(testingTemplateToTestCaseLinks, TestingTemplateToTestCaseLink::getTestingTemplateId);

        TestingTemplateSearchCriteria testingTemplateSearchCriteria = new TestingTemplateSearchCriteria(organizationId);
        testingTemplateSearchCriteria.setTestingTemplateIds(testingTemplateIds);
        Map<String, TestingTemplate> testingTemplateIdToTestingTemplateMap = buildIdToObjectMap(testingTemplateDao.searchByCriteria(testingTemplateSearchCriteria, true), AbstractEntity::getId);

        TicketSearchCriteria ticketSearchCriteria = new TicketSearchCriteria(organizationId);
        ticketSearchCriteria.setTestingTemplateIds(testingTemplateIds);
        // The ticket map is built and then discarded; this call only runs the ticket search.
        buildIdToObjectMap(ticketDao.searchByCriteria(ticketSearchCriteria, true), Ticket::getTestingTemplateId);

        String currentUserName = userService.retrieveCurrentUserName(true);
        Map<String, AuditEntry> testCaseIdToAuditEntry = new HashMap<>();
        testingTemplateToTestCaseLinks.forEach(testingTemplateToTestCaseLink -> {
            // Validation runs before each link is added, so an invalid link stops processing
            // before its insert.
            validateTestingTemplateToTestCaseLinkAndCreateAuditEntries(testingTemplateToTestCaseLink, testCaseIdToTestCaseMap, testingTemplateIdToTestingTemplateMap,
                currentUserName, "created", testCaseIdToAuditEntry, organizationId);
            batchTestCaseMapper.addLinkToTestingTemplate(testingTemplateToTestCaseLink.getTestCaseId(), testingTemplateToTestCaseLink.getTestingTemplateId());
        });
        auditService.saveInTheSameTransactionWithBatchMode(testCaseIdToAuditEntry.values());
    }

}
