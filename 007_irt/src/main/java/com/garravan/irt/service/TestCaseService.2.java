package com.garravan.irt.service;
import com.garravan.commons.Utils;
import com.garravan.integration.cpi.client.CpiIntegrationFlowClient;
import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.dto.criteria.ExternalConfigurationStoreEntrySearchCriteria;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestCaseSearchCriteria;
import com.garravan.irt.common.dto.migrationhelper.UpdateSpecialTestingScenarioResult;
import com.garravan.irt.common.dto.response.TestCaseRunningPreparationResult;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.common.exception.ModuleWithPwdChangeException;
import com.garravan.irt.common.facade.TestCaseServiceFacade;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.ChannelInfo;
import com.garravan.irt.common.model.ComparisonSettings;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.CpiObjectShortInfo;
import com.garravan.irt.common.model.ExternalConfigurationStoreEntry;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.TestObjectToTestCaseLink;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.ProMessagesRetrievingWay;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.model.enumeration.TestCaseType;
import com.garravan.irt.common.model.mappingconfiguration.MappingConfiguration;
import com.garravan.irt.common.model.projection.PairOfStrings;
import com.garravan.irt.common.model.testcaserunning.SourceOfDataForTestCaseRunning;
import com.garravan.irt.dao.AgentMapper;
import com.garravan.irt.dao.IntegrationObjectMapper;
import com.garravan.irt.dao.daowrapper.ExternalConfigurationStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TestCaseDao;
import com.garravan.irt.pro.dto.prodcomponent.AddProModuleRequest;
import com.garravan.irt.pro.dto.prodcomponent.ScenarioPreparationRequest;
import com.garravan.irt.pro.dto.prodcomponent.UpdateLoggingConfigurationRequest;
import com.garravan.irt.testing.piscenariopreparation.ScenarioPreparationResult;
import com.garravan.irt.testing.piscenariopreparation.XiSenderScenarioManagementService;
import com.garravan.irt.util.ProMessagesRetrievingWayResolver;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import org.apache.camel.ExchangePattern;
import org.apache.camel.ProducerTemplate;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import static com.garravan.commons.Utils.buildIdToObjectMap;
import static com.garravan.commons.Utils.buildMapFromList;
import static com.garravan.commons.Utils.buildMultiValueMapFromList;
import static com.garravan.commons.Utils.getValuesList;
import static com.garravan.irt.util.ProcessingTypeValidator.checkIfUndefined;
import static org.apache.commons.collections4.CollectionUtils.isEmpty;
import static org.apache.commons.collections4.CollectionUtils.isNotEmpty;
import static org.apache.commons.lang3.StringUtils.isNotEmpty;
import static org.apache.commons.lang3.exception.ExceptionUtils.getMessage;

@Service
public class TestCaseService extends AbstractTestCaseService implements TestCaseServiceFacade {

    private static final Logger log = LoggerFactory.getLogger(TestCaseService.class);

    private final AgentMapper batchAgentMapper;
    private final IntegrationObjectMapper batchIntegrationObjectMapper;
    private final ExternalConfigurationStoreEntryDao externalConfigurationStoreEntryDao;
    private final TestCaseDao testCaseDao;
    private final String httpToDirectChannelName;
    private final IntegrationObjectService integrationObjectService;
    private final XiSenderScenarioManagementService xiSenderScenarioManagementService;
    private final BeScenarioManagementService beScenarioManagementService;
    private final UserService userService;
    private final CpiTestScenarioManagementService cpiTestScenarioManagementService;
    private final ComparisonSettingsService comparisonSettingsService;
    private final RequestContextCreationService requestContextCreationService;
    private final CpiIntegrationFlowClient cpiIntegrationFlowClient;

    private final long delayAfterUpdatingSpecialTestingScenarios;

    private final ProducerTemplate producerTemplate;
    private final HazelcastInstance hazelcastInstance;

    public TestCaseRunningPreparationResult prepareTestCasesForRunning(Map<String, List<String>> testingTemplateIdToTestCaseIds,
                                                                       boolean activateChangeList,
                                                                       boolean updateChannelsWithPassword,
                                                                       List<String> integrationObjectIdsWithPassword,
                                                                       boolean doNotThrowExceptions, String organizationId,
                                                                       TestCaseType testRunType,
                                                                       Map<PairOfStrings, MappingConfiguration> testingTemplateIdAndTestCaseIdToMappingConfigurationMap) {
        log.debug("#prepareTestCasesForRunning(Map<String, List<String>> testingTemplateIdToTestCaseIds, " +
                "boolean activateChangeList, boolean updateChannelsWithPassword, " +
                "List<String> integrationObjectIdsWithPassword, boolean doNotThrowExceptions, " +
                "String organizationId, TestCaseType testRunType, Map<PairOfStrings, TestingTemplate.MappingConfiguration> testingTemplateIdAndTestCaseIdToMappingConfigurationMap): {}, {}, {}, {}, {}, {}, {}, {}",
            testingTemplateIdToTestCaseIds, activateChangeList, updateChannelsWithPassword, integrationObjectIdsWithPassword,
            doNotThrowExceptions, organizationId, testRunType, testingTemplateIdAndTestCaseIdToMappingConfigurationMap);

        boolean batchMode = true;

        TestCaseRunningPreparationResult result = new TestCaseRunningPreparationResult();
        result.setActivateChangeList(activateChangeList);
        result.setIntegrationObjectIdsWithPassword(integrationObjectIdsWithPassword);
        result.setOrganizationId(organizationId);
        result.setTestRunType(testRunType);

        //init map of all found test cases
        TestCaseSearchCriteria testCaseSearchCriteria = new TestCaseSearchCriteria(organizationId);
        List<String> allTestCaseIds = new ArrayList<>();
        for (List<String> testCaseIds : testingTemplateIdToTestCaseIds.values()) {
            allTestCaseIds.addAll(testCaseIds);
        }
        // remove duplicates
        allTestCaseIds = new ArrayList<>(new HashSet<>(allTestCaseIds));
        testCaseSearchCriteria.setTestCaseIds(allTestCaseIds);
        List<TestCase> testCases = testCaseDao.searchByCriteria(testCaseSearchCriteria, batchMode);
        Map<String, TestCase> idToTestCaseMap = Utils.buildMapFromList(testCases, AbstractEntity::getId, TestCase::getSelf);

        // Validation runs before the empty check, so it also sees an empty list when nothing was
        // found.
        validateTestCaseRunning(organizationId, batchMode, testCases);

        // Finding no test case at all is fatal. With doNotThrowExceptions the partial result is
        // returned; otherwise the call throws.
        if (testCases.isEmpty()) {
            String errorMsg = String.format("Test Cases with ids %s were not found!", StringUtils.join(allTestCaseIds, ", "));
            result.getErrorMessages().add(errorMsg);
            result.setFatalErrorExists(true);
            log.error(errorMsg);
            if (doNotThrowExceptions) {
                return result;
            } else {
                throw new ApplicationException(StringUtils.join(result.getErrorMessages(), ",\n"));
            }
        }

        List<String> foundTestCaseIds = getValuesList(testCases, AbstractEntity::getId);
        log.debug("{} test cases were found.", foundTestCaseIds.size());
        // Missing ids are reported only as a non-fatal message when at least one test case was
        // found.
        List<String> notFoundTestCaseIds = ListUtils.subtract(allTestCaseIds, foundTestCaseIds);

        if (isNotEmpty(notFoundTestCaseIds)) {
            String errorMsg = String.format("Test Cases with ids %s were not found.", StringUtils.join(notFoundTestCaseIds, ", "));
            result.getErrorMessages().add(errorMsg);
            log.warn(errorMsg);
        }

        //determine the links between test cases and test objects considering mapping configuration if any
        Set<TestObjectToTestCaseLink> testObjectToTestCaseLinks = new HashSet<>();

        //collect test case without configured ticket mapping configurations
        Map<String, List<String>> testingTemplateIdToTestCaseIdsWithoutMappingConfiguration = new HashMap<>();

        Map<String, Map<String, List<String>>> testingTemplateIdToTestCaseIdToTestObjectIdsMap = new HashMap<>();

        for (Map.Entry<String, List<String>> testingTemplateIdToTestCaseIdsEntry : testingTemplateIdToTestCaseIds.entrySet()) {
            String testingTemplateId = testingTemplateIdToTestCaseIdsEntry.getKey();
            Map<String, List<String>> testCaseIdToTestObjectIdsMap = new HashMap<>();
            testingTemplateIdToTestCaseIdToTestObjectIdsMap.put(testingTemplateId, testCaseIdToTestObjectIdsMap);
            List<String> testCaseIds = testingTemplateIdToTestCaseIdsEntry.getValue();
            for (String testCaseId : testCaseIds) {
                TestCase testCase = idToTestCaseMap.get(testCaseId);

                if (testCase == null) {
                    continue;
                }

                List<String> testObjectIdsList = new ArrayList<>();
                testCaseIdToTestObjectIdsMap.put(testCaseId, testObjectIdsList);
                MappingConfiguration mappingConfiguration = null;
                if (testingTemplateIdAndTestCaseIdToMappingConfigurationMap != null) {
                    mappingConfiguration = testingTemplateIdAndTestCaseIdToMappingConfigurationMap.get(new PairOfStrings(testingTemplateId, testCase.getId()));
                }

                // A mapping configuration without agent objects is treated the same as no
                // configuration, and the links are read from the database instead.
                if (mappingConfiguration == null || isEmpty(mappingConfiguration.getAgentIntegrationObjects())) {
                    //linked test integration objects of test cases without mapping configuration are determined later,
                    //for all these test cases at once
                    if (!testingTemplateIdToTestCaseIdsWithoutMappingConfiguration.containsKey(testingTemplateId)) {
                        testingTemplateIdToTestCaseIdsWithoutMappingConfiguration.put(testingTemplateId, new ArrayList<>());
                    }
                    testingTemplateIdToTestCaseIdsWithoutMappingConfiguration.get(testingTemplateId).add(testCase.getId());
                    //linked test integration objects will be assigned to these test cases later
                    continue;
                }

                Map<String, MappingConfiguration.IntegrationObjectShortInfo> idToAgentIntegrationObjectShortInfoMap = buildIdToObjectMap(mappingConfiguration.getAgentIntegrationObjects(), MappingConfiguration.IntegrationObjectShortInfo::getId);
                MappingConfiguration.IntegrationObjectShortInfo agentIntegrationObjectShortInfo = idToAgentIntegrationObjectShortInfoMap.get(testCase.getAgentObjectId());
                // The configuration must list the test case's agent object together with at least
                // one test object. Otherwise the test case gets an empty object list and is
                // skipped.
                if (agentIntegrationObjectShortInfo == null
                    || isEmpty(agentIntegrationObjectShortInfo.getTestIntegrationObjects())) {
                    log.warn("Test Case with id {} cannot be processed because there is no a valid ticket mapping configuration for it", testCase.getId());
                    continue;
                }
                for (MappingConfiguration.IntegrationObjectShortInfo testIntegrationObjectShortInfo : agentIntegrationObjectShortInfo.getTestIntegrationObjects()) {
                    TestObjectToTestCaseLink testObjectToTestCaseLink = new TestObjectToTestCaseLink();
                    testObjectToTestCaseLink.setTestCaseId(testCase.getId());
                    testObjectToTestCaseLink.setTestIntegrationObjectId(testIntegrationObjectShortInfo.getId());
                    testObjectToTestCaseLinks.add(testObjectToTestCaseLink);
                    testObjectIdsList.add(testIntegrationObjectShortInfo.getId());
                }

            }
        }


        //determine linked test objects for test cases which do not have ticket mapping configurations
        Set<String> testCaseIdsWithoutMappingConfiguration = new HashSet<>();
        for (List<String> testCaseIdsWithoutMappingConfigurationForTestingTemplate : testingTemplateIdToTestCaseIdsWithoutMappingConfiguration.values()) {
            testCaseIdsWithoutMappingConfiguration.addAll(testCaseIdsWithoutMappingConfigurationForTestingTemplate);
        }
        List<TestObjectToTestCaseLink> testObjectToTestCaseLinksWithoutMappingConfiguration = testCaseDao.selectTestObjectIdToTestCaseIdLinksByTestCaseIdsAndOrganizationId(
            new ArrayList<>(testCaseIdsWithoutMappingConfiguration),
            organizationId,
            batchMode
        );

        testObjectToTestCaseLinks.addAll(testObjectToTestCaseLinksWithoutMappingConfiguration);

        //assign test objects to test cases which do not have ticket mapping configurations
        Map<String, List<String>> testCaseIdToTestObjectIdsWithoutMappingConfiguration = buildMultiValueMapFromList(
            testObjectToTestCaseLinksWithoutMappingConfiguration,
            TestObjectToTestCaseLink::getTestCaseId,
            TestObjectToTestCaseLink::getTestIntegrationObjectId
        );
        for (Map.Entry<String, List<String>> withoutMappingConfigurationEntry : testingTemplateIdToTestCaseIdsWithoutMappingConfiguration.entrySet()) {
            Map<String, List<String>> testCaseIdToTestObjectIdsMap = testingTemplateIdToTestCaseIdToTestObjectIdsMap.get(withoutMappingConfigurationEntry.getKey());
            for (String testCaseIdWithoutMappingConfiguration : withoutMappingConfigurationEntry.getValue()) {
                if (testCaseIdToTestObjectIdsWithoutMappingConfiguration.containsKey(testCaseIdWithoutMappingConfiguration)) {
                    // Test cases without stored links keep no entry at all here, unlike the empty
                    // list given to configured test cases that fail validation.
                    testCaseIdToTestObjectIdsMap.put(testCaseIdWithoutMappingConfiguration,  testCaseIdToTestObjectIdsWithoutMappingConfiguration.get(testCaseIdWithoutMappingConfiguration));
                }
            }
        }

        result.setTestingTemplateIdToTestCaseIdToTestObjectIdsMap(testingTemplateIdToTestCaseIdToTestObjectIdsMap);

        result.getErrorMessages().addAll(
            checkTestCasesHavingConfidentialData(organizationId, idToTestCaseMap, testObjectToTestCaseLinks, batchMode)
        );

        // With no links left, the preparation is fatal in the same way as when no test case was
        // found, though the messages are joined with ";\n".
        if (CollectionUtils.isEmpty(testObjectToTestCaseLinks)) {
            String errorMsg = String.format("Test Cases with ids %s were found, but they can't be run " +
                "because they are not linked with test objects or " +
                "that link can't be resolved in runtime or links are skipped during previous validations", StringUtils.join(foundTestCaseIds, ", "));
            result.getErrorMessages().add(errorMsg);
            result.setFatalErrorExists(true);
            log.error(errorMsg);
            if (doNotThrowExceptions) {
                return result;
            } else {
                throw new ApplicationException(StringUtils.join(result.getErrorMessages(), ";\n"));
            }
        }

        //init map of test integration object ids linked with test cases
        Map<String, List<String>> testCaseIdToTestObjectIdsMap = buildMultiValueMapFromList(
            new ArrayList<>(testObjectToTestCaseLinks),
            TestObjectToTestCaseLink::getTestCaseId,
            TestObjectToTestCaseLink::getTestIntegrationObjectId
        );

        for (String testCaseId : foundTestCaseIds) {
            if (!testCaseIdToTestObjectIdsMap.containsKey(testCaseId)) {
                // A found test case without any link is removed from the candidate set and
                // reported as non-fatal.
                idToTestCaseMap.remove(testCaseId);
                String errorMsg = String.format("Test Case with id %s is not linked with any Test Integration Object.", testCaseId);
                result.getErrorMessages().add(errorMsg);
                log.warn(errorMsg);
            }
        }

        Map<String, List<String>> testObjectIdToTestCaseIdsMap = buildMultiValueMapFromList(
            new ArrayList<>(testObjectToTestCaseLinks),
            TestObjectToTestCaseLink::getTestIntegrationObjectId,
            TestObjectToTestCaseLink::getTestCaseId
        );

        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setIntegrationObjectIds(new ArrayList<>(testObjectIdToTestCaseIdsMap.keySet()));
        integrationObjectSearchCriteria.setInitObjectData(true);
        integrationObjectSearchCriteria.setInitRecordingConfiguration(true);
        integrationObjectSearchCriteria.setInitTestConfiguration(true);
        List<IntegrationObject> testIntegrationObjects = integrationObjectService.searchByCriteria(integrationObjectSearchCriteria, batchMode);

        //load the test system agents of the found test integration objects
        List<String> agentIds = getValuesList(testIntegrationObjects, IntegrationObject::getAgentId);
        AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
        agentSearchCriteria.setAgentIds(agentIds);
        agentSearchCriteria.setPlatforms(Platform.getAvailablePlatformsForCreatingAndTestingIntegrationObjects());

        List<Agent> testSystemAgents = batchAgentMapper.searchByCriteria(agentSearchCriteria);
        Map<String, Agent> testSystemAgentsMap = buildIdToObjectMap(testSystemAgents, AbstractEntity::getId);

        // PRO test objects whose processing type cannot be resolved, or whose default adapter
        // module validation failed, are reported. In lenient mode they are dropped from further
        // processing; otherwise the whole preparation fails.
        List<IntegrationObject> proTestObjectsWithUndefinedParameters = testIntegrationObjects
            .stream()
            .filter(
                testIntegrationObject -> testIntegrationObject.getProObjectDataId() != null
                    && (
                    checkIfUndefined(
                        testIntegrationObject.getProIntegrationObjectData().getDeserializedAdditionalData().getScenarioProcessingType(),
                        testIntegrationObject.getObjectType(),
                        ProMessagesRetrievingWayResolver.resolve(testSystemAgentsMap.get(testIntegrationObject.getAgentId()), testIntegrationObject)
                    ) || testIntegrationObject.getProIntegrationObjectData().isDefaultAdapterModulesValidationFailed()
                )
            )
            .collect(Collectors.toList());

        if (!proTestObjectsWithUndefinedParameters.isEmpty()) {
            String errorMsg = String.format("The following objects have undefined processing type or default adapter modules: %s", StringUtils.join(getValuesList(proTestObjectsWithUndefinedParameters, IntegrationObject::getTitle), ", "));
            result.getErrorMessages().add(errorMsg);
            log.warn(errorMsg);
            if (!doNotThrowExceptions) {
                throw new ApplicationException(StringUtils.join(result.getErrorMessages(), ",\n"));
            }
            List<String> proTestObjectIdsWithUndefinedParameters = getValuesList(proTestObjectsWithUndefinedParameters, AbstractEntity::getId);
            testIntegrationObjects = testIntegrationObjects
                .stream()
                .filter(testIntegrationObject -> !proTestObjectIdsWithUndefinedParameters.contains(testIntegrationObject.getId()))
                .collect(Collectors.toList());
        }

        // An IFlow chain needs both a sender IFlow and at least one chained IFlow. Later steps
        // dereference getSenderIFlow() without a null check, so chains missing either one are
        // removed here.
        List<IntegrationObject> cpiIflowChainObjectsNotHavingSenderOrChainedIflows = testIntegrationObjects
            .stream()
            .filter(integrationObject -> integrationObject.getObjectType() == IntegrationObjectType.CHAIN)
            .filter(integrationObject ->
                integrationObject.getCpiIntegrationObjectData()
                    .getDeserializedAdditionalData()
                    .getSenderIFlow() == null
                    || CollectionUtils.isEmpty(integrationObject.getCpiIntegrationObjectData()
                    .getDeserializedAdditionalData()
                    .getChainedIFlows()))
            .collect(Collectors.toList());

        if (!cpiIflowChainObjectsNotHavingSenderOrChainedIflows.isEmpty()) {
            String errorMsg = String.format("The following IFlow Chains don't have mandatory " +
                    "Sender or Chained IFlows: %s",
                StringUtils.join(getValuesList(cpiIflowChainObjectsNotHavingSenderOrChainedIflows, IntegrationObject::getTitle), ", "));
            result.getErrorMessages().add(errorMsg);
            log.warn(errorMsg);
            if (!doNotThrowExceptions) {
                throw new ApplicationException(StringUtils.join(result.getErrorMessages(), ",\n"));
            }
            List<String> cpiIflowChainObjectIdsNotHavingSenderIflow = getValuesList(cpiIflowChainObjectsNotHavingSenderOrChainedIflows, AbstractEntity::getId);
            testIntegrationObjects = testIntegrationObjects
                .stream()
                .filter(testIntegrationObject -> !cpiIflowChainObjectIdsNotHavingSenderIflow.contains(testIntegrationObject.getId()))
                .collect(Collectors.toList());
        }

        Map<String, IntegrationObject> testIntegrationObjectMap = buildIdToObjectMap(testIntegrationObjects, AbstractEntity::getId);

        Map<String, Set<SourceOfDataForTestCaseRunning>> testIntegrationObjectIdToSourceOfData = new HashMap<>();
        Map<String, Set<String>> agentIdToIFlowTechnicalNamesMap = new HashMap<>();

        for (Map.Entry<String, List<String>> testObjectIdToTestCaseIdsMapEntry : testObjectIdToTestCaseIdsMap.entrySet()) {
            String testObjectId = testObjectIdToTestCaseIdsMapEntry.getKey();
            // Source of data entries are collected per test object across all of its test cases,
            // so a CPI object may get several test IFlows later on.
            Set<SourceOfDataForTestCaseRunning> sourceOfDataForTestCaseRunnings = testIntegrationObjectIdToSourceOfData.computeIfAbsent(testObjectId, k -> new HashSet<>());

            // This can be null when the object was filtered out above, or when the search did not
            // return it. The dereference below assumes that this cannot happen.
            IntegrationObject testIntegrationObject = testIntegrationObjectMap.get(testObjectId);
            for (String testCaseId : testObjectIdToTestCaseIdsMapEntry.getValue()) {
                TestCase testCase = idToTestCaseMap.get(testCaseId);
                ComparisonSettings comparisonSettings = comparisonSettingsService.getMostSuitableComparisonSettings(
                    testCase.getMessage(),
                    testCase.getPartner(),
                    testCase.getId(),
                    testObjectId,
                    batchMode
                );
                SourceOfDataForTestCaseRunning sourceOfDataForTestCaseRunning = SourceOfDataForTestCaseRunning
                    .defineSourceOfDataForTestCaseRunning(comparisonSettings, testIntegrationObject.getTestConfiguration());
                sourceOfDataForTestCaseRunnings.add(sourceOfDataForTestCaseRunning);

                // Technical names of chained IFlows are gathered per agent so that trace logging
                // can be enabled for them together with the chain itself.
                if (testIntegrationObject.getObjectType() == IntegrationObjectType.CHAIN) {
                    Set<String> subsequentIFlowNames = agentIdToIFlowTechnicalNamesMap.computeIfAbsent(
                        testIntegrationObject.getAgentId(),
                        k -> new HashSet<>()
                    );
                    subsequentIFlowNames.addAll(getValuesList(
                        testIntegrationObject.getCpiIntegrationObjectData()
                            .getDeserializedAdditionalData()
                            .getChainedIFlows(),
                        CpiObjectShortInfo::getTechnicalName
                    ));
                }
            }
        }

        Set<String> intObjectIdsWhichFailedDuringScenariosUpdate = new HashSet<>();
        List<Agent> filteredTestSystemAgents = new ArrayList<>();
        Map<String, List<IntegrationObject>> testSystemAgentIdToTestIntegrationObjectsMap = buildMultiValueMapFromList(
            testIntegrationObjects,
            IntegrationObject::getAgentId,
            IntegrationObject::getSelf
        );
        for (Agent testSystemAgent : testSystemAgents) {
            Set<ProMessagesRetrievingWay> proMessagesRetrievingWays = ProMessagesRetrievingWayResolver.resolveList(
                testSystemAgent,
                testSystemAgentIdToTestIntegrationObjectsMap.get(testSystemAgent.getId())
            );
            // Production and virtual agents only produce a warning and are skipped. Their objects
            // drop out of the result because of the filtered agent list.
            if (testSystemAgent.getDeserializedAdditionalData().isProductionSystem()) {
                log.warn("The agent {} is production system.", testSystemAgent.getSystemId());
                result.getWarningMessages().add(String.format("Couldn't run test case on the agent %s, because it's production system", testSystemAgent.getSystemId()));
                continue;
            }
            if (testSystemAgent.isVirtual()) {
                log.warn("The agent {} is virtual system.", testSystemAgent.getSystemId());
                result.getWarningMessages().add(String.format("Couldn't run test case on the agent %s, because it's virtual system", testSystemAgent.getSystemId()));
                continue;
            }
            if (Platform.PRO.equals(testSystemAgent.getPlatform())) {
                try {
                    xiSenderScenarioManagementService.checkAndUpdateIfNeedsCommonMigrationHelperScenarios(
                        testSystemAgent,
                        proMessagesRetrievingWays
                    );
                } catch (Exception ex) {
                        String errorMsg = String.format("Error occurred while updating common migration helper scenario on %s:\n" + "%s",
                            testSystemAgent.getSystemId(),
                            getMessage(ex)
                        );
                    result.getErrorMessages().add(errorMsg);
                    log.warn(errorMsg, ex);
                    if (doNotThrowExceptions) {
                        continue;
                    }
                    throw new ApplicationException(StringUtils.join(result.getErrorMessages(), ",\n"));
                }
            }
           // Automatic scenario preparation is skipped for PRO agents that are limited to manual
           // module and logging configuration updates.
           if (Platform.PRO.equals(testSystemAgent.getPlatform())
                && !testSystemAgent.getDeserializedAdditionalData().isOnlyManualModulesAndLoggingConfigurationUpdate()
            ) {
                try {
                    Set<String> testIntegrationObjectIdsForWhichScenarioUpdateRequestsWereCreated = new HashSet<>();
                    ScenarioPreparationRequest scenarioPreparationRequest = new ScenarioPreparationRequest();

                    List<IntegrationObject> integrationObjectsForWhichGarravanIrtBeChannelsShouldBeCreated = new ArrayList<>();
                    List<IntegrationObject> integrationObjects = testSystemAgentIdToTestIntegrationObjectsMap.get(testSystemAgent.getId());

                    integrationObjects.forEach(
                        integrationObject -> {
                            ProIntegrationObjectData proIntegrationObjectData = integrationObject.getConcreteObjectData(ProIntegrationObjectData.class);
                            ProMessagesRetrievingWay proMessagesRetrievingWay = ProMessagesRetrievingWayResolver.resolve(testSystemAgent, integrationObject);
                            boolean receiverChannelsWillBeSubstituted = false;
                            // Only ICO objects with best effort processing can have their receiver
                            // channels substituted. Mock data always triggers substitution; real
                            // data triggers it only when a linked test case holds confidential
                            // data.
                            if (IntegrationObjectType.ICO.equals(integrationObject.getObjectType())
                                && ProcessingType.BEST_EFFORT.equals(proIntegrationObjectData.getDeserializedAdditionalData().getScenarioProcessingType())) {

                                if (integrationObject.getTestConfiguration() != null
                                    && integrationObject.getTestConfiguration().isTestWithMockData()) {
                                    //with mock data the receiver channels are always substituted
                                    receiverChannelsWillBeSubstituted = true;
                                    scenarioPreparationRequest.getAgentIdsToSynchronize().add(testSystemAgent.getId());
                                } else {

                                    //real data is used here, so receiver channels are substituted with Garravan IRT BE channels if any linked test case contains confidential data
                                    List<String> testCaseIds = testObjectIdToTestCaseIdsMap.get(integrationObject.getId());
                                    for (String testCaseId : testCaseIds) {
                                        TestCase testCase = idToTestCaseMap.get(testCaseId);
                                        if (testCase.isHasConfidentialData()) {
                                            //at least one from test cases using this test integration object contains confidential data, so receiver channels should be substituted
                                            receiverChannelsWillBeSubstituted = true;
                                            scenarioPreparationRequest.getAgentIdsToSynchronize().add(testSystemAgent.getId());
                                            break;
                                        }
                                    }
                                }
                            }
                            if (receiverChannelsWillBeSubstituted) {
                                integrationObjectsForWhichGarravanIrtBeChannelsShouldBeCreated.add(integrationObject);
                            } else {
                                testIntegrationObjectIdsForWhichScenarioUpdateRequestsWereCreated.add(integrationObject.getId());
                                // The PI message log way with a logging configuration, whether in
                                // the model or in a related wildcard sender ICO, gets a logging
                                // update. The SAP log module or agent component way gets a module
                                // update instead. Any other case sends no request.
                                if ( proMessagesRetrievingWay.isPiMessageLog()
                                    && (
                                    proIntegrationObjectData.isLoggingConfigurationPresentedInModel()
                                        || integrationObjectService.isLoggingConfigurationPresentedInRelatedWildcardSenderIco(integrationObject, organizationId, true)
                                )
                                ) {
                                    UpdateLoggingConfigurationRequest updateLoggingConfigurationRequest = new UpdateLoggingConfigurationRequest();
                                    updateLoggingConfigurationRequest.setAgentId(testSystemAgent.getId());
                                    updateLoggingConfigurationRequest.setIntegrationObjectId(integrationObject.getId());
                                    updateLoggingConfigurationRequest.setActivateChangeList(activateChangeList);
                                    scenarioPreparationRequest.getRequests().add(updateLoggingConfigurationRequest);
                                    scenarioPreparationRequest.getAgentIdsToSynchronize().add(testSystemAgent.getId());
                                } else if (proMessagesRetrievingWay.isSapLogModuleOrAgentComponent()) {
                                    AddProModuleRequest addProModuleRequest = new AddProModuleRequest();
                                    addProModuleRequest.setAgentId(testSystemAgent.getId());
                                    addProModuleRequest.setIntegrationObjectId(integrationObject.getId());
                                    if (integrationObject.getTestConfiguration() != null
                                        && integrationObject.getTestConfiguration().isTestWithMockData()) {
                                        addProModuleRequest.setAdd3rdStageModule(true);
                                    }
                                    addProModuleRequest.setUpdateReceiverSideOnly(true);
                                    addProModuleRequest.setUpdateChannelsWithPassword(proIntegrationObjectData.getDeserializedAdditionalData().getUpdateChannelsWithPassword());
                                    addProModuleRequest.setActivateChangeList(activateChangeList);
                                    scenarioPreparationRequest.getRequests().add(addProModuleRequest);
                                    scenarioPreparationRequest.getAgentIdsToSynchronize().add(testSystemAgent.getId());
                                }
                            }
                        }
                    );

                    if (isNotEmpty(integrationObjectsForWhichGarravanIrtBeChannelsShouldBeCreated)) {
                        try {
                            beScenarioManagementService.createGarravanIrtBeChannels(integrationObjectsForWhichGarravanIrtBeChannelsShouldBeCreated, testSystemAgent, batchMode);
                        } catch (Exception ex) {
                                String errorMsg = String.format("Error occurred while creating/updating GarravanIRT BE channels on %s:\n" + "%s",
                                    testSystemAgent.getSystemId(),
                                    getMessage(ex)
                                );
                            result.getErrorMessages().add(errorMsg);
                            log.warn(errorMsg, ex);
                            if (doNotThrowExceptions) {
                                // Inside the catch, continue skips the rest of this agent, so the
                                // agent is not added to filteredTestSystemAgents.
                                continue;
                            }
                            throw new ApplicationException(StringUtils.join(result.getErrorMessages(), ",\n"));
                        }
                    }

                    // When no requests were built, nothing is sent and no wait happens. Objects
                    // routed to BE channels are also never counted as failed.
                    if (!scenarioPreparationRequest.getRequests().isEmpty()) {
                        String requestId = UUID.randomUUID().toString();
                        Map<String, Object> headers = new HashMap<>();
                        headers.put("requestId", requestId);
                        headers.put("organizationId", organizationId);
                        headers.put("executedBy", userService.retrieveCurrentUserTechnicalId(true));
                        headers.put("manualRequest", false);
                        headers.put("batchMode", batchMode);
                        // The request is sent InOut with a fresh requestId, and the outcome is
                        // read back through the "scenarioPreparationResultMap" entry stored under
                        // that id. The id must stay unique for each call so that concurrent
                        // preparations cannot read each other's results.
                        producerTemplate.sendBodyAndHeaders("direct:piScenarioPreparationRoute", ExchangePattern.InOut, scenarioPreparationRequest, headers);

                        long startTime = System.currentTimeMillis();
                        long timeout = 600000L;
                        boolean scenariosUpdateIsFinished = false;

                        ScenarioPreparationResult scenarioPreparationResult = null;
                        // Polls the shared Hazelcast map every 5 seconds for at most 600000 ms (10
                        // minutes). An interrupt is logged and the loop keeps going, so the sleep
                        // after it returns at once and polling is bounded only by the timeout.
                        while (!scenariosUpdateIsFinished && System.currentTimeMillis() - startTime < timeout) {
                            try {
                                Thread.sleep(5000L);
                            } catch (InterruptedException ex) {
                                Thread.currentThread().interrupt();
                                log.warn("Interrupted exception occurred while waiting for scenarios update result: " + ex.getMessage(), ex);
                            }

                            IMap<String, ScenarioPreparationResult> scenarioPreparationResultMap = hazelcastInstance.getMap("scenarioPreparationResultMap");
                            scenarioPreparationResult = scenarioPreparationResultMap.get(requestId);
                            // get() returns null until the route has stored a result under this
                            // requestId, and nothing checks for that here. If the entry is
                            // missing, this line throws, and the outer catch turns it into a
                            // scenario update error for this agent.
                            if (scenarioPreparationResult.isFinished()) {
                                scenariosUpdateIsFinished = true;

                                Set<String> successfullyUpdatedIntObjectIds = scenarioPreparationResult.getSuccessfullyUpdatedIntegrationObjectIds();

                                // Only objects of this agent are reloaded, even if the result
                                // reports success for ids of other agents.
                                List<String> integrationObjectIdsForSearch = ListUtils.intersection(
                                    new ArrayList<>(successfullyUpdatedIntObjectIds),
                                    getValuesList(integrationObjects, AbstractEntity::getId)
                                );

                                if (isNotEmpty(integrationObjectIdsForSearch)) {
                                    IntegrationObjectSearchCriteria integrationObjectSearchCriteriaForSuccessfullyUpdatedObjects = new IntegrationObjectSearchCriteria(organizationId);
                                    integrationObjectSearchCriteriaForSuccessfullyUpdatedObjects.setIntegrationObjectIds(integrationObjectIdsForSearch);
                                    integrationObjectSearchCriteriaForSuccessfullyUpdatedObjects.setInitObjectData(true);
                                    integrationObjectSearchCriteriaForSuccessfullyUpdatedObjects.setInitTestConfiguration(true);

                                    List<IntegrationObject> foundSuccessfullyUpdatedIntObjects = integrationObjectService.searchByCriteria(
                                        integrationObjectSearchCriteriaForSuccessfullyUpdatedObjects, batchMode
                                    );

                                    List<String> foundSuccessfullyUpdatedIntObjectsIds = getValuesList(foundSuccessfullyUpdatedIntObjects, AbstractEntity::getId);

                                    //update information about the objects in which scenarios were successfully updated
                                    integrationObjects.removeIf(integrationObject -> foundSuccessfullyUpdatedIntObjectsIds.contains(integrationObject.getId()));
                                    integrationObjects.addAll(foundSuccessfullyUpdatedIntObjects);
                                }

                                // Objects that were sent a logging or module update request but
                                // are not in the successful set are counted as failed. Objects
                                // that were routed to BE channel creation were never added to the
                                // request set, so they are never counted here.
                                intObjectIdsWhichFailedDuringScenariosUpdate.addAll(
                                    CollectionUtils.subtract(
                                        testIntegrationObjectIdsForWhichScenarioUpdateRequestsWereCreated, successfullyUpdatedIntObjectIds
                                    )
                                );
                            }
                        }

                        if (!scenariosUpdateIsFinished) {
                            throw new ApplicationException(String.format(
                                "Test running failed on %s due to scenarios update timeout (scenarios update request id %s)",
                                testSystemAgent.getSystemId(),
                                requestId
                            ));
                        }

                        if (isNotEmpty(scenarioPreparationResult.getErrorMessage())) {
                            throw new ApplicationException(String.format(
                                "Test running failed on %s due to scenarios update failure (scenarios update request id %s): %s",
                                testSystemAgent.getSystemId(),
                                requestId,
                                scenarioPreparationResult.getErrorMessage()
                            ));
                        }
                    }
                } catch (Exception ex) {
                        String errorMsg = String.format("Error occurred while updating scenarios on %s:\n%s", testSystemAgent.getSystemId(), getMessage(ex));
                    result.getErrorMessages().add(errorMsg);
                    log.warn(String.format("Error occurred while updating scenarios on %s", testSystemAgent.getSystemId()), ex);
                    if (doNotThrowExceptions) {
                        continue;
                    }
                    // ModuleWithPwdChangeException and LicenseException are rethrown with their
                    // own type so callers can react to them specifically. Any other exception is
                    // wrapped together with all collected messages.
                    if (!(ex instanceof ModuleWithPwdChangeException) && !(ex instanceof LicenseException)) {
                        throw new ApplicationException(StringUtils.join(result.getErrorMessages(), ",\n"));
                    }
                    // The exception is rethrown unchanged here because of the type check above;
                    // the wrapped case has already thrown.
                    throw ex;
                }
            }

            //at this step CPI objects should activate detailed logs, determine it
            if (Platform.CPI.equals(testSystemAgent.getPlatform())) {

                List<IntegrationObject> iFlows = testSystemAgentIdToTestIntegrationObjectsMap.get(testSystemAgent.getId());
                if (isNotEmpty(iFlows)) {
                    // Trace logging covers the test IFlows, any chained IFlows recorded for this
                    // agent, and the object named by httpToDirectChannelName when it exists on the
                    // agent.
                    Set<String> technicalNames = new HashSet<>(getValuesList(iFlows, iFlow -> iFlow.getCpiIntegrationObjectData().getTechnicalName()));
                    technicalNames.addAll(agentIdToIFlowTechnicalNamesMap.getOrDefault(testSystemAgent.getId(), Collections.emptySet()));

                    IntegrationObjectSearchCriteria httpToDirectChannelNameSearchCriteria = new IntegrationObjectSearchCriteria(testSystemAgent.getOrganizationId());
                    httpToDirectChannelNameSearchCriteria.setAgentId(testSystemAgent.getId());
                    httpToDirectChannelNameSearchCriteria.setTechnicalName(httpToDirectChannelName);
                    List<IntegrationObject> integrationObjects = batchIntegrationObjectMapper.selectHcpObjectsByCriteria(httpToDirectChannelNameSearchCriteria);
                    if (isNotEmpty(integrationObjects)) {
                        integrationObjects.forEach(integrationObject -> technicalNames.add(integrationObject.getCpiIntegrationObjectData().getTechnicalName()));
                    }

                    cpiIntegrationFlowClient.setTraceLogLevelForIFlows(
                        requestContextCreationService.createRequestContext(testSystemAgent),
                        technicalNames);
                }
            }

            filteredTestSystemAgents.add(testSystemAgent);
        }

        // This always throws, even in lenient mode, because no agent is left to run on. The thrown
        // message carries all collected errors and warnings.
        if (filteredTestSystemAgents.isEmpty()) {
            String message = "No agents passed test systems validation. Check that your " +
                "filter contains correct system ids and (or) your test system agents are licensed.";

            if (isNotEmpty(result.getErrorMessages())) {
                message += "\n" + StringUtils.join(result.getErrorMessages(), "\n");
            }

            if (isNotEmpty(result.getWarningMessages())) {
                message += "\n" + StringUtils.join(result.getWarningMessages(), "\n");
            }

            throw new ApplicationException(message);
        }

        if (isNotEmpty(intObjectIdsWhichFailedDuringScenariosUpdate)) {
            log.warn("Scenarios update failed for these integration objects: {}.", intObjectIdsWhichFailedDuringScenariosUpdate);
        }

        result.setIdToAgentMap(buildMapFromList(filteredTestSystemAgents, AbstractEntity::getId, Agent::getSelf));

        List<IntegrationObject> filteredTestSystemObjects = new ArrayList<>();
        for (Agent agent : filteredTestSystemAgents) {
            filteredTestSystemObjects.addAll(testSystemAgentIdToTestIntegrationObjectsMap.getOrDefault(agent.getId(), Collections.emptyList()));
        }

        result.setIdToIntegrationObjectMap(buildMapFromList(filteredTestSystemObjects, AbstractEntity::getId, IntegrationObject::getSelf));

        for (Map.Entry<String, List<String>> testCaseIdToTestObjectIdsMapEntry : testCaseIdToTestObjectIdsMap.entrySet()) {

            List<String> filteredObjectIdsLinkedWithCurrentTestCase = ListUtils.intersection(
                new ArrayList<>(result.getIdToIntegrationObjectMap().keySet()),
                testCaseIdToTestObjectIdsMapEntry.getValue()
            );

            // A test case is kept only when it has at least one remaining object and none of its
            // objects failed the scenario update. A single failed object therefore drops the whole
            // test case.
            if (isNotEmpty(filteredObjectIdsLinkedWithCurrentTestCase)
                && ListUtils.intersection(new ArrayList<>(intObjectIdsWhichFailedDuringScenariosUpdate), filteredObjectIdsLinkedWithCurrentTestCase).isEmpty()) {
                //test case should be included in prepared map only if there is at least one filtered integration object & scenario update doesn't fail for this integration object
                result.getTestCaseIdToTestIntegrationObjectIdsMap().put(testCaseIdToTestObjectIdsMapEntry.getKey(), filteredObjectIdsLinkedWithCurrentTestCase);
            }
        }

        for (Map.Entry<String, TestCase> idToTestCaseMapEntry : idToTestCaseMap.entrySet()) {
            if (result.getTestCaseIdToTestIntegrationObjectIdsMap().containsKey(idToTestCaseMapEntry.getKey())) {
                result.getIdToTestCaseMap().put(idToTestCaseMapEntry.getKey(), idToTestCaseMapEntry.getValue());
            }
        }

        // Sender scenarios (the chain sender IFlow, the configured sender scenario or the agent's
        // default splitter scenario) are loaded so that the special scenario step can look them
        // up.
        Set<String> senderScenarioIds = new HashSet<>();
        // adding sender iFlow of IFlow Chains and splitter scenarios configurations
        result.getIdToIntegrationObjectMap().values().forEach(integrationObject -> {
            if (integrationObject.getObjectType() == IntegrationObjectType.CHAIN) {
                senderScenarioIds.add(integrationObject.getCpiIntegrationObjectData()
                    .getDeserializedAdditionalData()
                    .getSenderIFlow()
                    .getId()
                );
            }
            if (integrationObject.getTestConfiguration() == null
                || !integrationObject.getTestConfiguration().isRunOnSenderScenario()) {
                return;
            }
            if (integrationObject.getTestConfiguration() != null
                && integrationObject.getTestConfiguration().getSenderScenarioId() != null) {
                senderScenarioIds.add(integrationObject.getTestConfiguration().getSenderScenarioId());
            } else if (result.getIdToAgentMap().get(integrationObject.getAgentId()).getDeserializedAdditionalData().getDefaultSplitterScenarioId() != null) {
                senderScenarioIds.add(result.getIdToAgentMap().get(integrationObject.getAgentId()).getDeserializedAdditionalData().getDefaultSplitterScenarioId());
            }
        });

        //search for agent integration objects and splitter scenarios, etc which are not loaded yet
        Set<String> agentObjectIdsAndSenderScenarioIds = new HashSet<>(senderScenarioIds);
        agentObjectIdsAndSenderScenarioIds.addAll(getValuesList(new ArrayList<>(idToTestCaseMap.values()), TestCase::getAgentObjectId));

        // Agent objects and sender scenarios that are still missing are loaded without the test or
        // recording configuration.
        List<String> agentIntegrationObjectsWhichAreNotLoadedYet = ListUtils.subtract(new ArrayList<>(agentObjectIdsAndSenderScenarioIds), new ArrayList<>(result.getIdToIntegrationObjectMap().keySet()));

        if (isNotEmpty(agentIntegrationObjectsWhichAreNotLoadedYet)) {
            integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
            integrationObjectSearchCriteria.setInitObjectData(true);
            integrationObjectSearchCriteria.setIntegrationObjectIds(agentIntegrationObjectsWhichAreNotLoadedYet);
            result.getIdToIntegrationObjectMap()
                .putAll(buildMapFromList(integrationObjectService.searchByCriteria(integrationObjectSearchCriteria, batchMode), AbstractEntity::getId, IntegrationObject::getSelf));
        }

        // Agents owning those newly loaded objects are added as well, again limited to the
        // platforms that are available for testing.
        List<String> agentSystemAgentsWhichAreNotLoadedYet = ListUtils.subtract(getValuesList(new ArrayList<>(result.getIdToIntegrationObjectMap().values()), IntegrationObject::getAgentId), new ArrayList<>(result.getIdToAgentMap().keySet()));

        if (isNotEmpty(agentSystemAgentsWhichAreNotLoadedYet)) {
            agentSearchCriteria = new AgentSearchCriteria(organizationId);
            agentSearchCriteria.setAgentIds(agentSystemAgentsWhichAreNotLoadedYet);
            agentSearchCriteria.setPlatforms(Platform.getAvailablePlatformsForCreatingAndTestingIntegrationObjects());

            result.getIdToAgentMap().putAll(buildMapFromList(batchAgentMapper.searchByCriteria(agentSearchCriteria), AbstractEntity::getId, Agent::getSelf));
        }

        List<IntegrationObject> chainTestIntegrationObjectsHavingDifferentListOfIFlowsInComparisonWithAgentObject = new ArrayList<>();

        // This iterates over all found test cases, including those dropped earlier. It assumes
        // that every agent object was loaded and that each test case has an entry in
        // testCaseIdToTestObjectIdsMap.
        for (TestCase testCase : testCases) {
            IntegrationObject agentIntegrationObject = result.getIdToIntegrationObjectMap().get(testCase.getAgentObjectId());
            if (agentIntegrationObject.getObjectType() != IntegrationObjectType.CHAIN) {
                //for other object types it doesn't make sense to check technical names
                continue;
            }

            //agent integration object is CPI
            List<String> agentIflowChainTechnicalNames = agentIntegrationObject.getCpiIntegrationObjectData().getIflowChainTechnicalNames();
            List<String> testIntegrationObjectIds = testCaseIdToTestObjectIdsMap.get(testCase.getId());
            for (String testIntegrationObjectId : testIntegrationObjectIds) {
                IntegrationObject testIntegrationObject = result.getIdToIntegrationObjectMap().get(testIntegrationObjectId);
                List<String> testIflowChainTechnicalNames = testIntegrationObject.getCpiIntegrationObjectData().getIflowChainTechnicalNames();

                // Chain names are compared as collections including cardinality, so order does not
                // matter but a duplicate name does.
                if (!CollectionUtils.isEqualCollection(agentIflowChainTechnicalNames, testIflowChainTechnicalNames)) {
                    chainTestIntegrationObjectsHavingDifferentListOfIFlowsInComparisonWithAgentObject.add(testIntegrationObject);
                }
            }
        }

        if (!chainTestIntegrationObjectsHavingDifferentListOfIFlowsInComparisonWithAgentObject.isEmpty()) {
            String errorMsg = String.format(
                "The following IFlow Chains used as test objects have different list of IFlows in comparison with the agent object: %s",
                StringUtils.join(getValuesList(chainTestIntegrationObjectsHavingDifferentListOfIFlowsInComparisonWithAgentObject, IntegrationObject::getTitle), ", ")
            );
            result.getErrorMessages().add(errorMsg);
            log.warn(errorMsg);
            if (!doNotThrowExceptions) {
                throw new ApplicationException(StringUtils.join(result.getErrorMessages(), ",\n"));
            }
        }

        //only agent sender module processes are loaded at this step
        Map<String, String> agentProIntegrationObjectIdToSenderModuleProcessIdMap = new HashMap<>();
        Map<String, IntegrationObject> senderModuleProcessIdToAgentProIntegrationObjectMap = new HashMap<>();

        for (TestCase testCase : result.getIdToTestCaseMap().values()) {
            IntegrationObject agentIntegrationObject = result.getIdToIntegrationObjectMap().get(testCase.getAgentObjectId());

            if (agentIntegrationObject.getProObjectDataId() != null) {

                //in case of testing, we should get sender module process id of agent integration object
                ProIntegrationObjectData proIntegrationObjectData = agentIntegrationObject.getConcreteObjectData(ProIntegrationObjectData.class);

                // Only sender module processes are loaded here, keyed both ways so that the loaded
                // store entries can be attached back to their agent objects.
                if (proIntegrationObjectData.getSerializedSenderModuleProcessId() != null) {
                    agentProIntegrationObjectIdToSenderModuleProcessIdMap.put(agentIntegrationObject.getId(), proIntegrationObjectData.getSerializedSenderModuleProcessId());
                    senderModuleProcessIdToAgentProIntegrationObjectMap.put(proIntegrationObjectData.getSerializedSenderModuleProcessId(), agentIntegrationObject);
                }
            }
        }

        if (isNotEmpty(agentProIntegrationObjectIdToSenderModuleProcessIdMap.values())) {
            ExternalConfigurationStoreEntrySearchCriteria moduleProcessEntrySearchCriteria = new ExternalConfigurationStoreEntrySearchCriteria(organizationId);
            moduleProcessEntrySearchCriteria.setExternalConfigurationStoreEntryIds(new ArrayList<>(agentProIntegrationObjectIdToSenderModuleProcessIdMap.values()));

            List<ExternalConfigurationStoreEntry> moduleProcessEntries = externalConfigurationStoreEntryDao.searchByCriteria(moduleProcessEntrySearchCriteria, batchMode);

            moduleProcessEntries.forEach(
                moduleProcessEntry -> {
                    ProIntegrationObjectData proAgentIntObjectData = senderModuleProcessIdToAgentProIntegrationObjectMap.get(moduleProcessEntry.getId())
                        .getConcreteObjectData(ProIntegrationObjectData.class);
                    try {
                        // A store entry that cannot be deserialized is only logged. The agent
                        // object then keeps no deserialized sender module process.
                        proAgentIntObjectData.setSerializedSenderModuleProcess(moduleProcessEntry.getPayload());
                        proAgentIntObjectData.deserializeSenderModuleProcess();
                    } catch (Exception ex) {
                        log.error(String.format("Couldn't deserialize module process entry %s for integration object %s: %s",
                                moduleProcessEntry.getId(),
                                proAgentIntObjectData.getTitle(),
                                getMessage(ex)),
                            ex
                        );
                    }
                }
            );
        }

        boolean atLeastOneSpecialTestingProScenarioWasUpdated = false;
        Set<String> testObjectIds = new HashSet<>();
        // testObjectIdToTestCaseIdsMap is rebuilt from the filtered result map. Test cases dropped
        // by agent filtering or by a failed scenario update no longer reach the special scenario
        // step.
        testObjectIdToTestCaseIdsMap.clear();

        //recalculating map from integration object id to testCaseIds using only test case which linked with integration objects which were updated properly
        result.getTestCaseIdToTestIntegrationObjectIdsMap().forEach(
            (testCaseId, testObjectIdsOfCurrentTestCase) -> {
                testObjectIds.addAll(testObjectIdsOfCurrentTestCase);
                for (String testObjectId : testObjectIdsOfCurrentTestCase) {
                    if (!testObjectIdToTestCaseIdsMap.containsKey(testObjectId)) {
                        testObjectIdToTestCaseIdsMap.put(testObjectId, new ArrayList<>());
                    }
                    testObjectIdToTestCaseIdsMap.get(testObjectId).add(testCaseId);
                }
            }
        );

        for (String testIntegrationObjectId : testObjectIds) {
            IntegrationObject testIntegrationObject = result.getIdToIntegrationObjectMap().get(testIntegrationObjectId);

            try {
                Agent testSystem = result.getIdToAgentMap().get(testIntegrationObject.getAgentId());
                IntegrationObject.TestConfiguration testConfiguration = testIntegrationObject.getTestConfiguration();

                String senderScenarioId = null;
                if (testConfiguration != null && testConfiguration.isRunOnSenderScenario()) {
                    if (testConfiguration.getSenderScenarioId() != null) {
                        senderScenarioId = testConfiguration.getSenderScenarioId();
                    } else if (testSystem.getDeserializedAdditionalData().getDefaultSplitterScenarioId() != null) {
                        senderScenarioId = testSystem.getDeserializedAdditionalData().getDefaultSplitterScenarioId();
                    }
                }
                // For an IFlow chain the sender IFlow always overrides any sender scenario taken
                // from the test configuration.
                if ( testIntegrationObject.getObjectType() == IntegrationObjectType.CHAIN ) {
                    senderScenarioId = testIntegrationObject.getCpiIntegrationObjectData().getDeserializedAdditionalData().getSenderIFlow().getId();
                }

                if (testIntegrationObject.getProObjectDataId() != null) {

                    ProIntegrationObjectData.AdditionalData testObjectAdditionalData = testIntegrationObject.getConcreteObjectData(ProIntegrationObjectData.class).getDeserializedAdditionalData();

                    ChannelInfo senderChannel;
                    if (senderScenarioId != null) {
                        // This assumes the sender scenario was loaded into the result map by the
                        // earlier step that loads agent objects and sender scenarios not yet
                        // present.
                        senderChannel = result.getIdToIntegrationObjectMap().get(senderScenarioId).getConcreteObjectData(ProIntegrationObjectData.class).getDeserializedAdditionalData().getSenderChannel();
                    } else {
                        senderChannel = testObjectAdditionalData.getSenderChannel();
                    }

                    boolean testWithSenderModules;
                    boolean testWithTransmissionNumberModule;
                    if (testConfiguration == null) {
                        testWithSenderModules = senderChannel != null
                            && senderChannel.isHasCustomOrEdiModules();

                        testWithTransmissionNumberModule = false;
                    } else {
                        // In automatic mode sender modules are used only when the sender channel
                        // has custom or EDI modules and messages are not retrieved through the PI
                        // message log.
                        if (testConfiguration.isTestWithOrWithoutModulesAutomatically()) {
                            ProMessagesRetrievingWay testObjectMessagesRetrievingWay = ProMessagesRetrievingWayResolver.resolve(testSystemAgentsMap.get(testIntegrationObject.getAgentId()), testIntegrationObject);
                            testWithSenderModules = senderChannel != null
                                && senderChannel.isHasCustomOrEdiModules() && testObjectMessagesRetrievingWay != ProMessagesRetrievingWay.PI_MESSAGE_LOG;
                        } else {
                            testWithSenderModules = testConfiguration.isTestWithAgentSenderModules();
                        }

                        testWithTransmissionNumberModule = testConfiguration.isTestWithTransmissionNumberModule();
                    }

                    // With neither sender modules nor the transmission number module, this object
                    // needs no special scenario.
                    if (!testWithSenderModules && !testWithTransmissionNumberModule) {
                        continue;
                    }

                    // Effectively final copies are kept for the consistency of the values handed
                    // to the scenario update.
                    boolean finalTestWithSenderModules = testWithSenderModules;
                    boolean finalTestWithTransmissionNumberModule = testWithTransmissionNumberModule;

                    Map<String, CommunicationChannelID> alreadyProcessedScenarios = new HashMap<>();
                    for (String testCaseId : testObjectIdToTestCaseIdsMap.get(testIntegrationObjectId)) {

                        IntegrationObject agentIntegrationObjectForXiScenarioUpdate = null;
                        IntegrationObject testIntegrationObjectForXiScenarioUpdate = null;

                        try {
                            if (senderScenarioId == null) {
                                agentIntegrationObjectForXiScenarioUpdate = result.getIdToIntegrationObjectMap().get(result.getIdToTestCaseMap().get(testCaseId).getAgentObjectId());
                                testIntegrationObjectForXiScenarioUpdate = testIntegrationObject;
                            } else {
                                agentIntegrationObjectForXiScenarioUpdate = result.getIdToIntegrationObjectMap().get(senderScenarioId);
                                // When running on a sender scenario, that scenario serves as both
                                // the agent side and the test side of the update. The key then
                                // becomes "s|s" for every test case of this object.
                                testIntegrationObjectForXiScenarioUpdate = agentIntegrationObjectForXiScenarioUpdate;
                            }

                            // The key joins the agent object id and the test object id with "|",
                            // for example "a1|t7". Each pair is updated at most once per test
                            // object, and later test cases reuse the stored channel id.
                            String processedScenarioKey = agentIntegrationObjectForXiScenarioUpdate.getId() + "|" + testIntegrationObjectForXiScenarioUpdate.getId();
                            CommunicationChannelID xiSenderChannelId = null;
                            if (!alreadyProcessedScenarios.containsKey(processedScenarioKey)) {

                                UpdateSpecialTestingScenarioResult updateSpecialTestingScenarioResult = xiSenderScenarioManagementService.checkAndUpdateIfNeedsSpecialMigrationHelperScenario(
                                    testSystem,
                                    testIntegrationObjectForXiScenarioUpdate,
                                    agentIntegrationObjectForXiScenarioUpdate,
                                    finalTestWithSenderModules,
                                    finalTestWithTransmissionNumberModule
                                );

                                xiSenderChannelId = updateSpecialTestingScenarioResult.getCommunicationChannelID();
                                atLeastOneSpecialTestingProScenarioWasUpdated = atLeastOneSpecialTestingProScenarioWasUpdated || updateSpecialTestingScenarioResult.isChangeListWasActivated();

                                alreadyProcessedScenarios.put(processedScenarioKey, xiSenderChannelId);
                            } else {
                                xiSenderChannelId = alreadyProcessedScenarios.get(processedScenarioKey);
                            }

                            result.getTestCaseIdAndTestIntegrationObjectIdToXiSenderChannelIdMap().put(new ImmutablePair<>(testCaseId, testIntegrationObject.getId()), xiSenderChannelId);
                        } catch (Exception ex) {
                            log.error(String.format("Couldn't update special Migration Helper scenario for test integration object %s and agent integration object %s: %s",
                                testIntegrationObjectForXiScenarioUpdate != null ? testIntegrationObjectForXiScenarioUpdate.getObjectData().getTitle() : null,
                                agentIntegrationObjectForXiScenarioUpdate != null ? agentIntegrationObjectForXiScenarioUpdate.getObjectData().getTitle() : null,
                                getMessage(ex)
                            ), ex);
                        }
                    }
                } else if (testIntegrationObject.getHcpObjectDataId() != null) {
                    CpiIntegrationObjectData integrationFlowData = testIntegrationObject.getConcreteObjectData(CpiIntegrationObjectData.class);
                    integrationFlowData.setIntegrationObject(testIntegrationObject);
                    CpiIntegrationObjectData senderScenarioObjectData = null;
                    if (senderScenarioId != null) {
                        IntegrationObject senderScenario = result.getIdToIntegrationObjectMap().get(senderScenarioId);
                        senderScenarioObjectData = senderScenario.getCpiIntegrationObjectData();
                        senderScenarioObjectData.setIntegrationObject(senderScenario);
                    }

                    // A CPI test object may need one test IFlow per distinct source of data, which
                    // was collected per test object earlier. Each resulting IFlow then gets trace
                    // logging enabled.
                    for (SourceOfDataForTestCaseRunning sourceOfDataForTestCaseRunning : testIntegrationObjectIdToSourceOfData.get(testIntegrationObjectId)) {

                        if (senderScenarioObjectData != null) {
                            CpiIntegrationObjectData senderScenarioUsedForTestCaseRunningObjectData = cpiTestScenarioManagementService.checkAndUpdateIfNeedsTestIntegrationFlow(
                                testSystem,
                                senderScenarioObjectData,
                                sourceOfDataForTestCaseRunning
                            );
                            cpiIntegrationFlowClient.setTraceLogLevelForIFlows(
                                requestContextCreationService.createRequestContext(testSystem),
                                Collections.singletonList(senderScenarioUsedForTestCaseRunningObjectData.getTechnicalName()));
                        } else {
                            CpiIntegrationObjectData irtInternalTestObjectData = cpiTestScenarioManagementService.checkAndUpdateIfNeedsTestIntegrationFlow(
                                    testSystem,
                                    integrationFlowData,
                                    sourceOfDataForTestCaseRunning);

                            cpiIntegrationFlowClient.setTraceLogLevelForIFlows(
                                requestContextCreationService.createRequestContext(testSystem),
                                Collections.singletonList(irtInternalTestObjectData.getTechnicalName()));
                        }
                    }
                } else {
                    throw new ApplicationException("Unexpected state: links to pro object data and cpi object data are null!");
                }
            } catch (Exception ex) {
                log.error(String.format("Couldn't update special testing scenario for test integration object %s: %s",
                    testIntegrationObject.getObjectData().getTitle(), getMessage(ex)), ex);
                if (!doNotThrowExceptions) {
                    throw ex;
                }
            }
        }

        // The extra wait applies only when a special PRO scenario change list was activated and
        // the configured delay is nonzero. An interrupt ends the wait early, and the result is
        // still returned.
        if (atLeastOneSpecialTestingProScenarioWasUpdated && delayAfterUpdatingSpecialTestingScenarios != 0) {
            try {
                Thread.sleep(delayAfterUpdatingSpecialTestingScenarios);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                log.warn("Interrupted exception occurred while waiting after special testing pro scenarios update: " + ex.getMessage(), ex);
            }
        }

        return result;
    }

}
