/*
 * Keeps a set of migration-helper objects in an integration directory in line with injected
 * template beans: a business component, an XI sender channel, an XI receiver channel and an
 * integrated configuration (ICO) that links the two channels. One public path makes sure the
 * shared scenario exists for an agent and for each of its decentral child agents. The other public
 * path builds or refreshes a per-test copy of the sender channel and the ICO, named from a hash of
 * a test object ID and an agent object ID. Every write goes into a freshly created change list.
 * That list is activated only when something was saved, and a finally block reverts it otherwise.
 * Sender channel module chains all come from buildModuleProcessForXiSenderChannel, which combines
 * logging stages, an optional transmission-number step and the agent channel's own modules split
 * around the default adapter module.
 */
package com.garravan.irt.testing.piscenariopreparation;

import com.garravan.commons.HashBuilder;
import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.BusinessComponentClient;
import com.garravan.integration.directory.ChangeListClient;
import com.garravan.integration.directory.CommunicationChannelClient;
import com.garravan.integration.directory.IntegratedConfiguration750Client;
import com.garravan.integration.directory.IntegratedConfigurationClient;
import com.garravan.integration.directory.ReceiverAgreementClient;
import com.garravan.integration.directory.SenderAgreementClient;
import com.garravan.integration.directory.dto.BusinessComponent;
import com.garravan.integration.directory.dto.ChangeListID;
import com.garravan.integration.directory.dto.CommunicationChannel;
import com.garravan.integration.directory.dto.CommunicationChannelDirection;
import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.IntegratedConfiguration;
import com.garravan.integration.directory.dto.IntegratedConfigurationReceiverInterfaceRule;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.integration.directory.dto.ModuleProcess;
import com.garravan.integration.directory.dto.ParameterGroup;
import com.garravan.integration.directory.dto.ProcessStep;
import com.garravan.integration.directory.dto.global.LONGDescription;
import com.garravan.integration.directory.exception.DirectoryOperationException;
import com.garravan.irt.common.dto.migrationhelper.UpdateSpecialTestingScenarioResult;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.ChannelInfo;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.ProMessagesRetrievingWay;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.pro.integration.util.ExceptionHandler;
import com.garravan.irt.pro.integration.util.IntegrationConstants;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;
import com.garravan.irt.service.AgentService;
import com.garravan.irt.service.ScenarioManagementAbstractService;
import com.garravan.irt.util.ProMessagesRetrievingWayResolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Getter;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * The template beans are shared instances, so every path here that changes a template first takes
 * a SerializationUtils deep copy of the template or of its ID.
 */
@Service
public class XiSenderScenarioManagementService extends ScenarioManagementAbstractService {

    private static final Logger log = LoggerFactory.getLogger(XiSenderScenarioManagementService.class);

    /**
     * ICO template; prepareXiICO and the special scenario clone it or its ID before changing
     * names, channels or descriptions.
     */
    private final IntegratedConfiguration xiICOTemplate;
    /**
     * Saved unchanged to the directory whenever a query for its business component ID returns
     * nothing; it is never compared or updated.
     */
    private final BusinessComponent xiComponentTemplate;
    /**
     * Sender and receiver channel templates; prepareXiChannel hands out clones, and only decentral
     * agents get a system-ID suffix and an adapter engine name.
     */
    private final CommunicationChannel xiSenderChannelTemplate;
    private final CommunicationChannel xiReceiverChannelTemplate;
    private final TrackedObjectDao trackedObjectDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final AgentService agentService;
    /**
     * Module names to leave out when copying the agent's own sender modules; the empty default
     * after the colon applies when the property is unset.
     */
    private final List<String> ignoredModules;

    public XiSenderScenarioManagementService(
            @Qualifier("xiICOTemplate") IntegratedConfiguration xiICOTemplate,
            @Qualifier("xiComponentTemplate") BusinessComponent xiComponentTemplate,
            @Qualifier("xiSenderChannelTemplate") CommunicationChannel xiSenderChannelTemplate,
            @Qualifier("xiReceiverChannelTemplate") CommunicationChannel xiReceiverChannelTemplate,
            IntegratedConfigurationClient integratedConfigurationClient,
            IntegratedConfiguration750Client integratedConfiguration750Client,
            SenderAgreementClient senderAgreementClient,
            ReceiverAgreementClient receiverAgreementClient,
            CommunicationChannelClient communicationChannelClient,
            BusinessComponentClient businessComponentClient,
            ChangeListClient changeListClient,
            TrackedObjectDao trackedObjectDao,
            BlobStoreEntryDao blobStoreEntryDao,
            AgentService agentService,
            @Value("${irt.testing-tool.xi-sender.ignored-modules:}") List<String> ignoredModules
        ) {
        // The directory clients are handed to the superclass, which exposes the changeListClient,
        // communicationChannelClient and other client fields used throughout this class.
        super(
            integratedConfigurationClient,
            integratedConfiguration750Client,
            senderAgreementClient,
            receiverAgreementClient,
            communicationChannelClient,
            businessComponentClient,
            changeListClient
        );
        log.debug("ignoredModules: {}", ignoredModules);
        this.xiICOTemplate = xiICOTemplate;
        this.xiComponentTemplate = xiComponentTemplate;
        this.xiSenderChannelTemplate = xiSenderChannelTemplate;
        this.xiReceiverChannelTemplate = xiReceiverChannelTemplate;
        this.trackedObjectDao = trackedObjectDao;
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.agentService = agentService;
        this.ignoredModules = ignoredModules;
    }

    public void checkAndUpdateIfNeedsCommonMigrationHelperScenarios(
        Agent agent,
        Set<ProMessagesRetrievingWay> proMessagesRetrievingWays
    ) {
        log.debug(
            "#checkAndUpdateIfNeedsCommonMigrationHelperScenarios(Agent agent, Set<ProMessagesRetrievingWay> proMessagesRetrievingWays): {}, {}",
            agent,
            proMessagesRetrievingWays
        );
        // Collapses the caller's set into the single way that decides which logging modules the
        // sender channel gets.
        ProMessagesRetrievingWay proMessagesRetrievingWay = getProMessagesRetrievingWay(proMessagesRetrievingWays);

        // The parent's connection properties are also used for every child agent, so all objects
        // land in the parent's directory; a child only changes object names and the adapter
        // engine.
        ConnectionProperties parentAgentConnectionProperties = IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(agent);
        List<Agent> childAgents = agentService.getDecentralAgentsForParentAgent(agent.getId(), agent.getOrganizationId(), true);
        // Parent first, then each child, each in its own change list; an ApplicationException from
        // one agent ends the loop, and lists already activated for earlier agents stay active.
        checkAndUpdateIfNeedsCommonMigrationHelperScenario(agent, parentAgentConnectionProperties, proMessagesRetrievingWay);
        for (Agent childAgent : childAgents) {
            checkAndUpdateIfNeedsCommonMigrationHelperScenario(childAgent, parentAgentConnectionProperties, proMessagesRetrievingWay);
        }
    }

    /**
     * Picks one way by fixed priority: AGENT_COMPONENT, then SAP_LOG_MODULE, then PI_MESSAGE_LOG.
     * For example, {SAP_LOG_MODULE, AGENT_COMPONENT} gives AGENT_COMPONENT, {SAP_LOG_MODULE} gives
     * SAP_LOG_MODULE, and an empty set falls through to PI_MESSAGE_LOG.
     */
    private ProMessagesRetrievingWay getProMessagesRetrievingWay(Set<ProMessagesRetrievingWay> proMessagesRetrievingWays) {
        ProMessagesRetrievingWay proMessagesRetrievingWay;
        if (proMessagesRetrievingWays.contains(ProMessagesRetrievingWay.AGENT_COMPONENT)) {
            proMessagesRetrievingWay = ProMessagesRetrievingWay.AGENT_COMPONENT;
        } else if (proMessagesRetrievingWays.contains(ProMessagesRetrievingWay.SAP_LOG_MODULE)) {
            proMessagesRetrievingWay = ProMessagesRetrievingWay.SAP_LOG_MODULE;
        } else {
            proMessagesRetrievingWay = ProMessagesRetrievingWay.PI_MESSAGE_LOG;
        }
        return proMessagesRetrievingWay;
    }

    /**
     * Creates the component, the sender channel, the receiver channel and the ICO for one agent
     * when they are missing, and rewrites the sender channel's module chain when it differs. All
     * of this happens in one change list that is either activated or reverted.
     */
    private void checkAndUpdateIfNeedsCommonMigrationHelperScenario(
        Agent agent,
        ConnectionProperties connectionPropertiesToUse,
        ProMessagesRetrievingWay proMessagesRetrievingWay
    ) {
        ChangeListID changeListID = null;
        // The software component version ID is read before any directory call and is stamped onto
        // every channel this method creates or rewrites.
        String softwareComponentVersionId = agent
            .getDeserializedAdditionalData()
            .getProSystemVersion()
            .getScvi();
        IntegrationConstants.ModuleType moduleType = IntegrationConstants.ModuleType.fromProMessageRetrievingWay(proMessagesRetrievingWay);
        // This return comes before any change list exists, so nothing has to be reverted.
        if (moduleType == null) {
            // no module type for this messages retrieving way, nothing to prepare
            return;
        }
        try {
            // Dashes are removed from a random UUID, which leaves a 32-character hex suffix, so
            // every run gets a distinct change list name.
            changeListID = changeListClient.create(connectionPropertiesToUse, "IRTMigrationHelperUpdate_" + UUID.randomUUID().toString().replaceAll("-", ""));
            // Becomes true as soon as any object is saved; only then is the list activated instead
            // of reverted.
            boolean activateChangeList = false;

            List<CommunicationComponentID> componentResult = businessComponentClient.query(connectionPropertiesToUse, xiComponentTemplate.getBusinessComponentID());
            if (CollectionUtils.isEmpty(componentResult)) {
                businessComponentClient.saveOrUpdate(connectionPropertiesToUse, Collections.singletonList(xiComponentTemplate), changeListID, true);
                activateChangeList = true;
            }
            CommunicationChannel xiSenderChannel = prepareXiChannel(agent, xiSenderChannelTemplate);
            // The call sits left of the || so it always runs. With the operands swapped, a flag
            // already set by the component step would short-circuit and skip the channel check.
            activateChangeList = checkAndUpdateXIChannels(
                moduleType,
                communicationChannelClient.read(connectionPropertiesToUse, Collections.singletonList(xiSenderChannel.getCommunicationChannelID())),
                softwareComponentVersionId,
                connectionPropertiesToUse,
                changeListID,
                xiSenderChannel
            ) || activateChangeList;

            // For an existing receiver channel, checkAndUpdateXIChannels returns false without
            // comparing anything, so only a missing receiver causes a save.
            CommunicationChannel xiReceiverChannel = prepareXiChannel(agent, xiReceiverChannelTemplate);
            activateChangeList = checkAndUpdateXIChannels(
                moduleType,
                communicationChannelClient.read(connectionPropertiesToUse, Collections.singletonList(xiReceiverChannel.getCommunicationChannelID())),
                softwareComponentVersionId,
                connectionPropertiesToUse,
                changeListID,
                xiReceiverChannel
            ) || activateChangeList;

            // For a decentral agent the ICO points at the suffixed channel IDs prepared above. It
            // is only created when missing; an existing ICO is neither compared nor updated.
            IntegratedConfiguration xiICO = prepareXiICO(
                agent,
                xiSenderChannel.getCommunicationChannelID(),
                xiReceiverChannel.getCommunicationChannelID()
            );
            List<MessageHeaderID> icoResult = integratedConfigurationClient.query(connectionPropertiesToUse, xiICO.getIntegratedConfigurationID());
            if (CollectionUtils.isEmpty(icoResult)) {
                integratedConfigurationClient.saveOrUpdate(connectionPropertiesToUse, Collections.singletonList(xiICO), changeListID, true);
                activateChangeList = true;
            }

            // After activation the ID is set to null so the finally block does not revert a list
            // that is already active.
            if (activateChangeList) {
                changeListClient.activate(connectionPropertiesToUse, changeListID);
                log.debug("Changelist with ID {}, Name {} was activated.", changeListID.getChangeListID(), changeListID.getName());
                changeListID = null;
            }
        } catch (DirectoryOperationException ex) {
            // The same handled message is logged and then wrapped in ApplicationException, so
            // callers see an unchecked exception.
            log.error(ExceptionHandler.handleDirectoryOperationException(ex, "Error occurred while updating Migration helper object on the test system"));
            throw new ApplicationException(ExceptionHandler.handleDirectoryOperationException(ex, "Error occurred while updating Migration helper object on the test system"));
        } finally {
            // Reached with a non-null ID when nothing was saved or when any exception, caught or
            // not, happened before activation; the list is then discarded. A failing revert is
            // only logged, so it cannot replace the exception already in flight.
            if (changeListID != null) {
                try {
                    changeListClient.revert(connectionPropertiesToUse, changeListID);
                    log.debug("Changelist with ID {}, Name {} was reverted.", changeListID.getChangeListID(), changeListID.getName());
                } catch (DirectoryOperationException ex) {
                    log.error(ExceptionHandler.handleDirectoryOperationException(ex, "Error occurred while reverting changelist"));
                }
            }
        }
    }

    /**
     * Makes a per-pair copy of the shared sender channel and ICO so that one test can run with the
     * agent channel's own modules and/or the transmission-number module. It returns the sender
     * channel ID the test should use and whether the change list was activated.
     */
    public UpdateSpecialTestingScenarioResult checkAndUpdateIfNeedsSpecialMigrationHelperScenario(
        Agent agent,
        IntegrationObject testIntegrationObject,
        IntegrationObject agentIntegrationObject,
        boolean testWithAgentSenderModules,
        boolean testWithTransmissionNumberModule
    ) {
        log.debug(
            "#checkAndUpdateIfNeedsSpecialMigrationHelperScenario: " +
                "agent={}, testIntegrationObject={}, agentIntegrationObject={}, testWithAgentSenderModules={}, testWithTransmissionNumberModule={}",
            agent.getSystemId(),
            testIntegrationObject,
            agentIntegrationObject,
            testWithAgentSenderModules,
            testWithTransmissionNumberModule
        );
        boolean batchMode = true;
        // Unlike the common scenario, this uses the agent's own connection properties.
        ConnectionProperties connectionProperties = agent.toConnectionProperties();
        // The module type comes from the agent and the test object; a null type makes the builder
        // skip its stage 1 and stage 4 steps.
        IntegrationConstants.ModuleType moduleType = IntegrationConstants.ModuleType.fromProMessageRetrievingWay(
            ProMessagesRetrievingWayResolver.resolve(agent, testIntegrationObject)
        );
        ChangeListID changeListID = null;
        boolean activateChangeList = false;
        CommunicationChannelID xiSenderChannelId;
        try {
            // The list is created before the early return below; that return leaves the ID
            // non-null, so the finally block reverts the unused list.
            changeListID = changeListClient.create(connectionProperties, "UpdatingUniqueXISender_" + UUID.randomUUID().toString().replace("-", ""));

            // Cloned so that the setChannelID call below renames only this copy and not the
            // template's ID.
            CommunicationChannelID xiChannelIdForCurrentICO = SerializationUtils.clone(xiSenderChannelTemplate.getCommunicationChannelID());
            // With neither option, the test runs through the shared template channel, so its ID is
            // returned together with false.
            if (!testWithAgentSenderModules && !testWithTransmissionNumberModule) {
                return new UpdateSpecialTestingScenarioResult(xiChannelIdForCurrentICO, false);
            }
            // Comes back empty unless testWithAgentSenderModules is set and the agent object
            // stored sender channel info. The literal true is passed through to the DAO lookups.
            OriginalModulesForXiChannel originalModulesForXiChannel = extractOriginalModulesForXiChannel(
                agentIntegrationObject.getProIntegrationObjectData().getDeserializedAdditionalData().getSenderChannel(),
                testWithAgentSenderModules,
                true
            );

            // The unique channel name is "TEST_XISender_" followed by a HashBuilder value over the
            // test object ID and then the agent object ID.
            xiChannelIdForCurrentICO.setChannelID(
                "TEST_XISender_" + HashBuilder.init().append(testIntegrationObject.getId()).append(agentIntegrationObject.getId()).build()
            );

            // Template and unique channel are read in one call; the number of results tells
            // whether the unique channel already exists.
            List<CommunicationChannel> foundXiChannels = communicationChannelClient.read(
                connectionProperties,
                Arrays.asList(xiSenderChannelTemplate.getCommunicationChannelID(), xiChannelIdForCurrentICO)
            );

            if (CollectionUtils.isEmpty(foundXiChannels)) {
                throw new ApplicationException(
                    "Migration Helper XI Sender channel not found!"
                );
            }

            // The description is cut to at most 250 characters; a shorter text is kept whole. It
            // is shared by the channel and the ICO below.
            LONGDescription description = new LONGDescription();
            description.setValue(StringUtils.substring(String.format(
                "Generated for Agent object: %s, Test Object: %s",
                agentIntegrationObject.getObjectData().getTitle(),
                testIntegrationObject.getObjectData().getTitle()
            ), 0, 250));
            description.setLanguageCode("EN");
            // The adapter engine comes from the test object's sender channel, not from the agent
            // object.
            String adapterEngineName = testIntegrationObject.getProIntegrationObjectData().getDeserializedAdditionalData().getSenderChannel().getAdapterEngineName();
            // With one result, that channel is used as the base: it is renamed to the unique ID
            // and given the new module chain and description, then saved with true, as on the
            // other create paths. The change list is always activated here.
            if (CollectionUtils.isNotEmpty(foundXiChannels) && foundXiChannels.size() == 1) {
                CommunicationChannel xiSenderChannel = foundXiChannels.get(0);
                if (StringUtils.isNotEmpty(adapterEngineName)) {
                    xiSenderChannel.setAdapterEngineName(adapterEngineName);
                }
                xiSenderChannel.setCommunicationChannelID(xiChannelIdForCurrentICO);
                xiSenderChannel.getDescription().clear();
                xiSenderChannel.getDescription().add(description);
                ModuleProcess newModuleProcess = buildModuleProcessForXiSenderChannel(
                    moduleType, originalModulesForXiChannel, testWithTransmissionNumberModule
                );
                xiSenderChannel.setModuleProcess(newModuleProcess);
                communicationChannelClient.saveOrUpdate(connectionProperties, Collections.singletonList(xiSenderChannel), changeListID, true);
                activateChangeList = true;
                xiSenderChannelId = xiSenderChannel.getCommunicationChannelID();
            } else if (CollectionUtils.isNotEmpty(foundXiChannels) && foundXiChannels.size() == 2) {
                CommunicationChannel xiSenderChannel;
                // With two results, the channel whose ID is not the template's is the unique one:
                // if the first result matches the template, the second is taken.
                if (foundXiChannels.get(0).getCommunicationChannelID().getChannelID().equals(xiSenderChannelTemplate.getCommunicationChannelID().getChannelID())) {
                    xiSenderChannel = foundXiChannels.get(1);
                } else {
                    xiSenderChannel = foundXiChannels.get(0);
                }

                xiSenderChannel.getDescription().clear();
                xiSenderChannel.getDescription().add(description);

                ModuleProcess newModuleProcess = buildModuleProcessForXiSenderChannel(
                    moduleType, originalModulesForXiChannel, testWithTransmissionNumberModule
                );

                // An existing unique channel is saved only when its module chain or adapter engine
                // differs. The new description is set in memory but does not by itself cause a
                // save.
                boolean needToUpdateChannels = false;
                if (!checkModuleEquals(xiSenderChannel.getModuleProcess(), newModuleProcess)) {
                    xiSenderChannel.setModuleProcess(newModuleProcess);
                    needToUpdateChannels = true;
                }
                // StringUtils.equals accepts nulls, so a null engine name on the test object,
                // compared with a set one, counts as a change and clears the channel's engine
                // name.
                if (!StringUtils.equals(adapterEngineName, xiSenderChannel.getAdapterEngineName())) {
                    xiSenderChannel.setAdapterEngineName(adapterEngineName);
                    needToUpdateChannels = true;
                }
                if (needToUpdateChannels) {
                    communicationChannelClient.saveOrUpdate(connectionProperties, Collections.singletonList(xiSenderChannel), changeListID, false);
                    activateChangeList = true;
                    log.debug("XI Sender channel changes detected. Changelist will be activated.");
                }
                xiSenderChannelId = xiSenderChannel.getCommunicationChannelID();
            } else {
                throw new IllegalStateException("Common IRT Migration helper scenario wasn't found.");
            }

            // The ICO key is a clone of the template's key with only the interface namespace
            // replaced by "TESTING_" plus the same hash used for the channel.
            MessageHeaderID xiICOId = SerializationUtils.clone(xiICOTemplate.getIntegratedConfigurationID());
            xiICOId.setInterfaceNamespace(
                "TESTING_" + HashBuilder.init().append(testIntegrationObject.getId()).append(agentIntegrationObject.getId()).build()
            );
            List<IntegratedConfiguration> icoResult = integratedConfigurationClient.read(
                connectionProperties, Arrays.asList(xiICOTemplate.getIntegratedConfigurationID(), xiICOId)
            );

            // IllegalStateException is not caught by the DirectoryOperationException handler
            // below. It propagates, and the finally block reverts the list.
            if (CollectionUtils.isEmpty(icoResult)) {
                throw new IllegalStateException("Migration Helper ICO not found!");
            }
            // With one result, the template ICO becomes the unique one. Its inbound side points at
            // the unique sender channel; the first outbound entry is repointed only when an
            // adapter engine name is set, and otherwise keeps the template's receiver channel.
            if (CollectionUtils.isNotEmpty(icoResult) && icoResult.size() == 1) {
                IntegratedConfiguration xiICO = icoResult.get(0);
                xiICO.setIntegratedConfigurationID(xiICOId);
                xiICO.getDescription().clear();
                xiICO.getDescription().add(description);
                xiICO.getInboundProcessing().setCommunicationChannel(xiChannelIdForCurrentICO);
                if (StringUtils.isNotEmpty(adapterEngineName)) {
                    // The decentral agent is looked up by the adapter engine name under this
                    // agent, and its receiver channel ID is derived with the same suffix rule used
                    // when it was created.
                    Agent decentralAgent = agentService.getDecentralAgent(adapterEngineName, agent.getId(), agent.getOrganizationId(), true);
                    CommunicationChannel xiReceiverChannel = prepareXiChannel(decentralAgent, xiReceiverChannelTemplate);
                    xiICO.getOutboundProcessing().get(0).setCommunicationChannel(xiReceiverChannel.getCommunicationChannelID());
                }
                integratedConfigurationClient.saveOrUpdate(connectionProperties, Collections.singletonList(xiICO), changeListID, true);
                activateChangeList = true;
                log.debug("Unique XI ICO doesn't exist. Changelist will be activated.");
            } else if (CollectionUtils.isNotEmpty(icoResult) && icoResult.size() == 2) {
                IntegratedConfiguration xiICO;
                // With two results, the template is recognised by its interface namespace, and the
                // other ICO is the one that gets updated.
                if (icoResult.get(0).getIntegratedConfigurationID().getInterfaceNamespace().equals(xiICOTemplate.getIntegratedConfigurationID().getInterfaceNamespace())) {
                    xiICO = icoResult.get(1);
                } else {
                    xiICO = icoResult.get(0);
                }
                xiICO.getDescription().clear();
                xiICO.getDescription().add(description);

                boolean needToUpdateIcos = false;
                // Inbound and outbound channels are compared by CommunicationChannelID.equals, and
                // only a difference in either causes a save.
                if (!xiICO.getInboundProcessing().getCommunicationChannel().equals(xiChannelIdForCurrentICO)) {
                    xiICO.getInboundProcessing().setCommunicationChannel(xiChannelIdForCurrentICO);
                    needToUpdateIcos = true;
                }

                CommunicationChannel xiReceiverChannel;
                // For a central main agent, prepareXiChannel returns the template clone unchanged,
                // so the ICO points at the shared receiver channel.
                if (StringUtils.isNotEmpty(adapterEngineName)) {
                    Agent decentralAgent = agentService.getDecentralAgent(adapterEngineName, agent.getId(), agent.getOrganizationId(), true);
                    xiReceiverChannel = prepareXiChannel(
                        decentralAgent, xiReceiverChannelTemplate);
                } else {
                    xiReceiverChannel = prepareXiChannel(agent, xiReceiverChannelTemplate);
                }

                if (!xiICO.getOutboundProcessing().get(0).getCommunicationChannel().equals(xiReceiverChannel.getCommunicationChannelID())) {
                    xiICO.getOutboundProcessing().get(0).setCommunicationChannel(xiReceiverChannel.getCommunicationChannelID());
                    needToUpdateIcos = true;
                }

                if (needToUpdateIcos) {
                    integratedConfigurationClient.saveOrUpdate(connectionProperties, Collections.singletonList(xiICO), changeListID, false);
                    activateChangeList = true;
                    log.debug("ICO processing changes detected. Changelist will be activated.");
                }
            }
            // The same activation rule applies as in the common scenario: setting the ID to null
            // keeps the finally block from reverting an active list.
            if (activateChangeList) {
                changeListClient.activate(connectionProperties, changeListID);
                log.debug("Changelist with ID {}, Name {} was activated.", changeListID.getChangeListID(), changeListID.getName());
                changeListID = null;
            }
        } catch (DirectoryOperationException ex) {
            log.error(ExceptionHandler.handleDirectoryOperationException(ex, "Error occurred while updating Migration helper object"));
            throw new ApplicationException(ExceptionHandler.handleDirectoryOperationException(ex, "Error occurred while updating Migration helper object"));
        } finally {
            if (changeListID != null) {
                try {
                    changeListClient.revert(connectionProperties, changeListID);
                    log.debug("Changelist with ID {}, Name {} was reverted.", changeListID.getChangeListID(), changeListID.getName());
                } catch (DirectoryOperationException ex) {
                    log.error(ExceptionHandler.handleDirectoryOperationException(ex, "Error occurred while reverting changelist"));
                }
            }
        }
        // xiSenderChannelId is always assigned on this path, because the only other channel branch
        // throws.
        return new UpdateSpecialTestingScenarioResult(xiSenderChannelId, activateChangeList);
    }

    /**
     * Returns empty modules when the option is off or when no sender channel info was stored.
     * Otherwise it loads the stored channel payload and splits its modules.
     */
    private OriginalModulesForXiChannel extractOriginalModulesForXiChannel(ChannelInfo senderChannelInfo, boolean testWithAgentSenderModules, boolean batchMode) {
        OriginalModulesForXiChannel originalModulesForXiChannel;
        if (!testWithAgentSenderModules) {
            originalModulesForXiChannel = OriginalModulesForXiChannel.empty();
        } else if (senderChannelInfo == null) {
            log.debug("Option 'Test with modules on sender side' is enabled, but sender side modules were not saved during module addition on the Agent integration object. ");
            originalModulesForXiChannel = OriginalModulesForXiChannel.empty();
        } else {
            CommunicationChannel senderChannel = getChannelFromPayload(senderChannelInfo, batchMode);
            originalModulesForXiChannel = extractOriginalModulesForXiChannel(senderChannel);
        }

        return originalModulesForXiChannel;
    }

    /**
     * Splits a channel's module steps into those before and those after the adapter's default
     * inbound modules, and drops the default modules themselves, the IRT save and log steps, and
     * any ignored modules. For example, the steps [custom A, default B, IRT/SaveModule, custom C]
     * give before=[A] and after=[C].
     */
    OriginalModulesForXiChannel extractOriginalModulesForXiChannel(CommunicationChannel senderChannel) {
        try {

            // An adapter name with no entry in DEFAULT_MODULES falls back to the "DEFAULT" entry.
            // The left element holds several variants of the default module list, and their names
            // are merged into one set.
            String adapterName = senderChannel.getAdapterMetadata().getName();
            Set<String> allPossibleUniqueDefaultInboundModuleNames = new HashSet<>();
            List<List<IntegrationConstants.DefaultAdapters.Module>> defaultInboundModuleVariants =
                    IntegrationConstants.DefaultAdapters.DEFAULT_MODULES.containsKey(adapterName)
                            ? IntegrationConstants.DefaultAdapters.DEFAULT_MODULES.get(adapterName).getLeft()
                            : IntegrationConstants.DefaultAdapters.DEFAULT_MODULES.get("DEFAULT").getLeft();
            for (List<IntegrationConstants.DefaultAdapters.Module> defaultModules : defaultInboundModuleVariants) {
                allPossibleUniqueDefaultInboundModuleNames.addAll(IntegrationConstants.DefaultAdapters.Module.extractModuleNames(defaultModules));
            }
            List<ProcessStep> processStepsBeforeDefaultModules = new ArrayList<>();
            List<ProcessStep> processStepsAfterDefaultModules = new ArrayList<>();

            List<String> parameterGroupIdsBeforeDefaultModules = new ArrayList<>();
            List<String> parameterGroupIdsAfterDefaultModules = new ArrayList<>();

            boolean defaultAdapterModuleIsFound = false;
            // The flag changes once, at the first step whose name is a default module name; every
            // kept step after that point goes to the after lists.
            for (ProcessStep processStep : senderChannel.getModuleProcess().getProcessStep()) {
                if (allPossibleUniqueDefaultInboundModuleNames.contains(processStep.getModuleName())) {
                    defaultAdapterModuleIsFound = true;
                }

                // MessageLoggerBean is dropped only when its parameter group ID starts with
                // "irtLogStage"; other MessageLoggerBean steps are kept as custom modules.
                if (
                        !allPossibleUniqueDefaultInboundModuleNames.contains(processStep.getModuleName())
                                && !processStep.getModuleName().equals("IRT/SaveModule")
                                && (
                                !processStep.getModuleName().equals("localejbs/AF_Modules/MessageLoggerBean")
                                        || !processStep.getParameterGroupID().startsWith("irtLogStage")
                        )
                                && !ignoredModules.contains(processStep.getModuleName())
                ) {
                    if (!defaultAdapterModuleIsFound) {
                        processStepsBeforeDefaultModules.add(processStep);
                        parameterGroupIdsBeforeDefaultModules.add(processStep.getParameterGroupID());
                    } else {
                        processStepsAfterDefaultModules.add(processStep);
                        parameterGroupIdsAfterDefaultModules.add(processStep.getParameterGroupID());
                    }
                }
            }

            List<ParameterGroup> parametersBeforeDefaultModules = new ArrayList<>();
            List<ParameterGroup> parametersAfterDefaultModules = new ArrayList<>();
            // Parameter groups are matched by ID and keep the channel's group order. A group whose
            // ID belongs to no kept step is dropped, and an ID present in both lists goes to the
            // before list.
            for (ParameterGroup parameterGroup : senderChannel.getModuleProcess().getParameterGroup()) {
                if (parameterGroupIdsBeforeDefaultModules.contains(parameterGroup.getParameterGroupID())) {
                    parametersBeforeDefaultModules.add(parameterGroup);
                } else if (parameterGroupIdsAfterDefaultModules.contains(parameterGroup.getParameterGroupID())) {
                    parametersAfterDefaultModules.add(parameterGroup);
                }
            }

            return new OriginalModulesForXiChannel(
                processStepsBeforeDefaultModules,
                processStepsAfterDefaultModules,
                parametersBeforeDefaultModules,
                parametersAfterDefaultModules
            );
        } catch (Exception ex) {
            // Any failure, including a missing adapter metadata or module process, is wrapped in
            // ApplicationException with the original as the cause.
            throw new ApplicationException("Error occurred while extracting original sender channel modules for XI channel: " + ex.getMessage(), ex);
        }
    }


    /**
     * Returns a deep copy of the template. For a decentral agent, the channel ID gets the agent's
     * system ID as a suffix and the adapter engine name is set to the agent's label.
     */
    private CommunicationChannel prepareXiChannel(Agent agent, CommunicationChannel channelTemplate) {
        CommunicationChannel communicationChannel = SerializationUtils.clone(channelTemplate);

        if (!agent.getDeserializedAdditionalData().isDecentralAdapterEngine()) {
            return communicationChannel;
        }

        // Dashes become underscores, so a channel "CH" for system "A-1" becomes "CH_A_1".
        String agentSystemId = agent.getSystemId().replace("-", "_");
        CommunicationChannelID communicationChannelID = communicationChannel.getCommunicationChannelID();
        communicationChannelID.setChannelID(addSystemIdAsPostfix(communicationChannelID.getChannelID(), agentSystemId));
        updateAdapterEngineNameIfNecessary(communicationChannel, agent);
        return communicationChannel;
    }

    /**
     * Has effect only for decentral agents and keeps the template's engine name when the label is
     * null.
     */
    private void updateAdapterEngineNameIfNecessary(CommunicationChannel communicationChannel, Agent agent) {
        if (!agent.getDeserializedAdditionalData().isDecentralAdapterEngine()) {
            return;
        }
        String decentralAdapterEngineLabel = agent.getDeserializedAdditionalData().getDecentralAdapterEngineSettings().getDecentralAdapterEngineLabel();
        if (decentralAdapterEngineLabel != null) {
            communicationChannel.setAdapterEngineName(decentralAdapterEngineLabel);
        }
    }

    /**
     * Returns a deep copy of the ICO template. For a central agent it is unchanged and keeps the
     * template's own channels, so the two passed IDs are used only for decentral agents.
     */
    private IntegratedConfiguration prepareXiICO(
        Agent agent,
        CommunicationChannelID senderCommunicationChannelID,
        CommunicationChannelID receiverCommunicationChannelID
    ) {
        IntegratedConfiguration xiICO = SerializationUtils.clone(xiICOTemplate);

        if (!agent.getDeserializedAdditionalData().isDecentralAdapterEngine()) {
            return xiICO;
        }

        String agentSystemId = agent.getSystemId().replace("-", "_");

        MessageHeaderID integratedConfigurationID = xiICO.getIntegratedConfigurationID();
        // The namespace, the name and the first receiver rule's operation all get the same suffix,
        // which keeps each decentral agent's ICO distinct from the template's.
        integratedConfigurationID.setInterfaceNamespace(addSystemIdAsPostfix(integratedConfigurationID.getInterfaceNamespace(), agentSystemId));
        integratedConfigurationID.setInterfaceName(addSystemIdAsPostfix(integratedConfigurationID.getInterfaceName(), agentSystemId));

        xiICO.getInboundProcessing().setCommunicationChannel(senderCommunicationChannelID);

        // This requires at least one receiver interface with at least one rule, and at least one
        // outbound processing entry; otherwise get(0) throws.
        IntegratedConfigurationReceiverInterfaceRule integratedConfigurationReceiverInterfaceRule = xiICO.getReceiverInterfaces().get(0).getReceiverInterfaceRule().get(0);
        integratedConfigurationReceiverInterfaceRule.setOperation(addSystemIdAsPostfix(integratedConfigurationReceiverInterfaceRule.getOperation(), agentSystemId));

        xiICO.getOutboundProcessing().get(0).setCommunicationChannel(receiverCommunicationChannelID);

        return xiICO;
    }

    /**
     * Follows the stored channel's tracked object to its blob entry and parses it back into a
     * CommunicationChannel. Any failure becomes IllegalStateException naming the channel ID.
     */
    private CommunicationChannel getChannelFromPayload(ChannelInfo channelInfo, boolean batchMode) {
        try {
            TrackedObject channelTrackedObject = trackedObjectDao.getById(channelInfo.getTrackedObjectId(), batchMode);
            BlobStoreEntry channelPayloadEntry = blobStoreEntryDao.getById(channelTrackedObject.getPayloadId(), batchMode);
            // The entry is decompressed in place before getPayload, so the deserializer receives
            // the uncompressed data.
            channelPayloadEntry.decompress();
            return IntegrationDirectoryUtils.deserializeCommunicationChannel(channelPayloadEntry.getPayload());
        } catch (Exception ex) {
            throw new IllegalStateException(String.format("Couldn't parse payload for channel %s", channelInfo.getChannelID()), ex);
        }
    }

    /**
     * Joins with an underscore, so "XI_Sender" and "PI_01" give "XI_Sender_PI_01".
     */
    private String addSystemIdAsPostfix(String oldValue, String agentSystemId) {
        return String.format("%s_%s", oldValue, agentSystemId);
    }

    /**
     * Creates a missing channel from the prepared template, and for an existing sender channel
     * replaces it when its module chain differs from the default chain; an existing receiver
     * channel is never touched. Returns whether anything was saved. The template argument is the
     * clone from prepareXiChannel, so changing it leaves the bean untouched.
     */
    private boolean checkAndUpdateXIChannels(
        IntegrationConstants.ModuleType moduleType,
        List<CommunicationChannel> channels,
        String softwareComponentVersionId,
        ConnectionProperties connectionProperties,
        ChangeListID changeListID,
        CommunicationChannel xiChannelTemplate
    ) throws DirectoryOperationException {
        if (CollectionUtils.isEmpty(channels)) {
            // The version ID is set on every newly created channel; only sender channels also get
            // a module chain.
            xiChannelTemplate.getAdapterMetadata().setSoftwareComponentVersionID(softwareComponentVersionId);
            if (xiChannelTemplate.getDirection().equals(CommunicationChannelDirection.SENDER)) {
                ModuleProcess newModuleProcess = buildModuleProcessForXiSenderChannel(moduleType, OriginalModulesForXiChannel.empty(), false);
                xiChannelTemplate.setModuleProcess(newModuleProcess);
            }
            communicationChannelClient.saveOrUpdate(
                connectionProperties, Collections.singletonList(xiChannelTemplate), changeListID, true
            );
            return true;
        } else if (xiChannelTemplate.getDirection().equals(CommunicationChannelDirection.SENDER)) {
            // Only the first read result is compared, using a default chain built without original
            // modules and without the transmission-number module.
            CommunicationChannel xiChannel = channels.get(0);
            ModuleProcess newModuleProcess = buildModuleProcessForXiSenderChannel(moduleType, OriginalModulesForXiChannel.empty(), false);
            if (!checkModuleEquals(xiChannel.getModuleProcess(), newModuleProcess)) {
                // The prepared template, not the channel read back, is saved, so every field on
                // the directory takes the template's value, not just the module chain and the
                // version ID.
                xiChannelTemplate.setModuleProcess(newModuleProcess);
                xiChannelTemplate.getAdapterMetadata().setSoftwareComponentVersionID(softwareComponentVersionId);
                communicationChannelClient.saveOrUpdate(connectionProperties, Collections.singletonList(xiChannelTemplate), changeListID, false);
                return true;
            }
            return false;
        }
        // Returned for an existing receiver channel.
        return false;
    }

    /**
     * Steps and their parameter groups are appended in the same order: stage 1 logging, optional
     * transmission-number module, original modules before the adapter, the XI sender adapter call,
     * original modules after the adapter, and stage 4 logging. A module type that is neither
     * IRT_MODULE nor SAP_LOG_MODULE gets no logging steps.
     */
    private ModuleProcess buildModuleProcessForXiSenderChannel(IntegrationConstants.ModuleType moduleType,
                                                               OriginalModulesForXiChannel originalModulesForXiChannel,
                                                               boolean testWithTransmissionNumberModule) {
        ModuleProcess newModuleProcess = new ModuleProcess();
        if (moduleType == IntegrationConstants.ModuleType.IRT_MODULE) {
            newModuleProcess.getProcessStep().add(IntegrationConstants.SaveModule.getStage1());
            newModuleProcess.getParameterGroup().add(IntegrationConstants.SaveModule.getStage1ParameterGroup(IntegrationObjectType.ICO));
        } else if (moduleType == IntegrationConstants.ModuleType.SAP_LOG_MODULE) {
            newModuleProcess.getProcessStep().addAll(IntegrationConstants.SapLogModule.getStage1ForMigrationHelperScenario());
            newModuleProcess.getParameterGroup().addAll(IntegrationConstants.SapLogModule.getStage1ParameterGroupForMigrationHelperScenario());
        }

        if (testWithTransmissionNumberModule) {
            newModuleProcess.getProcessStep().add(IntegrationConstants.AdditionalModule.getTransmissionNumberModule());
            newModuleProcess.getParameterGroup().add(IntegrationConstants.AdditionalModule.getTransmissionNumberModuleParameterGroup());
        }

        newModuleProcess.getProcessStep().addAll(originalModulesForXiChannel.getModulesBeforeDefaultAdapter());
        newModuleProcess.getParameterGroup().addAll(originalModulesForXiChannel.getParametersBeforeDefaultAdapter());

        // The adapter call step is always present, and it is the point around which the original
        // modules are split.
        newModuleProcess.getProcessStep().add(IntegrationConstants.SaveModule.getXISenderCallSapAdapter());
        newModuleProcess.getParameterGroup().add(IntegrationConstants.SaveModule.getXISenderCallSapAdapterParameterGroup());

        newModuleProcess.getProcessStep().addAll(originalModulesForXiChannel.getModulesAfterDefaultAdapter());
        newModuleProcess.getParameterGroup().addAll(originalModulesForXiChannel.getParametersAfterDefaultAdapter());

        if (moduleType == IntegrationConstants.ModuleType.IRT_MODULE) {
            newModuleProcess.getProcessStep().add(IntegrationConstants.SaveModule.getStage4());
            newModuleProcess.getParameterGroup().add(IntegrationConstants.SaveModule.getStage4ParameterGroup());
        } else if (moduleType == IntegrationConstants.ModuleType.SAP_LOG_MODULE) {
            newModuleProcess.getProcessStep().addAll(IntegrationConstants.SapLogModule.getStage4ForMigrationHelperScenario());
            newModuleProcess.getParameterGroup().addAll(IntegrationConstants.SapLogModule.getStage4ParameterGroupForMigrationHelperScenario());
        }
        return newModuleProcess;
    }

    /**
     * Holds the agent channel's modules and parameter groups split around the default adapter
     * module, as input for buildModuleProcessForXiSenderChannel.
     */
    @Getter
    @AllArgsConstructor
    static class OriginalModulesForXiChannel {

        private List<ProcessStep> modulesBeforeDefaultAdapter;
        private List<ProcessStep> modulesAfterDefaultAdapter;

        private List<ParameterGroup> parametersBeforeDefaultAdapter;
        private List<ParameterGroup> parametersAfterDefaultAdapter;

        /**
         * Four new lists, so the builder appends nothing from the original channel.
         */
        public static OriginalModulesForXiChannel empty() {
            return new OriginalModulesForXiChannel(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
        }

        /**
         * These explicit getters take the place of the ones Lombok would generate. They replace a
         * null list with an empty one, so the builder can call addAll without null checks.
         */
        public List<ProcessStep> getModulesBeforeDefaultAdapter() {
            if (modulesBeforeDefaultAdapter == null) {
                modulesBeforeDefaultAdapter = new ArrayList<>();
            }
            return modulesBeforeDefaultAdapter;
        }

        public List<ProcessStep> getModulesAfterDefaultAdapter() {
            if (modulesAfterDefaultAdapter == null) {
                modulesAfterDefaultAdapter = new ArrayList<>();
            }
            return modulesAfterDefaultAdapter;
        }

        public List<ParameterGroup> getParametersBeforeDefaultAdapter() {
            if (parametersBeforeDefaultAdapter == null) {
                parametersBeforeDefaultAdapter = new ArrayList<>();
            }
            return parametersBeforeDefaultAdapter;
        }

        public List<ParameterGroup> getParametersAfterDefaultAdapter() {
            if (parametersAfterDefaultAdapter == null) {
                parametersAfterDefaultAdapter = new ArrayList<>();
            }
            return parametersAfterDefaultAdapter;
        }
    }
}
