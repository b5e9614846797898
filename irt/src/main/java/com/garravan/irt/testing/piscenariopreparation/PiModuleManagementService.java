/*
 * Adds or removes the IRT save and logging modules in communication channel module chains on a
 * directory agent, and records the outcome in a shared scenario preparation result. The inherited
 * preparation flow calls fetchCommunicationChannelModel, which sorts each channel into the
 * request's with-password or without-password list. updateChangedChannelsAndResultEntry, bound to
 * a Camel message body, then pushes both lists to the directory while holding a
 * Hazelcast-coordinated callback on the result keyed by the owner request id. Channels without
 * passwords are saved through the web service into a shared active changelist. Channels with
 * passwords go through HMI, and the changelists that HMI leaves open are found afterwards and
 * activated, or reverted when activation fails.
 */
package com.garravan.irt.testing.piscenariopreparation;

import com.garravan.commons.Utils;
import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.BusinessComponentClient;
import com.garravan.integration.directory.ChangeListClient;
import com.garravan.integration.directory.CommunicationChannelClient;
import com.garravan.integration.directory.IntegratedConfiguration750Client;
import com.garravan.integration.directory.IntegratedConfigurationClient;
import com.garravan.integration.directory.ReceiverAgreementClient;
import com.garravan.integration.directory.SenderAgreementClient;
import com.garravan.integration.directory.dto.ChangeListGetObjectIdentifiersOut;
import com.garravan.integration.directory.dto.ChangeListID;
import com.garravan.integration.directory.dto.CommunicationChannel;
import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.integration.directory.dto.RestrictedGenericProperty;
import com.garravan.integration.directory.exception.DirectoryOperationException;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.MissingDependenciesException;
import com.garravan.irt.common.exception.ModuleWithPwdChangeException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.ChannelInfo;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.ProMessagesRetrievingWay;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.framework.util.HazelcastUtils;
import com.garravan.irt.pro.dto.prodcomponent.AddOrRemoveProModuleRequest;
import com.garravan.irt.pro.dto.prodcomponent.ScenarioUpdateRequest;
import com.garravan.irt.pro.ejbclient.ChangeListMgmtBeanClient;
import com.garravan.irt.pro.integration.directoryutils.DirectoryUtilsClient;
import com.garravan.irt.pro.integration.util.ExceptionHandler;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;
import com.garravan.irt.service.IntegrationObjectService;
import com.garravan.irt.testing.piscenariopreparation.audit.PiScenarioPreparationAuditProcessor;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;
import com.sap.aii.ib.core.clmgmt.ChangeListData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.xml.bind.JAXBException;

import org.apache.camel.Body;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PiModuleManagementService extends PiScenarioPreparationService {

    private static final Logger log = LoggerFactory.getLogger(PiModuleManagementService.class);

    /**
     * Optional dependency because of required = false, so it may be null; only the
     * non-AGENT_COMPONENT changelist lookup needs it, and that lookup rejects a null client with
     * MissingDependenciesException.
     */
    private final ChangeListMgmtBeanClient changeListMgmtBeanClient;

    public PiModuleManagementService(IntegrationObjectService integrationObjectService,
                                     IntegratedConfigurationClient integratedConfigurationClient,
                                     IntegratedConfiguration750Client integratedConfiguration750Client,
                                     SenderAgreementClient senderAgreementClient,
                                     ReceiverAgreementClient receiverAgreementClient,
                                     CommunicationChannelClient communicationChannelClient,
                                     BusinessComponentClient businessComponentClient,
                                     ChangeListClient changeListClient,
                                     TrackedObjectDao trackedObjectDao,
                                     BlobStoreEntryDao blobStoreEntryDao,
                                     AgentDao agentDao,
                                     DirectoryUtilsClient directoryUtilsClient,
                                     PiScenarioPreparationAuditProcessor piScenarioPreparationAuditProcessor,
                                     HazelcastInstance hazelcastInstance,
                                     @Autowired(required = false) ChangeListMgmtBeanClient changeListMgmtBeanClient) {
        // Every shared client, DAO and the Hazelcast instance are handed to the base class; the
        // protected fields used below, such as communicationChannelClient, changeListClient and
        // hazelcastInstance, come from there.
        super(
            integrationObjectService,
            integratedConfigurationClient,
            integratedConfiguration750Client,
            senderAgreementClient,
            receiverAgreementClient,
            communicationChannelClient,
            businessComponentClient,
            changeListClient,
            trackedObjectDao,
            blobStoreEntryDao,
            agentDao,
            directoryUtilsClient,
            piScenarioPreparationAuditProcessor,
            hazelcastInstance
        );
        this.changeListMgmtBeanClient = changeListMgmtBeanClient;
    }

    /**
     * Processes one channel update step for one integration object and folds its outcome into the
     * result stored under the item's owner request id. Failures are rethrown rather than recorded,
     * so on any exception the result item is neither updated nor written back.
     */
    public void updateChangedChannelsAndResultEntry(@Body ScenarioPreparationResult.ScenarioUpdateResultItem scenarioUpdateResultItem) {
        log.debug("#updateChangedChannelsAndResultEntry(ScenarioUpdateResultItem scenarioUpdateResultItem): {}", scenarioUpdateResultItem);
        // The map name must match the one used by the code that created the result, or the owner
        // request id will not be found.
        IMap<String, ScenarioPreparationResult> scenarioPreparationResultMap = hazelcastInstance.getMap("scenarioPreparationResultMap");
        // The request entry must be an AddOrRemoveProModuleRequest; any other request type fails
        // here with ClassCastException before the map is touched.
        AddOrRemoveProModuleRequest request = (AddOrRemoveProModuleRequest) scenarioUpdateResultItem.getRequestEntry();
        // Passes the map, the owner request id as key and the callback below, together with a
        // 5-minute wait and two error texts that refer to a lock timeout and an interruption.
        HazelcastUtils.processSynchronizedCallbackWithHazelcastMap(
            scenarioPreparationResultMap,
            scenarioUpdateResultItem.getOwnerRequestId(),
            (scenarioPreparationResult, synchronizedMap) -> {
                try {
                    // Password channels can only be changed through HMI when the request allows
                    // it; otherwise the whole request is refused with a dedicated exception that
                    // the catch below passes through unchanged.
                    if (!request.isUpdateChannelsWithPassword() && CollectionUtils.isNotEmpty(request.getChannelsToUpdateWithPasswordProperties())) {
                        throw new ModuleWithPwdChangeException("Some channels have password parameters in the module chain");
                    }
                    // With no channels of either kind there is nothing to send, so the object and
                    // its additional objects count as updated at once, and both update branches
                    // below are skipped because their lists are empty.
                    if (CollectionUtils.isEmpty(request.getChannelsToUpdateWithoutPasswordProperties()) && CollectionUtils.isEmpty(request.getChannelsToUpdateWithPasswordProperties())) {
                        scenarioPreparationResult.getSuccessfullyUpdatedIntegrationObjectIds().add(request.getIntegrationObjectId());
                        if (CollectionUtils.isNotEmpty(request.getAdditionalIntegrationObjects())) {
                            scenarioPreparationResult.getSuccessfullyUpdatedIntegrationObjectIds().addAll(
                                Utils.getValuesList(request.getAdditionalIntegrationObjects(), AbstractEntity::getId)
                            );
                        }
                    }
                    // Password channels are handled before the others, so a conflict or HMI
                    // failure there stops the request before any web service save into the active
                    // changelist.
                    if (CollectionUtils.isNotEmpty(request.getChannelsToUpdateWithPasswordProperties())) {
                        updateChannelsWithPasswords(request, scenarioPreparationResult);
                    }
                    if (CollectionUtils.isNotEmpty(request.getChannelsToUpdateWithoutPasswordProperties())) {
                        updateChannelsWithoutPasswords(request, scenarioPreparationResult);
                    }
                } catch (DirectoryOperationException ex) {
                    log.error(
                        ExceptionHandler.handleDirectoryOperationException(ex, "Error occurred while updating modules:"),
                        ex
                    );
                    // Directory errors are logged and rethrown with the same message built by
                    // ExceptionHandler, wrapped in ApplicationException.
                    throw new ApplicationException(
                        ExceptionHandler.handleDirectoryOperationException(ex, "Error occurred while updating modules:"),
                        ex
                    );
                } catch (ModuleWithPwdChangeException ex) {
                    // Rethrown without wrapping so callers can still tell a password-module
                    // refusal from a general failure.
                    throw ex;
                } catch (Exception ex) {
                    log.error("Error occurred while updating modules for integration object " + request.getIntegrationObject().getId() + ": " + ex.getMessage(), ex);
                    // Any other failure, including the IllegalArgumentException for agents limited
                    // to manual updates, is wrapped with its message appended after a line break.
                    throw new ApplicationException("Error occurred while updating modules: \n" + ex.getMessage(), ex);
                }
                // Reached only when no exception was thrown; the changed result is written back
                // under its own request id so the updates are stored in the distributed map and
                // not only in this local copy.
                scenarioPreparationResult.updateResultItemInTheList(scenarioUpdateResultItem);
                scenarioPreparationResultMap.put(scenarioPreparationResult.getRequestId(), scenarioPreparationResult);
            }, 5L, TimeUnit.MINUTES,
            String.format("Couldn't acquire a lock for ModulesUpdateResult %s while updating changed channels. Time elapsed.", scenarioUpdateResultItem.getOwnerRequestId()),
            String.format("Interrupted exception occurred while updating changed channels. ModulesUpdate request id: %s.", scenarioUpdateResultItem.getOwnerRequestId())
        );

    }

    /**
     * Saves this request's non-password channels into the shared active changelist and returns how
     * many channels were newly saved, or 0 when all of them were already handled. The changelist
     * info is shared by the requests of the same result, which is why channel ids are deduplicated
     * against processedChannelIds: if channels A and B arrive and A was saved by an earlier
     * request, only B is saved and 1 is returned.
     */
    private int updateChannelsWithoutPasswords(AddOrRemoveProModuleRequest request,
                                               ScenarioPreparationResult scenarioPreparationResult) throws DirectoryOperationException {
        log.debug("updateChannelsWithoutPasswords(AddOrRemoveProModuleRequest request, ModulesUpdateResult modulesUpdateResult): {}, {}", request, scenarioPreparationResult);

        ScenarioPreparationResult.ChangelistInfo changelistInfo = getOrCreateChangelistInfo(scenarioPreparationResult, request);

        // also we need to check, allowed or not to do changes in this agent for the manual updates
        if (!scenarioPreparationResult.isManualRequest() && request.getAgent().getDeserializedAdditionalData().isOnlyManualModulesAndLoggingConfigurationUpdate()) {
            throw new IllegalArgumentException(
                String.format(
                    "Operation is not allowed for agent %s because only manual modules update is enabled for it",
                    request.getAgent().getSystemId()
                )
            );
        }

        List<CommunicationChannel> communicationChannelsToUpdate = new ArrayList<>();
        List<CommunicationChannelID> communicationChannelIdsToUpdate = new ArrayList<>();
        request.getChannelsToUpdateWithoutPasswordProperties().forEach(
            communicationChannel -> {
                // A channel is taken only once per changelist info; it is marked processed and
                // added to the active changelist before the save, and its operation type is stored
                // per agent.
                if (!changelistInfo.getProcessedChannelIds().contains(communicationChannel.getCommunicationChannelID())) {
                    communicationChannelIdsToUpdate.add(communicationChannel.getCommunicationChannelID());
                    communicationChannelsToUpdate.add(communicationChannel);

                    changelistInfo.getProcessedChannelIds().add(communicationChannel.getCommunicationChannelID());
                    changelistInfo.getChannelIdsInCurrentActiveChangelist().add(communicationChannel.getCommunicationChannelID());
                    // Requires that agentIdToChannelUpdateOperationType already holds an inner map
                    // for this changelist's agent, since get is dereferenced directly.
                    scenarioPreparationResult.getAgentIdToChannelUpdateOperationType().get(changelistInfo.getAgent().getId()).put(communicationChannel.getCommunicationChannelID(), request.getOperationType());
                }
            }
        );

        // The object and its additional objects are recorded as covered by the active changelist
        // even when every channel was a duplicate, so they share the outcome of that changelist.
        changelistInfo.getIntegrationObjectIdsWhichAreCoveredByActiveChangelist().add(request.getIntegrationObjectId());
        if (CollectionUtils.isNotEmpty(request.getAdditionalIntegrationObjects())) {
            request.getAdditionalIntegrationObjects().forEach(
                additionalIntegrationObject -> changelistInfo.getIntegrationObjectIdsWhichAreCoveredByActiveChangelist().add(additionalIntegrationObject.getId())
            );
        }

        // Nothing new to save: the open-changelist check, the save and activation are all skipped.
        if (CollectionUtils.isEmpty(communicationChannelIdsToUpdate)) {
            return 0;
        }

        // Channels already changed in other open changelists cannot be saved into the active one;
        // for example, if B is both to be saved and listed in channelIdsFromOpenChangeLists, the
        // call fails naming B and nothing is saved.
        if (CollectionUtils.isNotEmpty(changelistInfo.getChannelIdsFromOpenChangeLists())) {
            List<CommunicationChannelID> failedChannels = new ArrayList<>();
            for (CommunicationChannelID channelIdFromOpenChangeList : changelistInfo.getChannelIdsFromOpenChangeLists()) {
                if (communicationChannelIdsToUpdate.contains(channelIdFromOpenChangeList)) {
                    failedChannels.add(channelIdFromOpenChangeList);
                }
            }
            if (!failedChannels.isEmpty()) {
                throw new ApplicationException(
                    String.format("Couldn't process update for channels %s, because they are already changed in some open changelists. Activate or reject these changelists and try again.", failedChannels)
                );
            }
        }

        // All newly taken channels are saved in one call into the active changelist held by the
        // changelist info.
        communicationChannelClient.saveOrUpdate(
            IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(request.getAgent()),
            communicationChannelsToUpdate,
            changelistInfo.getActiveChangelist(),
            false
        );
        // Keeps a running object count for the active changelist, for example 3 already present
        // plus 2 saved now gives 5.
        changelistInfo.setObjectsCountInTheActiveChangelist(
            changelistInfo.getObjectsCountInTheActiveChangelist() + communicationChannelIdsToUpdate.size()
        );

        // Activation happens here only when the changelist info asks for it; otherwise the
        // channels stay in the active changelist for a later step.
        if (changelistInfo.isActivateChangelist()) {
            activateChangelist(changelistInfo, scenarioPreparationResult);
        }
        return communicationChannelIdsToUpdate.size();
    }

    /**
     * Updates channels whose module chains hold password parameters through HMI, which stores the
     * change in a changelist that this code does not create. The channels must not be in any open
     * changelist beforehand, because afterwards the changelists produced by HMI are found by
     * looking for open changelists that contain these channel ids.
     */
    private void updateChannelsWithPasswords(AddOrRemoveProModuleRequest request,
                                             ScenarioPreparationResult scenarioPreparationResult) throws IOException, JAXBException, DirectoryOperationException {
        log.debug("#updateChannelsWithPasswords(AddOrRemoveProModuleRequest request): {}", request);

        // also we need to check, allowed or not to do changes in this agent for the manual updates
        if (!scenarioPreparationResult.isManualRequest() && request.getAgent().getDeserializedAdditionalData().isOnlyManualModulesAndLoggingConfigurationUpdate()) {
            throw new IllegalArgumentException(
                String.format(
                    "Operation is not allowed for agent %s because only manual modules update is enabled for it",
                    request.getAgent().getSystemId()
                )
            );
        }

        // The same id list is used for both lookups and for the error messages, so the before and
        // after checks compare the same channels.
        List<CommunicationChannelID> processedCommunicationChannelIds = Utils.getValuesList(request.getChannelsToUpdateWithPasswordProperties(), CommunicationChannel::getCommunicationChannelID);
        List<String> matchedChangelistIds = fetchOpenChangeListIdsWhichIncludesProvidedChannelIds(
            request.getAgent(),
            request.getProMessagesRetrievingWay(),
            processedCommunicationChannelIds
        );

        // Any open changelist already holding one of these channels would be mixed up with the HMI
        // changelist in the second lookup, so the update is refused.
        if (CollectionUtils.isNotEmpty(matchedChangelistIds)) {
            throw new ApplicationException(
                String.format("Couldn't process update for channels %s, because some of them are already changed in open changelists %s. Activate or reject these changelists and try again.", processedCommunicationChannelIds, matchedChangelistIds)
            );
        }

        communicationChannelClient.updateChannelsModuleChainThroughHmi(
            IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(request.getAgent()),
            request.getChannelsToUpdateWithPasswordProperties()
        );

        // Records the operation type per channel under the request's agent id; the map for that
        // agent must already exist. The value returned by put, the previous type, is kept in a
        // local variable.
        request.getChannelsToUpdateWithPasswordProperties().forEach(
            channel -> {
                ScenarioUpdateRequest.OperationType type = scenarioPreparationResult.getAgentIdToChannelUpdateOperationType().get(request.getAgentId()).put(channel.getCommunicationChannelID(), request.getOperationType());
            }
        );

        // Second lookup, after the HMI update, to find the changelists that update left open.
        matchedChangelistIds = fetchOpenChangeListIdsWhichIncludesProvidedChannelIds(
            request.getAgent(),
            request.getProMessagesRetrievingWay(),
            processedCommunicationChannelIds
        );

        // If HMI left no open changelist with these channels, the update cannot be confirmed or
        // activated, so the request fails.
        if (CollectionUtils.isEmpty(matchedChangelistIds)) {
            throw new ApplicationException(
                String.format("Open changelists were not found after %s channels update through HMI.", processedCommunicationChannelIds)
            );
        }
        // Without activation the objects count as updated while the changes remain in the open
        // changelists found above, and no post-synchronization flag or audit entry is recorded.
        if (!request.isActivateChangeList()) {
            scenarioPreparationResult.getSuccessfullyUpdatedIntegrationObjectIds().add(request.getIntegrationObjectId());
            scenarioPreparationResult.getSuccessfullyUpdatedIntegrationObjectIds().addAll(
                Utils.getValuesList(request.getAdditionalIntegrationObjects(), AbstractEntity::getId)
            );
            return;
        }
        // Each matched changelist is activated in turn; a failure on one stops the loop and leaves
        // the later ones untouched.
        for (String matchedChangelistId : matchedChangelistIds) {
            ChangeListID changeList = new ChangeListID();
            changeList.setChangeListID(matchedChangelistId);
            // Stays true unless activate returns normally, so the finally block reverts the
            // changelist exactly when activation throws; the original exception still propagates
            // after the revert.
            boolean revertChangeList = true;
            try {
                changeListClient.activate(IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(request.getAgent()), changeList);
                revertChangeList = false;
                scenarioPreparationResult.getSuccessfullyUpdatedIntegrationObjectIds().add(request.getIntegrationObjectId());
                scenarioPreparationResult.getSuccessfullyUpdatedIntegrationObjectIds().addAll(
                    Utils.getValuesList(request.getAdditionalIntegrationObjects(), AbstractEntity::getId)
                );
                // Marks the agent for post-synchronization only after a successful activation.
                scenarioPreparationResult.getAgentIdToNeedToPerformPostSynchronization().put(request.getAgentId(), true);
                // Each channel of the request is audited with the operation type, the agent and
                // the user who ran the preparation.
                request.getChannelsToUpdateWithPasswordProperties().forEach(
                    channel -> piScenarioPreparationAuditProcessor.registerChannelUpdate(request.getOperationType(), channel.getCommunicationChannelID(), request.getAgent(), scenarioPreparationResult.getExecutedBy())
                );
            } finally {
                if (revertChangeList) {
                    // A failed revert is only logged, so the activation exception, not the revert
                    // error, reaches the caller.
                    try {
                        changeListClient.revert(IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(request.getAgent()), changeList);
                    } catch (DirectoryOperationException ex) {
                        log.error(ExceptionHandler.handleDirectoryOperationException(ex, "Error occurred while reverting changelist: "), ex);
                    }
                }
            }
        }
    }

    /**
     * Returns the ids of open changelists that contain at least one of the given channels, using
     * the lookup that fits the agent's retrieval way. AGENT_COMPONENT uses the directory utils
     * client; every other value, including null since equals on the constant returns false for it,
     * uses the changelist management client. Any exception, including
     * MissingDependenciesException, is rethrown as ApplicationException with the root cause in its
     * message.
     */
    private List<String> fetchOpenChangeListIdsWhichIncludesProvidedChannelIds(Agent agent,
                                                                               ProMessagesRetrievingWay proMessagesRetrievingWay,
                                                                               List<CommunicationChannelID> channelIds) {
        try {
            if (ProMessagesRetrievingWay.AGENT_COMPONENT.equals(proMessagesRetrievingWay)) {
                return fetchOpenChangeListIdsWhichIncludesProvidedChannelIdsViaDirectoryUtilsClient(
                    IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(agent),
                    channelIds
                );
            } else {
                return fetchOpenChangeListIdsWhichIncludesProvidedChannelIdsViaChangeListMgmtBeanClient(agent, channelIds);
            }
        } catch (Exception ex) {
            String errorMsg = "Error occurred while fetching channel ids from open changelists: " + ExceptionUtils.getRootCause(ex);
            log.error(errorMsg, ex);
            throw new ApplicationException(errorMsg, ex);
        }
    }

    /**
     * Lists the open changelists by creator on the connection, reads each one's object identifiers
     * and keeps it when its channel ids overlap the given ids. A changelist that cannot be read is
     * logged as a warning and skipped, so the search goes on but that changelist is never reported
     * as a match.
     */
    private List<String> fetchOpenChangeListIdsWhichIncludesProvidedChannelIdsViaDirectoryUtilsClient(ConnectionProperties connectionProperties, List<CommunicationChannelID> channelIds) {
        List<String> matchedChangelistIds = new ArrayList<>();
        List<String> openChangeLists = directoryUtilsClient.queryOpenChangeListsByCreator(connectionProperties);
        for (String openChangeListId : openChangeLists) {
            try {
                ChangeListGetObjectIdentifiersOut objectIdentifiers = changeListClient.getObjectIdentifiers(connectionProperties, openChangeListId);
                if (CollectionUtils.isNotEmpty(CollectionUtils.intersection(objectIdentifiers.getCommunicationChannelID(), channelIds))) {
                    matchedChangelistIds.add(openChangeListId);
                }
            } catch (DirectoryOperationException ex) {
                String errorMsg = ExceptionHandler.handleDirectoryOperationException(ex, "Error occurred while processing opened changelist " + openChangeListId + ": ");
                log.warn(errorMsg);
            }
        }
        return matchedChangelistIds;
    }

    /**
     * Same matching as the directory utils variant, but through the optional changelist management
     * client for integration directory changelists opened by the agent's user name.
     */
    private List<String> fetchOpenChangeListIdsWhichIncludesProvidedChannelIdsViaChangeListMgmtBeanClient(Agent agent, List<CommunicationChannelID> channelIds) {
        if (changeListMgmtBeanClient == null) {
            throw new MissingDependenciesException(
                agent.getUrl(),
                "Management of modules with passwords is not available because at least one of the required dependencies is missing."
            );
        }
        List<String> matchedChangelistIds = new ArrayList<>();
        List<ChangeListData> openChangeLists = changeListMgmtBeanClient.findOpenChangeLists(RegistryType.INTEGRATION_DIRECTORY, agent, agent.getUsername());
        for (ChangeListData changeListData : openChangeLists) {
            List<CommunicationChannelID> channelIdsInOpenChangelists = changeListMgmtBeanClient.getChannelIdsFromChangeList(agent, changeListData);
            if (CollectionUtils.isNotEmpty(CollectionUtils.intersection(channelIdsInOpenChangelists, channelIds))) {
                // The changelist id object is turned into a String with toString so both lookups
                // return the same kind of ids.
                matchedChangelistIds.add(changeListData.getChangeListID().toString());
            }
        }
        return matchedChangelistIds;
    }

    /**
     * Picks how a channel model is read based on the agent flag; both paths also add the model to
     * one of the request's channel lists, which is what the update methods above later send.
     */
    @Override
    protected CommunicationChannel fetchCommunicationChannelModel(AddOrRemoveProModuleRequest request,
                                                                  ChannelInfo channelInfo,
                                                                  boolean batchMode) throws IOException {
        Agent agent = request.getAgent();
        if (!agent.getDeserializedAdditionalData().isDontUpdateChannelsThroughHmi()) {
            return fetchCommunicationChannelModelUsingWebServiceOrHmi(request, channelInfo, batchMode);
        } else {
            return fetchCommunicationChannelModelAndMergePasswordParameters(request, channelInfo, batchMode);
        }
    }

    /**
     * Operator precedence makes the condition name == "IRT/SaveModule" OR (name is the message
     * logger bean AND group id starts with "irtLogStage"), so other logger bean steps are kept.
     * Parameter groups with either IRT prefix are then removed as well.
     */
    @Override
    protected void removeModuleFromTheChain(CommunicationChannel communicationChannel) {
        communicationChannel.getModuleProcess().removeProcessStepByCriteria(
            processStep -> "IRT/SaveModule".equals(processStep.getModuleName()) ||
                "localejbs/AF_Modules/MessageLoggerBean".equals(processStep.getModuleName()) && processStep.getParameterGroupID().startsWith("irtLogStage")
        );
        communicationChannel.getModuleProcess().removeParameterGroupByCriteria(
            parameterGroup -> parameterGroup.getParameterGroupID().startsWith("irtSaveGroup") || parameterGroup.getParameterGroupID().startsWith("irtLogStage")
        );
    }

    /**
     * HMI mode: channels with password parameters are read through HMI and queued for the HMI
     * update; all others are read from the stored tracked object and queued for the web service
     * update.
     */
    private CommunicationChannel fetchCommunicationChannelModelUsingWebServiceOrHmi(AddOrRemoveProModuleRequest request,
                                                                                    ChannelInfo channelInfo,
                                                                                    boolean batchMode) throws IOException {
        CommunicationChannel channelModel;
        if (channelInfo.isContainsPasswordParameters()) {
            channelModel = fetchCommunicationChannelFromHmi(request.getAgent(), channelInfo);
            request.getChannelsToUpdateWithPasswordProperties().add(channelModel);
        } else {
            channelModel = fetchCommunicationChannelFromTrackedObject(channelInfo, batchMode);
            request.getChannelsToUpdateWithoutPasswordProperties().add(channelModel);
        }
        return channelModel;
    }

    /**
     * Non-HMI mode: the stored copy is used and, for password channels, each password parameter
     * also found in the HMI read takes its name, value, type, secure store id and control password
     * from it. Keys missing from the HMI read keep their stored values and keys found only in HMI
     * are not added. The model always goes to the without-password list, so this path never
     * triggers an HMI update.
     */
    private CommunicationChannel fetchCommunicationChannelModelAndMergePasswordParameters(AddOrRemoveProModuleRequest request,
                                                                                          ChannelInfo channelInfo,
                                                                                          boolean batchMode) throws IOException {
        CommunicationChannel channelModel = fetchCommunicationChannelFromTrackedObject(channelInfo, batchMode);
        if (channelInfo.isContainsPasswordParameters()) {
            CommunicationChannel channelModelReadByHmi = fetchCommunicationChannelFromHmi(request.getAgent(), channelInfo);
            Map<String, RestrictedGenericProperty> channelModelPasswordParametersMap = channelModel.buildPasswordParametersMap();
            Map<String, RestrictedGenericProperty> channelModelReadByHmiPasswordParametersMap = channelModelReadByHmi.buildPasswordParametersMap();

            for (Map.Entry<String, RestrictedGenericProperty> entry : channelModelPasswordParametersMap.entrySet()) {
                String key = entry.getKey();
                RestrictedGenericProperty property = entry.getValue();
                RestrictedGenericProperty propertyReadByHmi = channelModelReadByHmiPasswordParametersMap.get(key);
                if (propertyReadByHmi != null) {
                    property.setName(propertyReadByHmi.getName());
                    property.setValue(propertyReadByHmi.getValue());
                    property.setType(propertyReadByHmi.getType());
                    property.setSecStoreId(propertyReadByHmi.getSecStoreId());
                    property.setControlPwd(propertyReadByHmi.getControlPwd());
                }
            }
        }

        request.getChannelsToUpdateWithoutPasswordProperties().add(channelModel);
        return channelModel;
    }

    /**
     * Reads the channel through HMI and deserializes the returned content's bytes into a channel
     * model.
     */
    private CommunicationChannel fetchCommunicationChannelFromHmi(Agent agent, ChannelInfo channelInfo) throws IOException {
        return IntegrationDirectoryUtils.deserializeCommunicationChannel(
            communicationChannelClient.readByHmi(
                IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(agent),
                channelInfo.getChannelID()
            ).getBytes()
        );
    }

    /**
     * Loads the tracked object, then its payload blob by payload id; both reads take the batchMode
     * flag.
     */
    private CommunicationChannel fetchCommunicationChannelFromTrackedObject(ChannelInfo channelInfo, boolean batchMode) throws IOException {
        TrackedObject senderChannelTrackedObject = trackedObjectDao.getById(channelInfo.getTrackedObjectId(), batchMode);

        BlobStoreEntry senderChannelPayloadEntry = blobStoreEntryDao.getById(senderChannelTrackedObject.getPayloadId(), batchMode);
        // The payload must be decompressed before it can be deserialized into a channel.
        senderChannelPayloadEntry.decompress();

        return IntegrationDirectoryUtils.deserializeCommunicationChannel(
            senderChannelPayloadEntry.getPayload()
        );
    }
}
