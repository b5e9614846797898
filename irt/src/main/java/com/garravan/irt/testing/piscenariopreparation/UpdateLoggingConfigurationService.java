/*
 * Turns on detailed logging for PI integrated configurations in two Camel-driven steps.
 * updateLoggingConfiguration picks the integration objects for the scenario type and loads each
 * stored integrated configuration. Where the current logging options lack BI=2 or AM=2, it
 * rewrites them to "BI=2,MS=<n>,AM=2" and queues the configuration on the request.
 * updateChangedIntegrationScenarioAndResultEntry must run afterwards, because it reads that queue
 * while holding a Hazelcast lock on the shared ScenarioPreparationResult. It either records the
 * objects as already updated or saves the queued configurations into the active changelist and
 * updates the ICO XI model, then writes the result back to the map.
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
import com.garravan.integration.directory.dto.ConfigurationObjectModifyOut;
import com.garravan.integration.directory.dto.IntegratedConfiguration750;
import com.garravan.integration.directory.exception.DirectoryOperationException;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.devops.transport.transportprocess.execution.pi.icoximodelupdate.IcoXiModelUpdateService;
import com.garravan.irt.devops.transport.transportprocess.execution.pi.icoximodelupdate.UpdateIcoXiModelRequest;
import com.garravan.irt.devops.transport.transportprocess.execution.pi.icoximodelupdate.UpdateIcoXiModelRequestFactory;
import com.garravan.irt.framework.util.HazelcastUtils;
import com.garravan.irt.pro.dto.prodcomponent.ScenarioUpdateRequest;
import com.garravan.irt.pro.dto.prodcomponent.UpdateLoggingConfigurationRequest;
import com.garravan.irt.pro.integration.directoryutils.DirectoryUtilsClient;
import com.garravan.irt.pro.integration.util.CommonIntegratedConfiguration;
import com.garravan.irt.pro.integration.util.ExceptionHandler;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;
import com.garravan.irt.service.IntegrationObjectService;
import com.garravan.irt.testing.piscenariopreparation.audit.PiScenarioPreparationAuditProcessor;
import com.garravan.irt.util.ProIcoOptionsResolver;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.camel.Body;
import org.apache.camel.Header;
import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Updates logging configuration directly via Directory ws
 *
 */
@Service
public class UpdateLoggingConfigurationService extends PiScenarioPreparationService {

    private static final Logger log = LoggerFactory.getLogger(UpdateLoggingConfigurationService.class);
    /**
     * Captures the one- or two-digit MS value so it survives the rewrite, e.g. "BI=1,MS=7,AM=0"
     * yields "7".
     */
    private static final Pattern MS_PATTERN = Pattern.compile("MS=(\\d{1,2})");
    /**
     * Injected with required = false, so it is null when no bean exists; the second step checks
     * for null before using it.
     */
    private final IcoXiModelUpdateService icoXiModelUpdateService;

    /**
     * Every dependency except the optional XI model service is handed to the base class, which
     * holds the shared clients, DAOs and Hazelcast instance.
     */
    public UpdateLoggingConfigurationService(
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
        @Autowired(required = false) IcoXiModelUpdateService icoXiModelUpdateService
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
            hazelcastInstance
        );
        this.icoXiModelUpdateService = icoXiModelUpdateService;
    }


    /**
     * Changes nothing in the directory; it only fills the request's
     * integratedConfigurationsToUpdate list and returns the same item for the next route step. The
     * request entry must be an UpdateLoggingConfigurationRequest, otherwise the cast fails and is
     * rethrown as ApplicationException.
     */
    public ScenarioPreparationResult.ScenarioUpdateResultItem updateLoggingConfiguration(
        @Body ScenarioPreparationResult.ScenarioUpdateResultItem scenarioUpdateResultItem,
        @Header("batchMode") Boolean batchMode
    ) {
        log.debug("#updateLoggingConfiguration(ScenarioUpdateResultItem scenarioUpdateResultItem, Boolean batchMode): {}, {}", scenarioUpdateResultItem, batchMode);
        // A missing batchMode header is treated as false; the flag is only passed through to the
        // DAO lookups.
        if (batchMode == null) {
            batchMode = false;
        }
        try {
            UpdateLoggingConfigurationRequest requestEntry = (UpdateLoggingConfigurationRequest) scenarioUpdateResultItem.getRequestEntry();

            // The scenario type decides whether the main object, the additional objects or both
            // are processed.
            List<IntegrationObject> integrationObjectsToProcess = getIntegrationObjectsFromRequest(requestEntry);

            for (IntegrationObject integrationObject : integrationObjectsToProcess) {

                // Reads the configuration from the stored tracked-object payload rather than
                // calling the directory.
                IntegratedConfiguration750 integratedConfiguration = fetchIntegratedConfiguration750(integrationObject, batchMode);

                // The current options come from the agent and the object's data, not from the
                // loaded configuration, so that value is only used as the object being modified.
                String currentLoggingConfiguration = ProIcoOptionsResolver.resolveLoggingOptions(
                    requestEntry.getAgent(),
                    integrationObject.getProIntegrationObjectData()
                );

                // A configuration is skipped only when both substrings are present; null counts as
                // needing an update. For example, "BI=2,MS=3,AM=1" lacks "AM=2" and becomes
                // "BI=2,MS=3,AM=2".
                if (
                    currentLoggingConfiguration == null
                        || !currentLoggingConfiguration.contains("BI=2")
                        || !currentLoggingConfiguration.contains("AM=2")
                ) {
                    // Keeps the existing MS value, falling back to "0" when there are no options
                    // or no MS entry.
                    String msValue = fetchMsValue(currentLoggingConfiguration);
                    String loggingConfiguration = String.format("BI=2,MS=%s,AM=2", msValue);
                    integratedConfiguration.getLogging().setSpecificConfiguration(loggingConfiguration);
                    // Sets the specific string and clears the global flag together on the same
                    // logging object.
                    integratedConfiguration.getLogging().setUseGlobal(false);
                    // The tracked object id travels with the configuration so the second step can
                    // record which tracked objects changed.
                    requestEntry.getIntegratedConfigurationsToUpdate().add(
                        new UpdateLoggingConfigurationRequest.IntegratedConfigurationWithTrackedObjectId(
                            integrationObject.getProIntegrationObjectData().getDeserializedAdditionalData().getTrackedObjectId(),
                            integratedConfiguration
                        )
                    );
                }
            }
            return scenarioUpdateResultItem;
        } catch (Exception ex) {
            // Any failure, including a wrong request type or a missing tracked object, surfaces as
            // ApplicationException with the cause's message appended.
            throw new ApplicationException("Error occurred while updating logging configuration: \n" + ex.getMessage(), ex);
        }
    }



    /**
     * Applies the queued configurations and records the outcome in the shared
     * ScenarioPreparationResult. All work runs inside a lock keyed by the owner request id, so
     * parallel items of one preparation run do not overwrite each other's changes.
     */
    public void updateChangedIntegrationScenarioAndResultEntry(
        @Body ScenarioPreparationResult.ScenarioUpdateResultItem scenarioUpdateResultItem,
        @Header("batchMode") Boolean batchMode
    ) {
        log.debug("#updateChangedIntegrationScenarioAndResultEntry(ScenarioUpdateResultItem scenarioUpdateResultItem, Boolean batchMode): {}, {}", scenarioUpdateResultItem, batchMode);
        if (batchMode == null) {
            batchMode = false;
        }
        // The distributed map is keyed by the preparation request id, which is the item's owner
        // request id.
        IMap<String, ScenarioPreparationResult> scenarioPreparationResultMap = hazelcastInstance.getMap("scenarioPreparationResultMap");
        UpdateLoggingConfigurationRequest request = (UpdateLoggingConfigurationRequest) scenarioUpdateResultItem.getRequestEntry();

        // Waits up to five minutes for the lock; the two messages are passed on for the timeout
        // and interruption cases.
        HazelcastUtils.processSynchronizedCallbackWithHazelcastMap(
            scenarioPreparationResultMap,
            scenarioUpdateResultItem.getOwnerRequestId(),
            (scenarioPreparationResult, synchronizedMap) -> {
                try {
                    // An empty queue means every object already had BI=2 and AM=2, so the main and
                    // additional objects are marked as successfully updated without touching any
                    // changelist.
                    if (CollectionUtils.isEmpty(request.getIntegratedConfigurationsToUpdate())) {
                        scenarioPreparationResult.getSuccessfullyUpdatedIntegrationObjectIds().add(
                            request.getIntegrationObjectId()
                        );
                        if (CollectionUtils.isNotEmpty(request.getAdditionalIntegrationObjects())) {
                            scenarioPreparationResult.getSuccessfullyUpdatedIntegrationObjectIds().addAll(
                                Utils.getValuesList(
                                    request.getAdditionalIntegrationObjects(),
                                    AbstractEntity::getId
                                )
                            );
                        }
                    } else {
                        Agent agent = request.getAgent();
                        ConnectionProperties connectionProperties = agent.toConnectionProperties();
                        // The main and additional object ids are added to the changelist info
                        // before saving, so they are listed as covered by the active changelist
                        // even if a later step fails.
                        ScenarioPreparationResult.ChangelistInfo changelistInfo = getOrCreateChangelistInfo(scenarioPreparationResult, request);
                        changelistInfo.getIntegrationObjectIdsWhichAreCoveredByActiveChangelist().add(
                            request.getIntegrationObjectId()
                        );
                        if (CollectionUtils.isNotEmpty(request.getAdditionalIntegrationObjects())) {
                            request.getAdditionalIntegrationObjects().forEach(
                                additionalIntegrationObject -> changelistInfo.getIntegrationObjectIdsWhichAreCoveredByActiveChangelist().add(
                                    additionalIntegrationObject.getId()
                                )
                            );
                        }

                        // Only the configuration objects are sent to the directory; the tracked
                        // object ids are collected separately below.
                        List<IntegratedConfiguration750> integratedConfigurations = request.getIntegratedConfigurationsToUpdate()
                            .stream()
                            .map(UpdateLoggingConfigurationRequest.IntegratedConfigurationWithTrackedObjectId::getIntegratedConfiguration)
                            .collect(Collectors.toList());
                        // All queued configurations go to the directory in one call, under the
                        // active changelist from the changelist info.
                        ConfigurationObjectModifyOut configurationObjectModifyOut = integratedConfiguration750Client.saveOrUpdate(
                            connectionProperties,
                            integratedConfigurations,
                            changelistInfo.getActiveChangelist(),
                            false
                        );
                        // Builds the XI model update request from the save output and the same
                        // configurations wrapped as CommonIntegratedConfiguration.
                        UpdateIcoXiModelRequest icoXiModelUpdateRequest = UpdateIcoXiModelRequestFactory.prepareXiModelUpdateRequest(
                            Collections.singletonList(configurationObjectModifyOut),
                            integratedConfigurations.stream().map(CommonIntegratedConfiguration::new).collect(Collectors.toList()),
                            changelistInfo.getActiveChangelist(),
                            agent
                        );
                        List<String> trackedObjectIds = request.getIntegratedConfigurationsToUpdate()
                            .stream()
                            .map(UpdateLoggingConfigurationRequest.IntegratedConfigurationWithTrackedObjectId::getTrackedObjectId)
                            .collect(Collectors.toList());
                        // If an XI model update is needed but the service is absent, the
                        // changelist is flagged for rejection and the tracked object ids are not
                        // recorded as updated.
                        if (icoXiModelUpdateRequest.isUpdateNeeded()) {
                            if (icoXiModelUpdateService != null) {
                                icoXiModelUpdateService.updateIcoXiModelIfNeeds(icoXiModelUpdateRequest);
                                changelistInfo.getIcoTrackedObjectsIdsWhichLoggingConfigurationIsUpdated().addAll(trackedObjectIds);
                            } else {
                                log.warn("icoXiModelUpdateService is null because SAP PI libs are not in the context");
                                changelistInfo.setNeedToReject(true);
                            }
                        } else {
                            changelistInfo.getIcoTrackedObjectsIdsWhichLoggingConfigurationIsUpdated().addAll(trackedObjectIds);
                        }
                        // Activation happens only when the changelist info asks for it; otherwise
                        // the changes stay in the open changelist.
                        if (changelistInfo.isActivateChangelist()) {
                            activateChangelist(changelistInfo, scenarioPreparationResult);
                        }
                    }
                } catch (DirectoryOperationException ex) {
                    // The handler builds the message from the directory exception; the same text
                    // is logged and used for the rethrown ApplicationException.
                    log.error(ExceptionHandler.handleDirectoryOperationException(ex, "Error occurred while updating integration object:"), ex);
                    throw new ApplicationException(
                        ExceptionHandler.handleDirectoryOperationException(ex, "Error occurred while updating integration object:"),
                        ex
                    );
                } catch (Exception ex) {
                    // Any other error is logged with the main object's id and rethrown, so the
                    // result is not written back.
                    log.error("Error occurred while updating integration object " + request.getIntegrationObject().getId() + ": " + ex.getMessage(), ex);
                    throw new ApplicationException("Error occurred while updating integration object: \n" + ex.getMessage(), ex);
                }
                // Reached only on success: the item is refreshed in the result's list and the
                // whole result is put back, because changes to the callback's object reach the map
                // only through this put.
                scenarioPreparationResult.updateResultItemInTheList(scenarioUpdateResultItem);
                scenarioPreparationResultMap.put(scenarioPreparationResult.getRequestId(), scenarioPreparationResult);
            },
            5,
            TimeUnit.MINUTES,
            String.format(
                "Couldn't acquire a lock for ScenarioPreparationResult %s while updating integration object. Time elapsed.",
                scenarioUpdateResultItem.getOwnerRequestId()
            ),
            String.format(
                "Interrupted exception occurred while updating integration object. ScenarioPreparationResult request id: %s.",
                scenarioUpdateResultItem.getOwnerRequestId()
            )
        );
    }

    /**
     * Any scenario type not listed leaves the list empty, so nothing is queued and the second step
     * marks the objects as already updated. SENDER_AGREEMENT processes only the additional
     * objects, never the main one.
     */
    private List<IntegrationObject> getIntegrationObjectsFromRequest(ScenarioUpdateRequest scenarioUpdateRequest) {
        List<IntegrationObject> integrationObjectsToProcess = new ArrayList<>();
        switch (scenarioUpdateRequest.getScenarioType()) {
            case NORMAL_ICO, RECEIVER_AGREEMENT, SYNC_ASYNC_BRIDGE -> {
                integrationObjectsToProcess.add(scenarioUpdateRequest.getIntegrationObject());
            }
            case SENDER_AGREEMENT -> {
                integrationObjectsToProcess.addAll(scenarioUpdateRequest.getAdditionalIntegrationObjects());
            }
            case ASYNC_SYNC_BRIDGE -> {
                integrationObjectsToProcess.add(scenarioUpdateRequest.getIntegrationObject());
                integrationObjectsToProcess.addAll(scenarioUpdateRequest.getAdditionalIntegrationObjects());
            }
        }
        return integrationObjectsToProcess;
    }

    /**
     * Resolves the tracked object from the object's additional data, then its payload blob, which
     * must be decompressed before the payload is deserialized into the 7.50 integrated
     * configuration.
     */
    private IntegratedConfiguration750 fetchIntegratedConfiguration750(IntegrationObject integrationObject, boolean batchMode) throws IOException {
        TrackedObject trackedObject = trackedObjectDao.getById(
            integrationObject.getProIntegrationObjectData().getDeserializedAdditionalData().getTrackedObjectId(),
            batchMode
        );
        BlobStoreEntry blobStoreEntry = blobStoreEntryDao.getById(trackedObject.getPayloadId(), batchMode);
        blobStoreEntry.decompress();

        CommonIntegratedConfiguration commonIntegratedConfiguration = IntegrationDirectoryUtils.deserializeIntegratedConfiguration(
            blobStoreEntry.getPayload()
        );
        return commonIntegratedConfiguration.getIntegratedConfiguration750();
    }

    /**
     * Returns the first MS match or "0": null gives "0", "BI=0,AM=0" gives "0", and "BI=0,MS=5"
     * gives "5".
     */
    private String fetchMsValue(String loggingConfiguration) {
        String msValue = "0";
        if (loggingConfiguration == null) {
            return msValue;
        }
        Matcher msMatcher = MS_PATTERN.matcher(loggingConfiguration);
        if (msMatcher.find()) {
            msValue = msMatcher.group(1);
        }
        return msValue;
    }

}
