/*
 * Imports testing templates and test cases from an older test system through a remote client, and
 * recreates them locally as testing templates, test cases, messages and stored payloads. The two
 * list methods only read remote data, and getAllTestCases keeps only the entries whose agent and
 * test integration objects resolve locally. The two import methods take the user, the old test
 * system agent and the group id from the headers map. They call createTestCaseFromOldSystem for
 * each remote test case, copy remote ICO configurations onto the test-side integration objects
 * gathered in a per-import cache, and write a success or failure audit entry.
 * findIntegrationObject fills that cache, so updateTestConfiguration has to run after every test
 * case has been created.
 */
package com.garravan.irt.service;

import com.garravan.commons.DocumentHelper;
import com.garravan.commons.Utils;
import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.irt.audit.AuditService;
import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestingTemplateSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.ExternalConfigurationStoreEntry;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.IntegrationObject.TestConfiguration;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.TestingTemplate;
import com.garravan.irt.common.model.User;
import com.garravan.irt.common.model.audit.AuditEntry;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.CompareType;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.EventName;
import com.garravan.irt.common.model.enumeration.ExternalConfigurationStoreEntryType;
import com.garravan.irt.common.model.enumeration.MessageProcessingStage;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.model.enumeration.TestCaseType;
import com.garravan.irt.common.util.IrtUtils;
import com.garravan.irt.dao.AgentMapper;
import com.garravan.irt.dao.BlobStoreEntryMapper;
import com.garravan.irt.dao.ExternalConfigurationStoreEntryMapper;
import com.garravan.irt.dao.IntegrationObjectMapper;
import com.garravan.irt.dao.MessageMapper;
import com.garravan.irt.dao.TestingTemplateMapper;
import com.garravan.irt.dao.daowrapper.TestingTemplateDao;
import com.garravan.irt.pro.integration.transferring.IrtTransferringOldServiceClient;
import com.garravan.irt.pro.integration.transferring.ws.ICOConfiguration;
import com.garravan.irt.pro.integration.transferring.ws.OldMessage;
import com.garravan.irt.pro.integration.transferring.ws.TestCaseData;
import com.garravan.irt.pro.integration.transferring.ws.TestCaseWithMessages;
import com.garravan.irt.pro.integration.transferring.ws.TestCaseWithMessagesResponse;
import com.garravan.irt.pro.integration.transferring.ws.TestCasesDataResponse;
import com.garravan.irt.pro.integration.transferring.ws.TestingTemplateData;
import com.garravan.irt.pro.integration.transferring.ws.TestingTemplateWithTestCases;
import com.garravan.irt.pro.integration.transferring.ws.TestingTemplateWithTestCasesResponse;
import com.garravan.irt.pro.integration.transferring.ws.TestingTemplatesDataResponse;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;
import com.garravan.irt.service.testcase.CommonTestCaseCreationService;
import com.garravan.irt.service.testcase.entry.TestCaseCreationService;
import com.garravan.irt.service.testcase.request.TestCaseCreationRequest;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.camel.Headers;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import static java.lang.String.format;

@Service
public class TransferringService {

    private static final Logger log = LoggerFactory.getLogger(TransferringService.class);

    /**
     * The six mappers are the beans chosen by their batch qualifiers, and every direct mapper read
     * or write in this class goes through them; the agent mapper is only read.
     */
    private final AgentMapper batchAgentMapper;
    private final BlobStoreEntryMapper batchBlobStoreEntryMapper;
    private final MessageMapper batchMessageMapper;
    private final TestingTemplateMapper batchTestingTemplateMapper;
    private final ExternalConfigurationStoreEntryMapper batchExternalConfigurationStoreEntryMapper;
    private final IntegrationObjectMapper batchIntegrationObjectMapper;
    private final TestingTemplateDao testingTemplateDao;
    /**
     * Remote calls return a response object whose code is compared with the literal "SUCCESS"; any
     * other code, null included, becomes an ApplicationException carrying the remote response
     * message.
     */
    private final IrtTransferringOldServiceClient irtTransferringOldServiceClient;
    private final IntegrationObjectService integrationObjectService;
    private final TestCaseService testCaseService;
    private final TestCaseCreationService testCaseCreationService;
    private final AuditService auditService;
    private final MessageDataService messageDataService;
    private final CommonTestCaseCreationService commonTestCaseCreationService;

    public TransferringService(
        @Qualifier("batchAgentMapper") AgentMapper batchAgentMapper,
        @Qualifier("batchBlobStoreEntryMapper") BlobStoreEntryMapper batchBlobStoreEntryMapper,
        @Qualifier("batchMessageMapper") MessageMapper batchMessageMapper,
        @Qualifier("batchTestingTemplateMapper") TestingTemplateMapper batchTestingTemplateMapper,
        @Qualifier("batchExternalConfigurationStoreEntryMapper") ExternalConfigurationStoreEntryMapper batchExternalConfigurationStoreEntryMapper,
        @Qualifier("batchIntegrationObjectMapper") IntegrationObjectMapper batchIntegrationObjectMapper,
        TestingTemplateDao testingTemplateDao,
        IrtTransferringOldServiceClient irtTransferringOldServiceClient,
        IntegrationObjectService integrationObjectService,
        TestCaseService testCaseService,
        AuditService auditService,
        MessageDataService messageDataService,
        TestCaseCreationService testCaseCreationService,
        CommonTestCaseCreationService commonTestCaseCreationService) {
        this.batchAgentMapper = batchAgentMapper;
        this.batchBlobStoreEntryMapper = batchBlobStoreEntryMapper;
        this.batchMessageMapper = batchMessageMapper;
        this.batchTestingTemplateMapper = batchTestingTemplateMapper;
        this.batchExternalConfigurationStoreEntryMapper = batchExternalConfigurationStoreEntryMapper;
        this.batchIntegrationObjectMapper = batchIntegrationObjectMapper;
        this.testingTemplateDao = testingTemplateDao;
        this.irtTransferringOldServiceClient = irtTransferringOldServiceClient;
        this.integrationObjectService = integrationObjectService;
        this.testCaseService = testCaseService;
        this.auditService = auditService;
        this.messageDataService = messageDataService;
        this.commonTestCaseCreationService = commonTestCaseCreationService;
        this.testCaseCreationService = testCaseCreationService;
    }

    /**
     * Returns the remote template list unchanged once the response code is "SUCCESS"; no local
     * lookup or filtering happens here.
     */
    public List<TestingTemplateData> getAllTestingTemplates(ConnectionProperties connectionProperties) {
        log.debug("List<TestCaseData> getAllTestingTemplates(ConnectionProperties connectionProperties): {}", connectionProperties);
        TestingTemplatesDataResponse testingTemplatesDataResponse = irtTransferringOldServiceClient.getAllTestingTemplates(connectionProperties);
        if (!"SUCCESS".equals(testingTemplatesDataResponse.getResponseCode())) {
            throw new ApplicationException(testingTemplatesDataResponse.getResponseMessage());
        }
        return testingTemplatesDataResponse.getTestingTemplateDataList();
    }

    /**
     * Lists the old system's test cases and keeps only those whose agent system and both
     * integration objects exist locally. Each kept entry is changed in place to carry local titles
     * and a short processing type name. Entries that cannot be resolved, or that throw while being
     * resolved, are logged and dropped, so the result can be shorter than the remote list or
     * empty.
     */
    public List<TestCaseData> getAllTestCases(Agent oldTestSystem, String organizationId) {
        log.debug("List<TestCaseData> getAllTestCases(Agent oldTestSystem, String organizationId): {}, {}", oldTestSystem, organizationId);
        TestCasesDataResponse testCasesDataResponse = irtTransferringOldServiceClient.getAllTestCases(
            IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(oldTestSystem));
        if (!"SUCCESS".equals(testCasesDataResponse.getResponseCode())) {
            throw new ApplicationException(testCasesDataResponse.getResponseMessage());
        }

        List<TestCaseData> filteredList = new ArrayList<>();
        AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
        // Only agents on platforms that can create and test integration objects go into the map,
        // so a test case whose agent system id belongs to another platform is skipped as not
        // found.
        agentSearchCriteria.setPlatforms(Platform.getAvailablePlatformsForCreatingAndTestingIntegrationObjects());
        // Maps system id to agent so each remote test case resolves its agent with a map lookup
        // instead of one query per entry.
        Map<String, Agent> systemIdToAgentMap = Utils.buildMapFromList(batchAgentMapper.searchByCriteria(agentSearchCriteria),
            Agent::getSystemId, Agent::getSelf);
        // Shared by every entry in the loop, so a hash already resolved for the same agent is not
        // searched again.
        Map<String, IntegrationObject> integrationObjectsCache = new HashMap<>();
        for (TestCaseData testCaseData : testCasesDataResponse.getTestCaseDataList()) {
            // Each entry has its own try, so one bad entry, for example an unknown processing type
            // name, is logged and skipped without ending the listing.
            try {
                Agent agentSystem = systemIdToAgentMap.get(testCaseData.getAgentSystemId());
                if (agentSystem == null) {
                    log.debug(format("Could not find Agent System %s", testCaseData.getAgentSystemId()));
                    continue;
                }

                IntegrationObject agentIntegrationObject = findIntegrationObject(
                    testCaseData.getAgentObjectHash(),
                    agentSystem.getId(),
                    integrationObjectsCache,
                    organizationId
                );
                if (agentIntegrationObject == null) {
                    log.debug(format("Could not find Agent Integration Object by Object Type %s and hash %s for Test Case with id %s",
                        testCaseData.getAgentObjectObjectType(),
                        testCaseData.getAgentObjectHash(),
                        testCaseData.getTestCaseId())
                    );
                    continue;
                }

                // The test object is searched under the old test system agent's own id, not under
                // the agent system found above.
                IntegrationObject testIntegrationObject = findIntegrationObject(
                    testCaseData.getTestObjectHash(),
                    oldTestSystem.getId(),
                    integrationObjectsCache,
                    organizationId
                );
                if (testIntegrationObject == null) {
                    log.debug(format("Could not find Test Integration Object by Object Type %s and hash %s for Test Case with id %s",
                        testCaseData.getTestObjectObjectType(),
                        testCaseData.getTestObjectHash(),
                        testCaseData.getTestCaseId())
                    );
                    continue;
                }
                // The titles come from the local integration objects' object data, not from the
                // remote response.
                testCaseData.setAgentObjectTitle(agentIntegrationObject.getObjectData().getTitle());
                testCaseData.setTestObjectTitle(testIntegrationObject.getObjectData().getTitle());
                // Turns the remote enum constant name into its short name. A name that is not a
                // ProcessingType constant makes valueOf throw IllegalArgumentException, which the
                // catch below logs before dropping the entry.
                testCaseData.setProcessingType(ProcessingType.valueOf(testCaseData.getProcessingType()).getShortName());
                filteredList.add(testCaseData);
            } catch (Exception e) {
                log.warn("Could not add testCase with id " + testCaseData.getTestCaseId() + " to the list", e);
            }
        }
        return filteredList;
    }

    /**
     * Imports one remote test suite with all its test cases into a local template, found or
     * created by title. It then applies the remote ICO configurations and audits the outcome. Any
     * failure is audited as a failed import and rethrown.
     */
    @Transactional
    public void importTestingTemplatesFromOldSystem(String testingTemplateId, @Headers Map<String, Object> headers) throws LicenseException, IOException {
        log.debug("#importTestingTemplatesFromOldSystem(String testingTemplateId, @Headers Map<String, Object> headers): {}, {}", testingTemplateId, headers);
        // Start empty so the catch block can still build the failure audit when an exception comes
        // before these values are read from the headers.
        String currentUserName = "";
        String groupId = "";
        // Read before the try because the catch block uses this user's organization id for the
        // failure audit.
        User currentUser = (User) headers.get("currentUser");
        try {
            currentUserName = currentUser.getName();
            Agent oldTestSystem = (Agent) headers.get("oldTestSystem");
            groupId = (String) headers.get("groupId");

            TestingTemplateWithTestCasesResponse testingTemplateWithTestCasesResponse = irtTransferringOldServiceClient.getTestingTemplatesWithTestCasesById(
                testingTemplateId,
                IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(oldTestSystem)
            );
            if (!"SUCCESS".equals(testingTemplateWithTestCasesResponse.getResponseCode())) {
                throw new ApplicationException(testingTemplateWithTestCasesResponse.getResponseMessage());
            }
            TestingTemplateWithTestCases testingTemplateWithTestCases = testingTemplateWithTestCasesResponse.getTestingTemplateWithTestCases();
            // Test cases are attached to this template's id, whether it already existed or was
            // just inserted.
            TestingTemplate testingTemplate = createOrGetTestingTemplateByTitle(testingTemplateWithTestCases, currentUser, groupId);

            // One cache spans every test case of the suite and is later read by
            // updateTestConfiguration, which only sees the objects resolved during this loop.
            Map<String, IntegrationObject> integrationObjectsCache = new HashMap<>();
            // Unlike getAllTestCases, a test case whose agent or integration objects cannot be
            // found throws here, and that ends the whole import through the catch block.
            for (TestCaseWithMessages testCaseWithMessages : testingTemplateWithTestCases.getTestCaseWithMessages()) {
                createTestCaseFromOldSystem(testCaseWithMessages, currentUserName,
                    testingTemplate.getId(), groupId, oldTestSystem, integrationObjectsCache, currentUser.getOrganizationId());
            }

            List<ICOConfiguration> testIcoConfigurations = testingTemplateWithTestCasesResponse.getIcoConfigurationList();
            // Configurations are keyed by hash and matched against the hashes of the cached
            // test-side integration objects.
            if (CollectionUtils.isNotEmpty(testIcoConfigurations)) {
                Map<String, ICOConfiguration> hashToTestIcoConfigurationMap =
                    Utils.buildIdToObjectMap(testIcoConfigurations, ICOConfiguration::getHash);
                updateTestConfiguration(currentUser, hashToTestIcoConfigurationMap, integrationObjectsCache, oldTestSystem.getId());
            }
            String message = format("Import of Test Suite %s was successfully finished", testingTemplateId);
            AuditEntry auditEntry = AuditService.successfulImportFromOldSystemAuditEntry(currentUserName, EventName.IMPORT_TESTING_TEMPLATES,
                message, groupId, currentUser.getOrganizationId());
            AuditService.addTestingTemplateLinkToAuditEntry(auditEntry, testingTemplate);
            // On success the audit entry is saved in the same transaction as the imported data.
            auditService.saveInTheSameTransactionWithBatchMode(Collections.singletonList(auditEntry));
            log.debug(message);
        } catch (Exception ex) {
            // The failure audit uses saveWithBatchMode rather than the same-transaction variant
            // used on success. Because the try body throws only the declared checked exceptions,
            // ex can be rethrown as is despite its Exception type.
            String stackTrace = ExceptionUtils.getStackTrace(ex);
            String message = format("Import of Test Suite %s was not successful", testingTemplateId);
            log.error(message);
            AuditEntry auditEntry = AuditService.failedImportFromOldSystemAuditEntry(currentUserName,
                EventName.IMPORT_TESTING_TEMPLATES, message, stackTrace, groupId, currentUser.getOrganizationId());
            auditService.saveWithBatchMode(auditEntry);
            throw ex;
        }
    }

    /**
     * Imports a single remote test case with its messages, without a testing template. It applies
     * the one ICO configuration that may come with the response, and writes one audit entry
     * linking every test case created.
     */
    @Transactional
    public void importTestCasesFromOldSystem(String testCaseId, @Headers Map<String, Object> headers) throws LicenseException, IOException {
        log.debug("#importTestCasesFromOldSystem(String testCaseId, Map<String, Object> headers): {}, {}", testCaseId, headers);
        String currentUserName = "";
        String groupId = "";
        User currentUser = (User) headers.get("currentUser");
        try {
            currentUserName = currentUser.getName();
            Agent oldTestSystem = (Agent) headers.get("oldTestSystem");
            groupId = (String) headers.get("groupId");

            TestCaseWithMessagesResponse testCaseWithMessagesResponse = irtTransferringOldServiceClient.getTestCaseWithMessagesById(
                testCaseId,
                IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(oldTestSystem)
            );
            if (!"SUCCESS".equals(testCaseWithMessagesResponse.getResponseCode())) {
                throw new ApplicationException(testCaseWithMessagesResponse.getResponseMessage());
            }
            Map<String, IntegrationObject> integrationObjectsCache = new HashMap<>();
            // The null template id creates the test cases without linking them to any testing
            // template.
            Map<String, TestCase> testCaseMap = createTestCaseFromOldSystem(
                testCaseWithMessagesResponse.getTestCaseWithMessages(),
                currentUserName,
                null,
                groupId,
                oldTestSystem,
                integrationObjectsCache,
                currentUser.getOrganizationId());
            // At most one configuration arrives here, so it goes into a one-entry map keyed by its
            // hash, the same shape updateTestConfiguration takes for a whole suite.
            ICOConfiguration icoConfiguration = testCaseWithMessagesResponse.getIcoConfiguration();
            if (icoConfiguration != null) {
                Map<String, ICOConfiguration> hashToIcoConfigurationMap = new HashMap<>();
                hashToIcoConfigurationMap.put(icoConfiguration.getHash(), icoConfiguration);
                updateTestConfiguration(currentUser, hashToIcoConfigurationMap, integrationObjectsCache, oldTestSystem.getId());
            }
            String message = format("Import of Test Case %s was successfully finished", testCaseId);
            AuditEntry auditEntry = AuditService.successfulImportFromOldSystemAuditEntry(currentUserName, EventName.IMPORT_TEST_CASES,
                message, groupId, currentUser.getOrganizationId());
            // The creation step can return several test cases, and all of them are linked to the
            // single success audit entry.
            for (TestCase testCase : testCaseMap.values()) {
                AuditService.addTestCaseLinkToAuditEntry(auditEntry, testCase);
            }
            auditService.saveInTheSameTransactionWithBatchMode(Collections.singletonList(auditEntry));
            log.debug(message);
        } catch (Exception ex) {
            String stackTrace = ExceptionUtils.getStackTrace(ex);
            String message = format("Import of Test Case %s was not successful", testCaseId);
            log.error(message);
            AuditEntry auditEntry = AuditService.failedImportFromOldSystemAuditEntry(currentUserName,
                EventName.IMPORT_TEST_CASES, message, stackTrace, groupId, currentUser.getOrganizationId());
            auditService.saveWithBatchMode(auditEntry);
            throw ex;
        }
    }

    /**
     * Resolves the agent, the agent integration object and the test integration object for one
     * remote test case, throwing ApplicationException if any is missing. It then converts and
     * persists every old message, groups and validates them, and hands them to the common creation
     * service. The returned map is whatever that service creates, possibly several test cases.
     */
    private Map<String, TestCase> createTestCaseFromOldSystem(TestCaseWithMessages testCaseWithMessages,
                                                              String username,
                                                              String testingTemplateId,
                                                              String groupId,
                                                              Agent oldTestSystem,
                                                              Map<String, IntegrationObject> integrationObjectsCache,
                                                              String organizationId)
        throws LicenseException, IOException {
        log.debug("#createTestCaseFromOldSystem(TestCaseWithMessages testCaseWithMessages, String username, String testingTemplateId, String groupId, " +
            "Agent oldTestSystem, Map<String, IntegrationObject> integrationObjectsCache): testingTemplateId: {}, groupId: {}", testingTemplateId, groupId);
        // Looked up by system id within the organization; unlike getAllTestCases there is no
        // platform filter here.
        Agent agentSystem = batchAgentMapper.getBySystemIdAndOrganizationId(testCaseWithMessages.getAgentSystemId(), organizationId);
        if (agentSystem == null) {
            throw new ApplicationException("Agent with System Id = " + testCaseWithMessages.getAgentSystemId() + " not found");
        }
        IntegrationObject agentIntegrationObject = findIntegrationObject(
            testCaseWithMessages.getAgentObjectHash(),
            agentSystem.getId(),
            integrationObjectsCache,
            organizationId
        );
        if (agentIntegrationObject == null) {
            String message = format("Could not find Agent Integration Object by Object Type %s and hash %s for Test Case with id %s",
                testCaseWithMessages.getAgentObjectObjectType(),
                testCaseWithMessages.getAgentObjectHash(),
                testCaseWithMessages.getTestCaseId());
            throw new ApplicationException(message);
        }
        IntegrationObject testIntegrationObject = findIntegrationObject(
            testCaseWithMessages.getTestObjectHash(),
            oldTestSystem.getId(),
            integrationObjectsCache,
            organizationId
        );
        if (testIntegrationObject == null) {
            String message = format("Could not find Test Integration Object by Object Type %s and hash %s for Test Case with id %s",
                testCaseWithMessages.getTestObjectObjectType(),
                testCaseWithMessages.getTestObjectHash(),
                testCaseWithMessages.getTestCaseId());
            throw new ApplicationException(message);
        }

        // Every conversion already writes the payload and message rows before grouping and order
        // validation run.
        List<Message> messages = new ArrayList<>();
        // Counts inbound messages for the grouping step; for example two inbound and three
        // outbound messages give 2.
        int inboundMessagesCount = 0;
        for (OldMessage oldMessage : testCaseWithMessages.getOldMessages()) {
            Message message = convertOldMessageIntoNewMessage(agentSystem, oldMessage, agentIntegrationObject, username);
            if (Direction.INBOUND.equals(message.getDirection())) {
                inboundMessagesCount++;
            }
            messages.add(message);
        }

        // The grouped result is passed unchanged to order validation and then to test case
        // creation.
        Map<String, Pair<List<Message>, Map<String, List<Message>>>> filteredGroupedMessages = TestCaseCreationService.groupAndFilterMessages(
            messages,
            inboundMessagesCount,
            false,
            agentIntegrationObject
        );
        // Runs before any test case is created, so an order number problem stops creation for this
        // remote test case.
        testCaseCreationService.validateOrderNumber(agentIntegrationObject, filteredGroupedMessages, false);

        // Creates the test cases with the title "Default" and the REGRESSION type. The only test
        // object is the one found above, and the confidential flag is taken from the agent system.
        return commonTestCaseCreationService.createTestCasesWithValidationStep(
            TestCaseCreationRequest.builder()
                .filteredGroupedMessagesForTestcaseCreation(filteredGroupedMessages)
                .agentObjectId(agentIntegrationObject.getId())
                .hasConfidentialData(agentSystem.isHasConfidentialData())
                .testObjectIds(Collections.singletonList(testIntegrationObject.getId()))
                .agent(agentSystem)
                .creatorUserName(username)
                .testingTemplateId(testingTemplateId)
                .testcaseTitle("Default")
                .testcaseType(TestCaseType.REGRESSION)
                .groupId(groupId)
                .migratedFromProToCpi(false)
                .build()
        );
    }

    /**
     * Copies remote ICO settings onto test configurations of the cached integration objects that
     * belong to the test system agent and whose hash has a configuration. An object with a stored
     * configuration has it loaded, overwritten field by field and updated. An object without one
     * gets a new configuration entry, which is inserted and linked by updating the object.
     */
    private void updateTestConfiguration(User currentUser, Map<String, ICOConfiguration> hashToTestICOConfigurationMap,
                                         Map<String, IntegrationObject> integrationObjectsCache, String testSystemAgentId) {
        for (IntegrationObject integrationObject : integrationObjectsCache.values()) {
            // The cache also holds agent-side objects resolved during the import; only objects
            // owned by the test system agent get a configuration.
            if (!integrationObject.getAgentId().equals(testSystemAgentId)) {
                continue;
            }
            String hash = integrationObject.getHash();
            ICOConfiguration testIcoConfiguration = hashToTestICOConfigurationMap.get(hash);
            if (testIcoConfiguration == null) {
                continue;
            }
            String testConfigurationId = integrationObject.getTestConfigurationId();
            TestConfiguration testConfiguration;
            ExternalConfigurationStoreEntry testConfigurationEntry;
            if (testConfigurationId != null) {
                // The stored entry's payload is decoded as UTF-8 and deserialized, so settings not
                // overwritten below keep their stored values.
                testConfigurationEntry = batchExternalConfigurationStoreEntryMapper.getById(testConfigurationId);
                testConfiguration = IntegrationObject.deserializeTestConfiguration(
                    new String(testConfigurationEntry.getPayload(), StandardCharsets.UTF_8)
                );
            } else {
                testConfigurationEntry = new ExternalConfigurationStoreEntry();
                testConfigurationEntry.setOrganizationId(currentUser.getOrganizationId());
                testConfigurationEntry.setEntryType(ExternalConfigurationStoreEntryType.INT_OBJECT_TEST_CONFIG);
                testConfiguration = new TestConfiguration();
            }

            // An unknown compare type name makes valueOf throw, and the exception leaves through
            // the import method's catch block.
            testConfiguration.setComparisonStrategyType(CompareType.valueOf(testIcoConfiguration.getCompareType()));
            testConfiguration.setItemIgnoreExpressions(testIcoConfiguration.getRemoveFields());
            testConfiguration.setMessagePropertiesIgnoreExpressions(testIcoConfiguration.getDynConfIgnore());
            testConfiguration.setOrderExpressions(testIcoConfiguration.getOrderExpr());
            testConfiguration.setTestWithAgentSenderModules(testIcoConfiguration.isTestWithModules());
            testConfiguration.setTestWithMockData(testIcoConfiguration.isUseSyncResponse());
            testConfiguration.setStopMessageWhenProcessingIsFinished(testIcoConfiguration.isStopMessage());

            // Both branches store the serialized configuration as UTF-8 bytes. The payload size is
            // the byte length, so a non-ASCII character such as "é" counts as 2.
            if (testConfigurationId != null) {
                testConfigurationEntry.setPayload(IntegrationObject.serializeTestConfiguration(testConfiguration).getBytes(StandardCharsets.UTF_8));
                testConfigurationEntry.setPayloadSize(testConfigurationEntry.getPayload().length);
                batchExternalConfigurationStoreEntryMapper.update(testConfigurationEntry);
            } else {
                testConfigurationEntry.setPayload(IntegrationObject.serializeTestConfiguration(testConfiguration).getBytes(StandardCharsets.UTF_8));
                testConfigurationEntry.setPayloadSize(testConfigurationEntry.getPayload().length);
                // The new entry's id is copied onto the integration object, and the object is
                // updated after the insert so that it points at the new configuration.
                integrationObject.setTestConfigurationId(testConfigurationEntry.getId());
                batchExternalConfigurationStoreEntryMapper.insert(testConfigurationEntry);
                batchIntegrationObjectMapper.update(integrationObject);
            }
        }
    }

    /**
     * Searches the organization's templates by the remote title and reuses the first match. If
     * none is found, it inserts a new template with the remote scheduled and email notification
     * flags and writes a CREATED audit entry in the same transaction.
     */
    private TestingTemplate createOrGetTestingTemplateByTitle(TestingTemplateWithTestCases testingTemplateWithTestCases, User currentUser, String groupId) {
        String title = testingTemplateWithTestCases.getTitle();
        TestingTemplateSearchCriteria testingTemplateSearchCriteria = new TestingTemplateSearchCriteria(currentUser.getOrganizationId());
        testingTemplateSearchCriteria.setTitle(title);
        List<TestingTemplate> testingTemplatesResult = testingTemplateDao.searchByCriteria(testingTemplateSearchCriteria, true);
        TestingTemplate testingTemplate;
        if (CollectionUtils.isEmpty(testingTemplatesResult)) {
            testingTemplate = new TestingTemplate();
            testingTemplate.setOrganizationId(currentUser.getOrganizationId());
            testingTemplate.setTitle(title);
            testingTemplate.setScheduled(testingTemplateWithTestCases.isScheduled());
            testingTemplate.setEmailNotification(testingTemplateWithTestCases.isSendEmail());
            testingTemplate.setCreationDate(new Date());
            testingTemplate.setCreatedBy(currentUser.getName());
            batchTestingTemplateMapper.insert(testingTemplate);
            AuditEntry auditEntry = AuditService.objectLifecycleAuditEntry(currentUser.getName(),
                EventName.CREATED, "Test Suite was created", groupId, currentUser.getOrganizationId());
            AuditService.addTestingTemplateLinkToAuditEntry(auditEntry, testingTemplate);
            auditService.saveInTheSameTransactionWithBatchMode(Collections.singletonList(auditEntry));
        } else {
            // An existing template is reused as found; the remote scheduled and send-email flags
            // are not applied to it.
            testingTemplate = testingTemplatesResult.get(0);
        }
        return testingTemplate;
    }

    /**
     * Resolves an integration object by hash and owning agent, caching hits for the rest of the
     * import. Only the first search result is used. A miss returns null and is not cached, so the
     * same missing hash is searched again on every call.
     */
    private IntegrationObject findIntegrationObject(String hash,
                                                    String agentId,
                                                    Map<String, IntegrationObject> integrationObjectsCache,
                                                    String organizationId) {
        // Left-pads shorter hashes with zeros to 32 characters; for example "abc" becomes 29 zeros
        // followed by "abc". Hashes of 32 characters or more are kept as they are.
        if (hash.length() < 32) {
            hash = StringUtils.repeat("0", 32 - hash.length()) + hash;
        }
        // The key includes the agent id, so the same hash under the agent system and under the
        // test system is cached as two separate entries.
        String cacheKey = agentId + "|" + hash;
        if (integrationObjectsCache.containsKey(cacheKey)) {
            return integrationObjectsCache.get(cacheKey);
        }
        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setIntegrationObjectHashes(Collections.singletonList(hash));
        integrationObjectSearchCriteria.setInitObjectData(true);
        integrationObjectSearchCriteria.setAgentId(agentId);
        // The search asks for object data to be loaded, which getAllTestCases relies on when it
        // reads titles.
        List<IntegrationObject> integrationObjectsResult = integrationObjectService.searchByCriteria(integrationObjectSearchCriteria, true);
        if (CollectionUtils.isEmpty(integrationObjectsResult)) {
            return null;
        } else {
            integrationObjectsCache.put(cacheKey, integrationObjectsResult.get(0));
            return integrationObjectsResult.get(0);
        }
    }

    /**
     * Builds and persists a local message from one old message. It stores the compressed payload
     * as a blob entry and serializes the additional data, and it inserts the message after the
     * message data service has handled it. Stage, processing type and direction are enum constant
     * names, so an unknown name makes valueOf throw.
     */
    private Message convertOldMessageIntoNewMessage(Agent agentSystem,
                                                    OldMessage oldMessage,
                                                    IntegrationObject agentIntegrationObject,
                                                    String userName) throws IOException {
        Message message = new Message();
        // The payload from the old message is treated as uncompressed; the file type and the hash
        // are both computed from these bytes.
        byte[] decompressedMessagePayload = oldMessage.getPayload();
        message.setOrganizationId(agentIntegrationObject.getOrganizationId());
        message.setGroupId(oldMessage.getGroupId());
        message.setOutboundGroupId(oldMessage.getOutbGroupId());
        message.setMessageType(DocumentHelper.identifyFileType(decompressedMessagePayload));
        message.setOrderNumber(oldMessage.getOrderNumStr());
        message.setObjectType(agentIntegrationObject.getObjectType());
        message.setStage(MessageProcessingStage.valueOf(oldMessage.getStage()));
        message.setProcessingType(ProcessingType.valueOf(oldMessage.getProcessingType()));
        message.setCreationDate(new Date());
        message.setCreatedBy(userName);
        message.setDirection(Direction.valueOf(oldMessage.getDirection()));
        message.setMessageType(DocumentHelper.identifyFileType(decompressedMessagePayload));
        message.setHasConfidentialData(agentSystem.isHasConfidentialData());
        message.setTestWithAggregator(false);
        // Every imported message gets a new random external id, so importing the same test case
        // twice gives distinct ids.
        message.setExternalId(UUID.randomUUID().toString());

        BlobStoreEntry payloadEntry = new BlobStoreEntry();
        payloadEntry.setOrganizationId(agentIntegrationObject.getOrganizationId());
        payloadEntry.setEntryType(BlobStoreEntryType.MESSAGE_PAYLOAD);
        payloadEntry.setPayload(decompressedMessagePayload);
        // Compression runs after the payload is set, while the hash below is taken from the
        // uncompressed bytes held in the local variable; a null payload gives a null hash.
        payloadEntry.compress();
        payloadEntry.setCreationDate(new Date());
        payloadEntry.getDeserializedAdditionalData().setPayloadHash(
            decompressedMessagePayload != null
                ? IrtUtils.getHashFromPayload(decompressedMessagePayload)
                : null
        );
        payloadEntry.getDeserializedAdditionalData().setHasConfidentialData(message.isHasConfidentialData());
        // Runs after both additional data fields are set, so they reach the stored form before the
        // insert.
        payloadEntry.serializeAdditionalData();
        batchBlobStoreEntryMapper.insert(payloadEntry);
        // The payload id is read from the entry after its insert.
        message.setPayloadId(payloadEntry.getId());

        Message.AdditionalData additionalData = new Message.AdditionalData();
        additionalData.setMessage(oldMessage.getMessage());
        additionalData.setPartner(oldMessage.getPartner());
        additionalData.setInterfaceInfo(DesignObjectID.builder()
            .name(oldMessage.getIntName())
            .namespace(oldMessage.getIntNs())
            .build());
        additionalData.setSerializedDynamicConfiguration(oldMessage.getDynConf());
        CommunicationComponentID communicationComponentID = CommunicationComponentID.builder()
            .partyID(oldMessage.getParty())
            .componentID(oldMessage.getService())
            .build();
        // The old party and service fill the sender side for inbound messages and the receiver
        // side otherwise, and the opposite side gets an empty component id.
        if (Direction.INBOUND.equals(message.getDirection())) {
            additionalData.setFrom(communicationComponentID);
            additionalData.setTo(CommunicationComponentID.builder().build());
        } else {
            additionalData.setTo(communicationComponentID);
            additionalData.setFrom(CommunicationComponentID.builder().build());
        }
        additionalData.setSenderMetadataNeedsToBeUpdated(true);

        message.setDeserializedAdditionalData(additionalData);
        message.setAdditionalData(Message.serializeAdditionalData(additionalData));
        // Message data is written through the message data service before the message row itself
        // is inserted.
        messageDataService.insertOrUpdateByMessageAdditionalDataBatchMode(message);
        batchMessageMapper.insert(message);
        return message;
    }
}
