/*
 * Builds test copies of the real receiver channels on the integration directory for BE scenarios,
 * points each test run's ICO at those copies, and later puts the original ICO back.
 * createGarravanIrtBeChannels makes each copy from a template: its URL points at the agent on
 * localhost and its module chain is rebuilt around the SaveModule stages.
 * substituteBeReceiverChannelsIfNecessary then adds the same GarravanIRT_ prefix to each ICO's
 * outbound channel IDs. It keeps the untouched ICO in one Hazelcast map and the still-expected
 * inbound message IDs in another. rollbackBeReceiverChannelsIfNecessary removes one message ID per
 * call and restores the stored ICO once nothing is expected for that test object. Every directory
 * write goes through a change list that is activated, and reverted if a step fails.
 */
package com.garravan.irt.service;

import com.garravan.commons.Utils;
import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.BusinessComponentClient;
import com.garravan.integration.directory.ChangeListClient;
import com.garravan.integration.directory.CommunicationChannelClient;
import com.garravan.integration.directory.IntegratedConfiguration750Client;
import com.garravan.integration.directory.IntegratedConfigurationClient;
import com.garravan.integration.directory.ReceiverAgreementClient;
import com.garravan.integration.directory.SenderAgreementClient;
import com.garravan.integration.directory.dto.ChangeListID;
import com.garravan.integration.directory.dto.CommunicationChannel;
import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.integration.directory.dto.GenericProperty;
import com.garravan.integration.directory.dto.GenericPropertyValue;
import com.garravan.integration.directory.dto.IntegratedConfiguration;
import com.garravan.integration.directory.dto.IntegratedConfiguration750;
import com.garravan.integration.directory.dto.ModuleProcess;
import com.garravan.integration.directory.dto.OutboundProcessing;
import com.garravan.integration.directory.dto.ParameterGroup;
import com.garravan.integration.directory.dto.ProcessStep;
import com.garravan.integration.directory.exception.DirectoryOperationException;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.ChannelInfo;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.ProMessagesRetrievingWay;
import com.garravan.irt.common.model.testcaserunning.SendMessageData;
import com.garravan.irt.common.model.testcaserunning.TestMessageGroupData;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TestRunDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.framework.util.HazelcastUtils;
import com.garravan.irt.pro.integration.util.CommonIntegratedConfiguration;
import com.garravan.irt.pro.integration.util.ExceptionHandler;
import com.garravan.irt.pro.integration.util.IntegrationConstants;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;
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
import java.util.concurrent.TimeUnit;

import org.apache.camel.Body;
import org.apache.camel.Header;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.SerializationUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Prepares, points at and restores BE test receiver channels. Each test receiver channel is a copy
 * of a real receiver channel whose ID gets the GarravanIRT_ prefix. Work for one agent runs under a
 * Hazelcast map lock, so cluster nodes never act on one agent's state at the same time.
 */
@Service
public class BeScenarioManagementService extends ScenarioManagementAbstractService {

    private static final Logger log = LoggerFactory.getLogger(BeScenarioManagementService.class);
    /**
     * Marks channels this service owns. It is used both to skip channels that are already copies
     * and to build a copy's ID from the real one. For example, "CC_Out" becomes "GarravanIRT_CC_Out".
     */
    private static final String GARRAVAN_IRT_PREFIX = "GarravanIRT_";

    private final AgentDao agentDao;
    private final TestRunDao testRunDao;
    private final TrackedObjectDao trackedObjectDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final TestCaseRunningHelperService testCaseRunningHelperService;
    /**
     * Shared template for every test channel. It is deep-cloned with SerializationUtils.clone
     * before each use, so adding the URLPattern property and setting the module process never
     * change this bean.
     */
    private final CommunicationChannel beReceiverChannelTemplate;

    /**
     * Source of the three cluster maps used here: "operationLocks" for channel creation,
     * "agentIdToBeIntegrationObjects" for expected message IDs, and
     * "beIntegrationObjectIdToCommonIntegratedConfiguration" for the original ICOs.
     */
    private final HazelcastInstance hazelcastInstance;

    public BeScenarioManagementService(
        IntegratedConfigurationClient integratedConfigurationClient,
        IntegratedConfiguration750Client integratedConfiguration750Client,
        SenderAgreementClient senderAgreementClient,
        ReceiverAgreementClient receiverAgreementClient,
        CommunicationChannelClient communicationChannelClient,
        BusinessComponentClient businessComponentClient,
        ChangeListClient changeListClient,
        AgentDao agentDao,
        TestRunDao testRunDao,
        TrackedObjectDao trackedObjectDao,
        BlobStoreEntryDao blobStoreEntryDao,
        TestCaseRunningHelperService testCaseRunningHelperService,
        @Qualifier("beReceiverChannelTemplate") CommunicationChannel beReceiverChannelTemplate,
        HazelcastInstance hazelcastInstance
    ) {
        // The directory clients go to the parent class. The communicationChannelClient,
        // changeListClient and ICO clients used below, along with readIntegratedConfigurations and
        // checkModuleEquals, come from it.
        super(
            integratedConfigurationClient,
            integratedConfiguration750Client,
            senderAgreementClient,
            receiverAgreementClient,
            communicationChannelClient,
            businessComponentClient,
            changeListClient
        );
        this.agentDao = agentDao;
        this.testRunDao = testRunDao;
        this.trackedObjectDao = trackedObjectDao;
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.testCaseRunningHelperService = testCaseRunningHelperService;
        this.beReceiverChannelTemplate = beReceiverChannelTemplate;
        this.hazelcastInstance = hazelcastInstance;
    }

    /**
     * Makes sure every receiver channel of the given objects has a GarravanIRT_ copy on the
     * directory, then activates the result. It only works when the agent retrieves messages
     * through AGENT_COMPONENT, because the copies send messages to the agent itself.
     */
    public void createGarravanIrtBeChannels(List<IntegrationObject> integrationObjects, Agent agent, boolean batchMode) throws Exception {
        log.debug(
            "#createGarravanIrtBeChannels(List<IntegrationObject> integrationObjects, Agent agent, boolean batchMode): {}, {}",
            Utils.getValuesList(integrationObjects, AbstractEntity::getId),
            batchMode
        );
        // The equals call is made on the constant, so a null retrieving way fails the check and
        // raises the same error instead of a NullPointerException.
        ProMessagesRetrievingWay proMessagesRetrievingWay = agent.getDeserializedAdditionalData().getProMessagesRetrievingWay();
        if (!ProMessagesRetrievingWay.AGENT_COMPONENT.equals(proMessagesRetrievingWay)) {
            throw new ApplicationException(
                String.format(
                    "Testing with mock data for BE scenarios is possible only if 'Messages retrieving way' is AGENT_COMPONENT but agent %s has %s",
                    agent.getSystemId(),
                    proMessagesRetrievingWay
                )
            );
        }

        // This map serves only as a lock holder for channel creation and stores no data of its own
        // here.
        IMap<String, Object> operationLocks = hazelcastInstance.getMap("operationLocks");
        // The key contains the agent ID, so calls for the same agent contend for one lock while
        // calls for different agents use different keys.
        String keyToLock = String.format("createGarravanIrtBeChannels-%s", agent.getId());
        // The 5 and TimeUnit.MINUTES arguments bound the wait for the lock, and the last two
        // strings are the messages for a timeout and an interruption.
        HazelcastUtils.processSynchronizedCallbackWithHazelcastMap(
            operationLocks,
            keyToLock,
            (elem, synchronizedMap) -> {
                try {
                    createGarravanIrtBeChannelsInsideLock(integrationObjects, agent, batchMode);
                } catch (Exception ex) {
                    // Any failure inside the locked work comes out as an ApplicationException
                    // whose message starts with this prefix, and the original exception is kept as
                    // the cause.
                    throw new ApplicationException("Error occurred while creating IRT BE channels: " + ex.getMessage(), ex);
                }
            },
            5,
            TimeUnit.MINUTES,
            String.format("Couldn't acquire a lock while doing createGarravanIrtBeChannels for agent %s", agent.getId()),
            String.format("Interrupted exception occurred while doing createGarravanIrtBeChannels for agent %s", agent.getId())
        );
    }

    /**
     * Points each test run's ICO at the GarravanIRT_ channels. It also records, per agent, which
     * inbound message IDs are still expected for each test object and test run. Those counts later
     * decide when the original channels can be put back.
     */
    public void substituteBeReceiverChannelsIfNecessary(
        @Body List<TestRun> testRuns,
        @Header("agentId") String agentId,
        @Header("batchMode") boolean batchMode
    ) {
        log.debug(
            "#substituteBeReceiverChannelsIfNecessary(List<TestRun> testRuns, String agentId, boolean batchMode): {}, {}",
            agentId,
            batchMode
        );
        // The agent is loaded once and serves every test run, both for the directory connection
        // and for its organization ID.
        Agent agent = agentDao.getById(agentId, batchMode);
        IMap<String, Map<String, Map<String, List<String>>>> agentIdToBeIntegrationObjects =
            hazelcastInstance.getMap("agentIdToBeIntegrationObjects");
        // This read happens outside the lock and is used only for logging, so it may differ from
        // the value the callback sees.
        log.debug("substituteBeReceiverChannelsIfNecessary before lock by agentId {}: {}", agentId, agentIdToBeIntegrationObjects.get(agentId));

        HazelcastUtils.processSynchronizedCallbackWithHazelcastMap(
            agentIdToBeIntegrationObjects,
            agentId,
            (elem, synchronizedMap) -> {
                // elem is the agent's current entry, shaped as test object ID to test run ID to
                // inbound message IDs, for example {obj1: {run1: [m1, m2]}}. It is null the first
                // time an agent is seen, so an empty map is started.
                Map<String, Map<String, List<String>>> testObjectIdToTestRunsMap = elem;
                if (testObjectIdToTestRunsMap == null) {
                    testObjectIdToTestRunsMap = new HashMap<>();
                }
                List<CommonIntegratedConfiguration> commonIntegratedConfigurations = new ArrayList<>();
                for (TestRun testRun : testRuns) {
                    IntegrationObject testIntegrationObject = testRun.getTestIntegrationObject();
                    // Each test run's ICO is read from the directory and cloned with prefixed
                    // channel IDs. The untouched original is stored before the clone is returned.
                    CommonIntegratedConfiguration commonIntegratedConfiguration = substituteBeReceiverChannels(
                        testIntegrationObject,
                        IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(agent)
                    );
                    // A null result means every link already uses a GarravanIRT_ channel. Such an ICO
                    // has nothing to activate, but its test run's message IDs are still recorded
                    // below.
                    if (commonIntegratedConfiguration != null) {
                        commonIntegratedConfigurations.add(commonIntegratedConfiguration);
                    }
                    // Several test runs of the same test object share one inner map. If the same
                    // test run appears twice, the put below replaces its earlier list.
                    Map<String, List<String>> testRunIdToInboundMessageIds =
                        testObjectIdToTestRunsMap.computeIfAbsent(testIntegrationObject.getId(), k -> new HashMap<>());
                    // Message groups are selected for this single test run and then turned into
                    // send data per group ID, using the agent's organization.
                    List<TestMessageGroupData> testMessageGroupDataList =
                        testRunDao.selectMessagesForRegressionTestRunning(Collections.singletonList(testRun.getId()), batchMode);
                    Map<String, List<SendMessageData>> groupIdToSendMessageDataList =
                        testCaseRunningHelperService.getGroupIdToSendMessageDataList(testMessageGroupDataList, agent.getOrganizationId());
                    List<String> inboundMessageIds = new ArrayList<>();
                    // The IDs of all groups are flattened into one list. For example, groups g1
                    // with [m1, m2] and g2 with [m3] give [m1, m2, m3].
                    for (List<SendMessageData> sendMessageDataList : groupIdToSendMessageDataList.values()) {
                        inboundMessageIds.addAll(Utils.getValuesList(sendMessageDataList, SendMessageData::getInboundMessageId));
                    }
                    testRunIdToInboundMessageIds.put(testRun.getId(), inboundMessageIds);
                }
                // All changed ICOs go into one change list. An empty list returns without touching
                // the directory. A failure throws, so the put below is skipped and this agent's
                // stored entry stays as it was.
                activateBeIntegrationObject(commonIntegratedConfigurations, agent);
                log.debug("GarravanIRT channels were set for the following objects: {}", commonIntegratedConfigurations);
                // A Hazelcast IMap holds copies of its values, so the changed map must be put back
                // for later rollback calls to see it.
                agentIdToBeIntegrationObjects.put(agentId, testObjectIdToTestRunsMap);
            },
            5,
            TimeUnit.MINUTES,
            String.format(
                "Couldn't acquire a lock for agentId %s while doing substituteBeReceiverChannelsIfNecessary. Time elapsed.",
                agentId
            ),
            String.format(
                "Interrupted exception occurred while doing substituteBeReceiverChannelsIfNecessary. agentId: %s.",
                agentId
            )
        );
        log.debug("substituteBeReceiverChannelsIfNecessary after lock by agentId {}: {}", agentId, agentIdToBeIntegrationObjects.get(agentId));
    }

    /**
     * Called once per received inbound message. It removes that ID from the expected list of its
     * test run, and when no test run of the test object still expects messages, it restores the
     * original ICO. For example, with {obj1: {run1: [m1, m2]}}, m1 leaves {run1: [m2]}. Then m2
     * empties run1, which is removed, so obj1 is rolled back and dropped.
     */
    public void rollbackBeReceiverChannelsIfNecessary(
        @Header("agentId") String agentId,
        @Header("testIntegrationObjectId") String testIntegrationObjectId,
        @Header("testRunId") String testRunId,
        @Header("inboundMessageId") String inboundMessageId,
        @Header("organizationId") String organizationId
    ) {
        log.debug(
            "#rollbackBeReceiverChannelsIfNecessary(String agentId, String testIntegrationObjectId, String testRunId, String inboundMessageId, String organizationId): {}, {}, {}, {}, {}",
            agentId,
            testIntegrationObjectId,
            testRunId,
            inboundMessageId,
            organizationId
        );
        IMap<String, Map<String, Map<String, List<String>>>> agentIdToBeIntegrationObjects =
            hazelcastInstance.getMap("agentIdToBeIntegrationObjects");
        log.debug(
            "rollbackBeReceiverChannelsIfNecessary before lock by agentId {}: {}",
            agentId,
            agentIdToBeIntegrationObjects.get(agentId)
        );

        HazelcastUtils.processSynchronizedCallbackWithHazelcastMap(
            agentIdToBeIntegrationObjects,
            agentId,
            (elem, synchronizedMap) -> {
                Map<String, Map<String, List<String>>> testObjectIdToTestRunsMap = elem;
                // Nothing was recorded for this agent, so there is nothing to count down or
                // restore.
                if (testObjectIdToTestRunsMap == null) {
                    return;
                }
                Map<String, List<String>> testRunIdToInboundMessageIds = testObjectIdToTestRunsMap.get(testIntegrationObjectId);
                // The test object has no outstanding test runs, for example because it was already
                // rolled back.
                if (testRunIdToInboundMessageIds == null) {
                    return;
                }
                List<String> inboundMessageIds = testRunIdToInboundMessageIds.get(testRunId);
                // List.remove(Object) drops only the first match and ignores an ID that is not in
                // the list. An ID recorded twice needs two calls before it is gone.
                inboundMessageIds.remove(inboundMessageId);
                if (CollectionUtils.isEmpty(inboundMessageIds)) {
                    testRunIdToInboundMessageIds.remove(testRunId);
                }
                if (MapUtils.isEmpty(testRunIdToInboundMessageIds)) {
                    // The restore runs before the entry is removed. Its own method catches and
                    // logs every exception, so the entry is removed even when the restore fails.
                    rollbackBeReceiverChannelsAndActivateChangeList(testIntegrationObjectId, agentId);
                    testObjectIdToTestRunsMap.remove(testIntegrationObjectId);
                }
                // The changed map is written back under the lock. An agent whose map became empty
                // keeps an empty entry rather than being removed.
                agentIdToBeIntegrationObjects.put(agentId, testObjectIdToTestRunsMap);
            },
            5,
            TimeUnit.MINUTES,
            String.format(
                "Couldn't acquire a lock for agentId %s while doing rollbackBeReceiverChannelsIfNecessary. Time elapsed.",
                agentId
            ),
            String.format(
                "Interrupted exception occurred while doing rollbackBeReceiverChannelsIfNecessary. agentId: %s.",
                agentId
            )
        );
        log.debug(
            "rollbackBeReceiverChannelsIfNecessary after lock by agentId {}: {}",
            agentId,
            agentIdToBeIntegrationObjects.get(agentId)
        );
    }

    /**
     * Runs while the agent's lock is held. It gathers the copies that are missing from the
     * directory, and the existing copies whose module chain differs, and writes both through one
     * change list.
     */
    private void createGarravanIrtBeChannelsInsideLock(List<IntegrationObject> integrationObjects, Agent agent, boolean batchMode) throws Exception {
        ConnectionProperties connectionProperties = IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(agent);
        List<CommunicationChannel> communicationChannelsWhichNeedToBeCreated = new ArrayList<>();
        List<CommunicationChannel> communicationChannelsWhichNeedToBeUpdated = new ArrayList<>();
        for (IntegrationObject integrationObject : integrationObjects) {
            ProIntegrationObjectData proIntegrationObjectData =
                integrationObject.getConcreteObjectData(ProIntegrationObjectData.class);
            // CollectionUtils.isEmpty is true for null too, so objects without receiver channel
            // data are skipped.
            if (CollectionUtils.isEmpty(proIntegrationObjectData.getDeserializedAdditionalData().getReceiverChannels())) {
                continue;
            }

            for (ChannelInfo receiverChannelInfo : proIntegrationObjectData.getDeserializedAdditionalData().getReceiverChannels()) {
                // The real channel is already a GarravanIRT_ copy, so no copy of a copy is made.
                if (receiverChannelInfo.getChannelID().getChannelID().startsWith(GARRAVAN_IRT_PREFIX)) {
                    continue;
                }
                // The real channel's stored snapshot is loaded: the tracked object gives the blob
                // ID, and the blob is decompressed before its payload is deserialized into a
                // channel.
                TrackedObject channelTrackedObject = trackedObjectDao.getById(receiverChannelInfo.getTrackedObjectId(), batchMode);
                BlobStoreEntry channelBlobStoreEntry = blobStoreEntryDao.getById(channelTrackedObject.getPayloadId(), batchMode);
                channelBlobStoreEntry.decompress();
                CommunicationChannel deserializedCommunicationChannel =
                    IntegrationDirectoryUtils.deserializeCommunicationChannel(channelBlobStoreEntry.getPayload());

                CommunicationChannel garravanCommunicationChannel = SerializationUtils.clone(beReceiverChannelTemplate);

                // Only the channel name gets the prefix. Party and component IDs stay the same, so
                // the copy is addressed next to the original.
                CommunicationChannelID communicationChannelID = CommunicationChannelID.builder()
                    .channelID(String.format("%s%s", GARRAVAN_IRT_PREFIX, receiverChannelInfo.getChannelID().getChannelID()))
                    .partyID(receiverChannelInfo.getChannelID().getPartyID())
                    .componentID(receiverChannelInfo.getChannelID().getComponentID())
                    .build();
                garravanCommunicationChannel.setCommunicationChannelID(communicationChannelID);
                GenericProperty urlPatternProperty = GenericProperty.builder()
                    .name("URLPattern")
                    .namespace("")
                    .value(new GenericPropertyValue(String.format("%s://localhost:%d", agent.getProtocol().name(), agent.getPort())))
                    .build();
                garravanCommunicationChannel.getAdapterSpecificAttribute().add(urlPatternProperty);
                // The module chain comes from the real channel, not from the template, so the real
                // channel's custom steps stay on the copy.
                ModuleProcess moduleProcess = buildModuleProcessForBeReceiverChannel(deserializedCommunicationChannel);
                garravanCommunicationChannel.setModuleProcess(moduleProcess);

                // The copy's ID is read back from the directory to decide whether it must be
                // created or may need updating.
                List<CommunicationChannel> channelResult = communicationChannelClient.read(connectionProperties, Collections.singletonList(communicationChannelID));

                if (CollectionUtils.isEmpty(channelResult)) {
                    communicationChannelsWhichNeedToBeCreated.add(garravanCommunicationChannel);
                } else {
                    CommunicationChannel foundGarravanCommunicationChannel = channelResult.get(0);
                    // Only module processes are compared. An existing copy with the same module
                    // chain is left as it is, whatever its other attributes.
                    if (!checkModuleEquals(garravanCommunicationChannel.getModuleProcess(), foundGarravanCommunicationChannel.getModuleProcess())) {
                        communicationChannelsWhichNeedToBeUpdated.add(garravanCommunicationChannel);
                    }
                }
            }
        }
        // Called even when both lists are empty. In that case it creates no change list and does
        // nothing.
        createAndActivateChangeList(connectionProperties, communicationChannelsWhichNeedToBeCreated, communicationChannelsWhichNeedToBeUpdated);
    }

    /**
     * Rebuilds the real channel's module chain for the copy. The adapter's default modules are
     * dropped, and IRT save stage 2, the REST adapter step and save stage 3 are put where the
     * first default module stood. Steps before and after that point keep their order. For example,
     * [A, Default, B] becomes [A, stage2, rest, stage3, B].
     */
    private ModuleProcess buildModuleProcessForBeReceiverChannel(CommunicationChannel communicationChannel) {
        String adapterName = communicationChannel.getAdapterMetadata().getName();
        Set<String> defaultOutboundModules = new HashSet<>();
        // DEFAULT_MODULES is looked up by the channel's adapter name, falling back to the
        // "DEFAULT" entry. The names from every module list in the right-hand part of that entry
        // are collected into one set.
        for (List<IntegrationConstants.DefaultAdapters.Module> defaultModules :
                IntegrationConstants.DefaultAdapters.DEFAULT_MODULES.containsKey(adapterName)
                        ? IntegrationConstants.DefaultAdapters.DEFAULT_MODULES.get(adapterName).getRight()
                        : IntegrationConstants.DefaultAdapters.DEFAULT_MODULES.get("DEFAULT").getRight()) {
            defaultOutboundModules.addAll(IntegrationConstants.DefaultAdapters.Module.extractModuleNames(defaultModules));
        }
        boolean defaultModuleFound = false;
        List<ProcessStep> filteredProcessStepsBeforeDefaultModule = new ArrayList<>();
        List<ProcessStep> filteredProcessStepsAfterDefaultModule = new ArrayList<>();
        List<String> usedParameters = new ArrayList<>();
        for (ProcessStep processStep : communicationChannel.getModuleProcess().getProcessStep()) {
            // Every step whose module is a default one is dropped. The first such step switches
            // all later kept steps to the after list. If none is found, all kept steps go before
            // the IRT stages.
            if (defaultOutboundModules.contains(processStep.getModuleName())) {
                defaultModuleFound = true;
            } else if (!processStep.getModuleName().equals("IRT/SaveModule") &&
                !(processStep.getModuleName().equals("localejbs/AF_Modules/MessageLoggerBean") &&
                    processStep.getParameterGroupID().startsWith("irtLogStage"))) {
                // Only the parameter group IDs of kept steps are remembered, so groups that belong
                // to dropped steps are left out below.
                usedParameters.add(processStep.getParameterGroupID());
                if (defaultModuleFound) {
                    filteredProcessStepsAfterDefaultModule.add(processStep);
                } else {
                    filteredProcessStepsBeforeDefaultModule.add(processStep);
                }
            }
        }

        List<ParameterGroup> filteredParameterGroup = new ArrayList<>();
        for (ParameterGroup parameterGroup : communicationChannel.getModuleProcess().getParameterGroup()) {
            if (usedParameters.contains(parameterGroup.getParameterGroupID())) {
                filteredParameterGroup.add(parameterGroup);
            }
        }

        ModuleProcess newModuleProcess = new ModuleProcess();

        newModuleProcess.getProcessStep().addAll(filteredProcessStepsBeforeDefaultModule);

        // Stage 2 comes with its ICO parameter group and stage 3 with its own group. The REST
        // adapter step between them adds no group here.
        newModuleProcess.getProcessStep().add(IntegrationConstants.SaveModule.getStage2());
        newModuleProcess.getParameterGroup().add(IntegrationConstants.SaveModule.getStage2ParameterGroup(IntegrationObjectType.ICO));

        newModuleProcess.getProcessStep().add(IntegrationConstants.SaveModule.getRestAdapter());

        newModuleProcess.getProcessStep().add(IntegrationConstants.SaveModule.getStage3());
        newModuleProcess.getParameterGroup().add(IntegrationConstants.SaveModule.getStage3ParameterGroup());

        newModuleProcess.getProcessStep().addAll(filteredProcessStepsAfterDefaultModule);

        // Parameter groups end up as stage 2's, then stage 3's, then the kept groups in the real
        // channel's order.
        newModuleProcess.getParameterGroup().addAll(filteredParameterGroup);
        return newModuleProcess;
    }

    /**
     * Creates and updates test channels in one change list and activates it. On any failure, the
     * change list is reverted if it was created, and an ApplicationException is thrown.
     */
    private void createAndActivateChangeList(
        ConnectionProperties connectionProperties,
        List<CommunicationChannel> communicationChannelsWhichNeedToBeCreated,
        List<CommunicationChannel> communicationChannelsWhichNeedToBeUpdated
    ) {
        ChangeListID changeListID = null;
        try {
            log.debug("communicationChannelsWhichNeedToBeCreated = {}", communicationChannelsWhichNeedToBeCreated);
            log.debug("communicationChannelsWhichNeedToBeUpdated = {}", communicationChannelsWhichNeedToBeUpdated);
            if (CollectionUtils.isNotEmpty(communicationChannelsWhichNeedToBeCreated)
                || CollectionUtils.isNotEmpty(communicationChannelsWhichNeedToBeUpdated)) {

                // Each change list name is unique: the prefix plus a random UUID with its dashes
                // removed, which is 32 hex characters.
                changeListID = changeListClient.create(connectionProperties, String.format("GarravanIRTBeChannels_%s", UUID.randomUUID().toString().replaceAll("-", "")));
                if (CollectionUtils.isNotEmpty(communicationChannelsWhichNeedToBeCreated)) {
                    communicationChannelClient.saveOrUpdate(connectionProperties, communicationChannelsWhichNeedToBeCreated, changeListID, true); // creating
                }
                if (CollectionUtils.isNotEmpty(communicationChannelsWhichNeedToBeUpdated)) {
                    communicationChannelClient.saveOrUpdate(connectionProperties, communicationChannelsWhichNeedToBeUpdated, changeListID, false); // updating
                }
                // Activation happens only after both saves have succeeded, so either all the
                // channel changes are activated together or none are.
                changeListClient.activate(connectionProperties, changeListID.getChangeListID());
                log.debug("changeList %s was activated: {}", changeListID.getChangeListID());
            }
        } catch (Exception ex) {
            String errorMessage;
            // Directory errors get a message built by ExceptionHandler, and all other errors get a
            // fixed message.
            if (ex instanceof DirectoryOperationException) {
                errorMessage = ExceptionHandler.handleDirectoryOperationException((DirectoryOperationException) ex,
                    "Error occurred while activating changelist");
            } else {
                errorMessage = "Error occurred in createAndActivateChangeList: ";
            }
            // changeListID is still null when creating the change list failed, and then there is
            // nothing to revert.
            revertChangeListIfPossible(connectionProperties, changeListID, errorMessage, ex);
        }
    }

    /**
     * Returns a deep clone of the object's ICO with every outbound channel ID prefixed with
     * GarravanIRT_. The unchanged original is kept in Hazelcast under the object ID so rollback can
     * restore it. It returns null when no link needed changing, and in that case nothing is
     * stored.
     */
    private CommonIntegratedConfiguration substituteBeReceiverChannels(
        IntegrationObject integrationObject,
        ConnectionProperties connectionProperties
    ) {
        try {
            ProIntegrationObjectData proIntegrationObjectData = integrationObject.getConcreteObjectData(ProIntegrationObjectData.class);
            // The ICO is read from the directory by the header kept in the object's data, and only
            // the first result is used.
            List<CommonIntegratedConfiguration> commonIntegratedConfigurations =
                readIntegratedConfigurations(connectionProperties, Collections.singletonList(proIntegrationObjectData.getHeader()));

            if (CollectionUtils.isEmpty(commonIntegratedConfigurations)) {
                throw new ApplicationException(String.format("Cannot find ICO %s on PI system", proIntegrationObjectData.getHeader()));
            }
            CommonIntegratedConfiguration commonIntegratedConfiguration = commonIntegratedConfigurations.get(0);
            // The deep clone gets the prefixed channels while commonIntegratedConfiguration stays
            // as read, so it can be stored for rollback.
            CommonIntegratedConfiguration commonIntegratedConfigurationWithSubstitutedChannels = SerializationUtils.clone(commonIntegratedConfiguration);
            List<OutboundProcessing> outboundProcessingList = commonIntegratedConfigurationWithSubstitutedChannels.getOutboundProcessing();
            boolean atLeastOneLinkWasChanged = false;
            for (OutboundProcessing outboundProcessing : outboundProcessingList) {
                String channelId = outboundProcessing.getCommunicationChannel().getChannelID();
                // Already prefixed IDs are left alone, so a second pass changes nothing. For
                // example, "CC_Out" becomes "GarravanIRT_CC_Out" once and then stays so.
                if (!channelId.startsWith(GARRAVAN_IRT_PREFIX)) {
                    outboundProcessing.getCommunicationChannel().setChannelID(String.format("%s%s", GARRAVAN_IRT_PREFIX, channelId));
                    atLeastOneLinkWasChanged = true;
                }
            }
            if (!atLeastOneLinkWasChanged) {
                return null;
            }
            IMap<String, CommonIntegratedConfiguration> beIntegrationObjectIdToCommonIntegratedConfiguration =
                hazelcastInstance.getMap("beIntegrationObjectIdToCommonIntegratedConfiguration");
            // The original is stored only after a change was found, so an ICO whose links are all
            // prefixed never replaces a stored original with a prefixed one. A later store for the
            // same object ID overwrites the earlier one.
            beIntegrationObjectIdToCommonIntegratedConfiguration.put(integrationObject.getId(), commonIntegratedConfiguration);
            return commonIntegratedConfigurationWithSubstitutedChannels;
        } catch (Exception ex) {
            log.error("Cannot substituteBeReceiverChannels: ", ex);
            // Every failure, including the "Cannot find ICO" error above, is logged and thrown
            // again wrapped in a new ApplicationException.
            throw new ApplicationException("Cannot substituteBeReceiverChannels: ", ex);
        }
    }

    /**
     * Restores the ICO that substituteBeReceiverChannels stored, by activating it again on the
     * directory. Every failure, including a missing stored ICO, is logged and not thrown to the
     * caller. The stored entry stays in the map after the restore.
     */
    private void rollbackBeReceiverChannelsAndActivateChangeList(String testIntegrationObjectId, String agentId) {
        try {
            IMap<String, CommonIntegratedConfiguration> beIntegrationObjectIdToInitialPayloadId =
                hazelcastInstance.getMap("beIntegrationObjectIdToCommonIntegratedConfiguration");
            CommonIntegratedConfiguration commonIntegratedConfiguration = beIntegrationObjectIdToInitialPayloadId.get(testIntegrationObjectId);
            if (commonIntegratedConfiguration == null) {
                throw new ApplicationException(
                    String.format(
                        "Cannot find CommonIntegratedConfiguration by id %s in beIntegrationObjectIdToCommonIntegratedConfiguration",
                        testIntegrationObjectId
                    )
                );
            }

            // The agent is read with batch mode false, and its connection data reaches the
            // directory.
            Agent agent = agentDao.getById(agentId, false);
            activateBeIntegrationObject(Collections.singletonList(commonIntegratedConfiguration), agent);

            log.debug("GarravanIRT channels were removed for: {}", commonIntegratedConfiguration);
        } catch (Exception ex) {
            log.error("Cannot rollbackBeReceiverChannelsAndActivateChangeList: ", ex);
        }
    }

    /**
     * Writes the given ICOs as updates in one new change list and activates it. An empty or null
     * list returns before any change list is created. A failure reverts the change list when
     * possible and throws.
     */
    private void activateBeIntegrationObject(
        List<CommonIntegratedConfiguration> commonIntegratedConfigurations,
        Agent agent
    ) {
        ConnectionProperties connectionProperties = IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(agent);
        ChangeListID changeListID = null;
        if (CollectionUtils.isEmpty(commonIntegratedConfigurations)) {
            return;
        }
        try {
            changeListID = changeListClient.create(connectionProperties);
            // When the 750 ICO service answers, each wrapper's 750 form is saved. Otherwise its
            // older form goes through the other client.
            if (integratedConfiguration750Client.isServiceAvailable(connectionProperties)) {
                List<IntegratedConfiguration750> integratedConfiguration750List = Utils.getValuesList(
                    commonIntegratedConfigurations,
                    CommonIntegratedConfiguration::getIntegratedConfiguration750
                );
                integratedConfiguration750Client.saveOrUpdate(connectionProperties, integratedConfiguration750List, changeListID, false);
            } else {
                List<IntegratedConfiguration> integratedConfigurationList = Utils.getValuesList(
                    commonIntegratedConfigurations,
                    CommonIntegratedConfiguration::getIntegratedConfiguration
                );
                integratedConfigurationClient.saveOrUpdate(connectionProperties, integratedConfigurationList, changeListID, false);
            }
            // Activation follows the save. If the save fails, the change list is created but never
            // activated and is reverted in the catch block.
            changeListClient.activate(connectionProperties, changeListID.getChangeListID());
        } catch (Exception ex) {
            String errorMessage;
            if (ex instanceof DirectoryOperationException) {
                errorMessage = ExceptionHandler.handleDirectoryOperationException((DirectoryOperationException) ex,
                    "Error occurred while activating changelist");
            } else {
                errorMessage = "Error occurred in activateBeIntegrationObject: ";
            }
            revertChangeListIfPossible(connectionProperties, changeListID, errorMessage, ex);
        }
    }

    /**
     * Logs the error, tries to revert the change list when one exists, and then always throws an
     * ApplicationException with the given message and cause. A caller's catch block that ends here
     * therefore never returns normally.
     */
    private void revertChangeListIfPossible(
        ConnectionProperties connectionProperties,
        ChangeListID changeListID,
        String errorMessage,
        Exception ex
    ) {
        log.error(errorMessage, ex);
        if (changeListID != null) {
            try {
                // A failed revert is only logged, so the ApplicationException below still carries
                // the first error, not the revert error.
                changeListClient.revert(connectionProperties, changeListID);
                log.debug("Changelist with was reverted. Id = {}, name = {}", changeListID.getChangeListID(), changeListID.getName());
            } catch (DirectoryOperationException directoryOperationException) {
                log.error(ExceptionHandler.handleDirectoryOperationException(
                    directoryOperationException,
                    String.format("Error occurred while reverting changelist %s", changeListID.getChangeListID())
                ));
            }
        }
        throw new ApplicationException(errorMessage, ex);
    }
}
