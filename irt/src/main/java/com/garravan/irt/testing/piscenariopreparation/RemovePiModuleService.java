/*
 * Removes IRT modules from the sender and receiver communication channels of the integration
 * objects named in a RemoveProModuleRequest. The update route calls it for items of type
 * RemoveProModuleRequest. The class extends PiModuleManagementService and passes all its
 * collaborators to that parent. It then uses the inherited fetchCommunicationChannelModel and
 * removeModuleFromTheChain to load each affected channel and change its module chain. Only
 * channels whose configured modules include IRT modules are fetched, and the same result item is
 * returned so the next route step can update the result entry.
 */
package com.garravan.irt.testing.piscenariopreparation;

import com.garravan.integration.directory.BusinessComponentClient;
import com.garravan.integration.directory.ChangeListClient;
import com.garravan.integration.directory.CommunicationChannelClient;
import com.garravan.integration.directory.IntegratedConfiguration750Client;
import com.garravan.integration.directory.IntegratedConfigurationClient;
import com.garravan.integration.directory.ReceiverAgreementClient;
import com.garravan.integration.directory.SenderAgreementClient;
import com.garravan.integration.directory.dto.CommunicationChannel;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.ChannelInfo;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.enumeration.ChannelModule;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.pro.dto.prodcomponent.RemoveProModuleRequest;
import com.garravan.irt.pro.ejbclient.ChangeListMgmtBeanClient;
import com.garravan.irt.pro.integration.directoryutils.DirectoryUtilsClient;
import com.garravan.irt.service.IntegrationObjectService;
import com.garravan.irt.testing.piscenariopreparation.audit.PiScenarioPreparationAuditProcessor;
import com.hazelcast.core.HazelcastInstance;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.camel.Body;
import org.apache.camel.Header;
import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * A Spring service, which the route looks up by its default bean name, removePiModuleService.
 */
@Service
public class RemovePiModuleService extends PiModuleManagementService {

    /**
     * Its own logger, so removal messages are logged under this class and not under the parent's.
     */
    private static final Logger log = LoggerFactory.getLogger(RemovePiModuleService.class);

    /**
     * Constructor injection. changeListMgmtBeanClient is optional, so it may be null when no such
     * bean exists, and it is handed to the parent as it is.
     */
    public RemovePiModuleService(
        IntegrationObjectService integrationObjectService,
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
        @Autowired(required = false) ChangeListMgmtBeanClient changeListMgmtBeanClient
    ) {
        // Forwards every dependency unchanged, in the order the parent constructor expects.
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
            hazelcastInstance,
            changeListMgmtBeanClient
        );
    }

    /**
     * Runs in a Spring transaction. The item comes from the Camel message body, and batchMode
     * comes from the header of that name.
     */
    @Transactional
    public ScenarioPreparationResult.ScenarioUpdateResultItem removeModule(
        @Body ScenarioPreparationResult.ScenarioUpdateResultItem scenarioUpdateResultItem,
        @Header("batchMode") Boolean batchMode
    ) {
        log.debug("#removeModule(ModulesUpdateResultItem modulesUpdateResultItem, boolean batchMode): {}, {}", scenarioUpdateResultItem, batchMode);
        // A missing batchMode header is treated as false before it is passed to
        // fetchCommunicationChannelModel.
        if (batchMode == null) {
            batchMode = false;
        }
        // Pulls the typed removal request out of the item's generic request entry.
        RemoveProModuleRequest request = scenarioUpdateResultItem.getConcreteRequestEntry(RemoveProModuleRequest.class);
        try {
            // The primary integration object comes first, followed by any additional ones, so its
            // channels are handled before theirs.
            List<IntegrationObject> integrationObjectsToRemoveModulesFrom = new ArrayList<>();
            integrationObjectsToRemoveModulesFrom.add(request.getIntegrationObject());
            // A null or empty list of additional objects is skipped, leaving only the primary
            // object.
            if (CollectionUtils.isNotEmpty(request.getAdditionalIntegrationObjects())) {
                integrationObjectsToRemoveModulesFrom.addAll(request.getAdditionalIntegrationObjects());
            }
            for (IntegrationObject integrationObject : integrationObjectsToRemoveModulesFrom) {
                // Every object in the list is read as ProIntegrationObjectData, which holds the
                // deserialized channel information.
                ProIntegrationObjectData objectData = integrationObject.getConcreteObjectData(ProIntegrationObjectData.class);
                // The sender channel is optional, and objects without one go straight to their
                // receiver channels.
                if (objectData.getDeserializedAdditionalData().getSenderChannel() != null) {
                    ChannelInfo senderChannelInfo = objectData.getDeserializedAdditionalData().getSenderChannel();
                    // The sender channel is processed only when the object data says this channel
                    // ID still needs processing.
                    if (objectData.checkIfNeedToContinueProcessingOfTheChannel(senderChannelInfo.getChannelID())) {
                        Set<ChannelModule> configuredSenderModules = senderChannelInfo.getConfiguredModules();
                        // IRT modules count as found only when the configured set is non-empty and
                        // contains modules from ChannelModule.getIrtModules(); otherwise the
                        // channel is not fetched.
                        boolean irtModulesFoundOnSenderChannel = CollectionUtils.isNotEmpty(configuredSenderModules)
                            && ChannelModule.containsModules(configuredSenderModules, ChannelModule.getIrtModules());
                        if (irtModulesFoundOnSenderChannel) {
                            // The channel model is loaded with the request and batch mode, then
                            // the modules are removed from its chain.
                            CommunicationChannel senderChannelModel = fetchCommunicationChannelModel(request, senderChannelInfo, batchMode);
                            removeModuleFromTheChain(senderChannelModel);
                        }
                    }
                }
                // Each receiver channel is handled on its own, with the same module test as the
                // sender channel.
                if (CollectionUtils.isNotEmpty(objectData.getDeserializedAdditionalData().getReceiverChannels())) {
                    for (ChannelInfo receiverChannelInfo : objectData.getDeserializedAdditionalData().getReceiverChannels()) {
                        // Here the check is inverted: channels that the object data marks with
                        // checkIfNeedToStopProcessingOfTheChannel are skipped.
                        if (objectData.checkIfNeedToStopProcessingOfTheChannel(receiverChannelInfo.getChannelID())) {
                            continue;
                        }
                        Set<ChannelModule> configuredReceiverModules = receiverChannelInfo.getConfiguredModules();
                        boolean irtModulesFoundOnReceiverChannel = CollectionUtils.isNotEmpty(configuredReceiverModules)
                            && ChannelModule.containsModules(configuredReceiverModules, ChannelModule.getIrtModules());
                        if (irtModulesFoundOnReceiverChannel) {
                            CommunicationChannel receiverChannelModel = fetchCommunicationChannelModel(request, receiverChannelInfo, batchMode);
                            removeModuleFromTheChain(receiverChannelModel);
                        }
                    }
                }
            }
            // Returns the same item, which becomes the body for the next route step,
            // updateChangedChannelsAndResultEntry.
            return scenarioUpdateResultItem;
        } catch (Exception ex) {
            // The message names only the primary object's ID, even when the failure happened on an
            // additional object.
            log.error("Error occurred while removing modules from integration object " + request.getIntegrationObject().getId() + ": " + ex.getMessage(), ex);
            // Wraps any failure in an ApplicationException so that the route's item-level catch
            // records it through doCatchScenariosUpdateFailure.
            throw new ApplicationException("Error occurred while removing modules from integration object " + request.getIntegrationObject().getId() + ": " + ex.getMessage(), ex);
        }
    }
}
