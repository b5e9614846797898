/*
 * Adds the requested module type to the module chains of a scenario's communication channels, as
 * one step of a Camel route. The body is a result item carrying an AddProModuleRequest, and the
 * batchMode header is passed on to channel fetching. The sender channel is handled first, unless
 * the request asks for the receiver side only, then every receiver channel of each integration
 * object the scenario type selects. A channel is rewritten only when it is not flagged to stop and
 * IrtModuleConfigurationValidator finds its modules or parameters off. Rewriting fetches the
 * channel model, removes the module through the parent class, then rebuilds the process steps.
 */
package com.garravan.irt.testing.piscenariopreparation;

import com.garravan.commons.Utils;
import com.garravan.integration.directory.BusinessComponentClient;
import com.garravan.integration.directory.ChangeListClient;
import com.garravan.integration.directory.CommunicationChannelClient;
import com.garravan.integration.directory.IntegratedConfiguration750Client;
import com.garravan.integration.directory.IntegratedConfigurationClient;
import com.garravan.integration.directory.ReceiverAgreementClient;
import com.garravan.integration.directory.SenderAgreementClient;
import com.garravan.integration.directory.dto.CommunicationChannel;
import com.garravan.integration.directory.dto.ProcessStep;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.ChannelInfo;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.pro.dto.prodcomponent.AddProModuleRequest;
import com.garravan.irt.pro.dto.prodcomponent.ScenarioUpdateRequest;
import com.garravan.irt.pro.ejbclient.ChangeListMgmtBeanClient;
import com.garravan.irt.pro.integration.directoryutils.DirectoryUtilsClient;
import com.garravan.irt.pro.integration.util.ChannelInfoUtils;
import com.garravan.irt.pro.integration.util.IntegrationConstants;
import com.garravan.irt.service.IntegrationObjectService;
import com.garravan.irt.testing.piscenariopreparation.audit.PiScenarioPreparationAuditProcessor;
import com.garravan.irt.util.ProMessagesRetrievingWayResolver;
import com.garravan.irt.util.ProcessingTypeValidator;
import com.hazelcast.core.HazelcastInstance;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.camel.Body;
import org.apache.camel.Header;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AddPiModuleService extends PiModuleManagementService {

    private static final Logger log = LoggerFactory.getLogger(AddPiModuleService.class);

    /**
     * Passes every collaborator to the parent unchanged; the change-list bean is optional
     * (required = false), so it is null when no such bean exists in the context.
     */
    public AddPiModuleService(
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

    public ScenarioPreparationResult.ScenarioUpdateResultItem addModule(
        @Body ScenarioPreparationResult.ScenarioUpdateResultItem scenarioUpdateResultItem,
        @Header("batchMode") Boolean batchMode
    ) {
        log.debug("#addModule(ModulesUpdateResultItem modulesUpdateResultItem, boolean batchMode): {}, {}", scenarioUpdateResultItem, batchMode);
        // A missing batchMode header counts as false, so passing it to the private methods, which
        // take a primitive boolean, cannot fail on null unboxing.
        if (batchMode == null) {
            batchMode = false;
        }
        var request = scenarioUpdateResultItem.getConcreteRequestEntry(AddProModuleRequest.class);

        // The sender side runs before the receiver side, and a failure on either stops the rest.
        // The failure is logged with the integration object's id and rethrown as
        // ApplicationException, whose message repeats the cause's message.
        try {
            if (!request.isUpdateReceiverSideOnly()) {
                processInboundSide(request, batchMode);
            }
            processOutboundSide(request, batchMode);
            // The incoming item itself is returned as the route's body for the next step.
            return scenarioUpdateResultItem;
        } catch (Exception ex) {
            log.error(
                "Error occurred while adding module for integration object " + request.getIntegrationObject().getId() + ": " + ex.getMessage(),
                ex
            );
            throw new ApplicationException("Error occurred while adding module: \n" + ex.getMessage(), ex);
        }
    }

    //processes the sender channel modules (first and forth stage)
    private void processInboundSide(AddProModuleRequest addProModuleRequest, boolean batchMode) throws IOException {

        // Works on the sender channel recorded in the main integration object's deserialized
        // additional data.
        ProIntegrationObjectData objectData = addProModuleRequest.getIntegrationObject()
                .getConcreteObjectData(ProIntegrationObjectData.class);
        ChannelInfo senderChannelInfo = objectData.getDeserializedAdditionalData().getSenderChannel();
        // Channels flagged to stop processing are left as they are.
        if (objectData.checkIfNeedToStopProcessingOfTheChannel(senderChannelInfo.getChannelID())) {
            return;
        }

        // A true result means the channel already holds the expected modules, none of the other
        // IRT modules, and the expected parameters, so nothing is written; only a failing check
        // leads to a rewrite.
        boolean senderModulesAreValid = IrtModuleConfigurationValidator.validateSenderModuleConfiguration(addProModuleRequest);
        if (senderModulesAreValid) {
            return;
        }

        // Fetches the channel model with batchMode passed through, drops the existing module
        // entries through the parent, then rebuilds the chain; false marks this as not the second
        // step of an async/sync bridge.
        CommunicationChannel senderChannelModel = fetchCommunicationChannelModel(addProModuleRequest, senderChannelInfo, batchMode);
        removeModuleFromTheChain(senderChannelModel);

        addModuleToTheChain(
                senderChannelModel,
                addProModuleRequest.getModuleType(),
                addProModuleRequest.getAgent(),
                addProModuleRequest.getIntegrationObject(),
                addProModuleRequest.isAdd3rdStageModule(),
                false
        );
    }

    //processes the receiver channel modules (second and third stage, forth stage for the second step of async/sync bridge)
    private void processOutboundSide(AddProModuleRequest addProModuleRequest, boolean batchMode) throws IOException {
        // The scenario type decides whose receiver channels are visited; see
        // getIntegrationObjectsFromRequest.
        List<IntegrationObject> integrationObjectsToProcess = getIntegrationObjectsFromRequest(addProModuleRequest);

        // For an async/sync bridge the additional objects form the bridge's second step, and their
        // ids mark which objects' receivers get the fourth-stage layout. For any other scenario
        // type the set stays empty, so every receiver is treated as a first step.
        Set<String> asyncSyncBridgeSecondStageIntegrationObjectIds = new HashSet<>();
        if (IntegrationConstants.ScenarioType.ASYNC_SYNC_BRIDGE.equals(addProModuleRequest.getScenarioType())) {
            asyncSyncBridgeSecondStageIntegrationObjectIds.addAll(
                    Utils.getValuesList(addProModuleRequest.getAdditionalIntegrationObjects(), AbstractEntity::getId));
        }

        for (IntegrationObject integrationObject : integrationObjectsToProcess) {
            boolean asyncSyncBridgeSecondStepDetermined = asyncSyncBridgeSecondStageIntegrationObjectIds.contains(integrationObject.getId());
            ProIntegrationObjectData objectData = integrationObject
                    .getConcreteObjectData(ProIntegrationObjectData.class);
            Set<ChannelInfo> receiverChannelsInfo = objectData.getDeserializedAdditionalData().getReceiverChannels();

            // Each receiver channel is checked and rewritten on its own; a channel that is stopped
            // or already valid does not affect the others.
            for (ChannelInfo receiverChannelInfo : receiverChannelsInfo) {
                if (objectData.checkIfNeedToStopProcessingOfTheChannel(receiverChannelInfo.getChannelID())) {
                    continue;
                }

                // The bridge flag chooses the expected layout: stage 4 alone for a second-step
                // object, otherwise stage 2, plus stage 3 when the request asks for it.
                boolean receiverModulesAreValid = IrtModuleConfigurationValidator.validateReceiverModuleConfiguration(
                        addProModuleRequest,
                        asyncSyncBridgeSecondStepDetermined,
                        receiverChannelInfo
                );
                if (receiverModulesAreValid) {
                    continue;
                }

                // Uses the same fetch, remove and rebuild sequence as the sender side, passing the
                // bridge flag on to the module builder.
                CommunicationChannel receiverChannelModel = fetchCommunicationChannelModel(addProModuleRequest, receiverChannelInfo, batchMode);
                removeModuleFromTheChain(receiverChannelModel);

                addModuleToTheChain(
                        receiverChannelModel,
                        addProModuleRequest.getModuleType(),
                        addProModuleRequest.getAgent(),
                        addProModuleRequest.getIntegrationObject(),
                        addProModuleRequest.isAdd3rdStageModule(),
                        asyncSyncBridgeSecondStepDetermined
                );
            }
        }
    }

    /**
     * Maps the scenario type to the objects whose receiver channels are processed. Example: an
     * async/sync bridge with main object A and additional objects B and C yields [A, B, C], while
     * a sender- or receiver-agreement scenario yields only the additional objects. A scenario type
     * without a case here yields an empty list, so no receiver channel is touched.
     */
    private List<IntegrationObject> getIntegrationObjectsFromRequest(ScenarioUpdateRequest scenarioUpdateRequest) {
        List<IntegrationObject> integrationObjectsToProcess = new ArrayList<>();
        switch (scenarioUpdateRequest.getScenarioType()) {
            case NORMAL_ICO:
                integrationObjectsToProcess.add(scenarioUpdateRequest.getIntegrationObject());
                break;
            case SENDER_AGREEMENT:
            case RECEIVER_AGREEMENT:
                integrationObjectsToProcess.addAll(scenarioUpdateRequest.getAdditionalIntegrationObjects());
                break;
            case ASYNC_SYNC_BRIDGE:
                integrationObjectsToProcess.add(scenarioUpdateRequest.getIntegrationObject());
                integrationObjectsToProcess.addAll(scenarioUpdateRequest.getAdditionalIntegrationObjects());
                break;
            case SYNC_ASYNC_BRIDGE:
                integrationObjectsToProcess.add(scenarioUpdateRequest.getIntegrationObject());
                break;
        }
        return integrationObjectsToProcess;
    }

    /**
     * Rebuilds the channel's module process from scratch. It first refuses to continue when the
     * scenario processing type counts as undefined for the object type and for the message
     * retrieval way resolved from the agent and object. In that case it throws
     * ApplicationException naming the object's title.
     */
    private void addModuleToTheChain(
            CommunicationChannel communicationChannel,
            IntegrationConstants.ModuleType moduleType,
            Agent agent,
            IntegrationObject integrationObject,
            boolean add3rdStageModule,
            boolean secondStepOfAsyncSyncBridge
    ) {
        ProIntegrationObjectData objectData = integrationObject.getProIntegrationObjectData();
        ProcessingType scenarioProcessingType = objectData.getDeserializedAdditionalData().getScenarioProcessingType();

        if (ProcessingTypeValidator.checkIfUndefined(scenarioProcessingType,
                integrationObject.getObjectType(),
                ProMessagesRetrievingWayResolver.resolve(agent, integrationObject))
        ) {
            throw new ApplicationException(String.format("processingType of %s is undefined", objectData.getTitle()));
        }

        // The ChannelInfo is derived from the channel before its process steps are cleared. Its
        // module entity list, after addModules has worked on it, becomes the new chain.
        ChannelInfo channelInfo = ChannelInfoUtils.buildChannelInfoFromCommunicationChannel(communicationChannel);

        // Clearing first makes the steps written below replace the old list rather than append to
        // it, so no step appears twice.
        communicationChannel.getModuleProcess().getProcessStep().clear();

        ChannelInfoUtils.addModules(channelInfo.getModuleEntities(),
                channelInfo.getParameterGroups(),
                channelInfo,
                moduleType,
                integrationObject.getObjectType(),
                scenarioProcessingType,
                add3rdStageModule,
                secondStepOfAsyncSyncBridge
        );
        // Each module entity becomes one process step in list order, keeping its name, type and
        // parameter group id.
        for (ChannelInfo.ModuleEntity moduleEntity : channelInfo.getModuleEntities()) {
            communicationChannel.getModuleProcess().getProcessStep().add(ProcessStep
                    .builder()
                    .moduleName(moduleEntity.getModuleName())
                    .moduleType(moduleEntity.getModuleType())
                    .parameterGroupID(moduleEntity.getParameterGroupID())
                    .build()
            );
        }
    }
}
