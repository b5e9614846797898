/*
 * Builds the transport-ready state of a receiver agreement and a change log for it. The source
 * payload is deserialized and, when the landscape uses integrated transport management, its ID,
 * child object names and description are rewritten for the target landscape item. The rewrite uses
 * the tracked object's name mapping and the current transport configuration. The prepared object's
 * ID is then read from the target system, so the read must come after the rewrite to look up the
 * mapped name. Finally the prepared object is compared with either the target copy or a fresh,
 * unmodified copy of the source payload, and every failure is wrapped in an ApplicationException.
 */
package com.garravan.irt.devops.transport.transportconfiguration.pi;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.ReceiverAgreementClient;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.integration.directory.dto.ReceiverAgreement;
import com.garravan.integration.directory.dto.global.LONGDescription;
import com.garravan.integration.directory.exception.DirectoryOperationException;
import com.garravan.irt.common.dto.ctt.TrackedObjectInitializationParameters;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.TrackedObjectsServiceFacade;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.enumeration.TransportConfigurationParameterMetadataType;
import com.garravan.irt.common.model.transport.ChildObjectNameMapping;
import com.garravan.irt.common.model.transport.ProAbstractTransportConfigurationData;
import com.garravan.irt.common.model.transport.ProDirectoryObjectPropertyTransportConfigurationParameterMetadata;
import com.garravan.irt.common.model.transport.ProReceiverAgreementTransportConfigurationData;
import com.garravan.irt.common.model.transport.TransportConfigurationParameterMetadataAndValue;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.devops.transport.dto.CurrentTransportConfiguration;
import com.garravan.irt.devops.transport.objectcomparison.ObjectComparator;
import com.garravan.irt.devops.transport.objectcomparison.ReceiverAgreementComparator;
import com.garravan.irt.devops.transport.pro.ProObjectNameMappingDuringTransportService;
import com.garravan.irt.devops.transport.transportconfiguration.TransportConfigurationSimpleService;
import com.garravan.irt.devops.transport.transportconfiguration.pi.dto.ChangeLog;
import com.garravan.irt.devops.transport.transportconfiguration.pi.dto.ChangeScope;
import com.garravan.irt.devops.transport.transportconfiguration.pi.dto.SourceObjectStatePreparationResult;
import com.garravan.irt.pro.integration.util.ExceptionHandler;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.collections4.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Spring bean that fixes the base processor's model type to ReceiverAgreement; the three
 * collaborators stored below are used only in this class, while the remaining constructor
 * arguments go to the base class.
 */
@Service
public class ProReceiverAgreementSourceObjectStateProcessor extends SourceObjectStateProcessor<ReceiverAgreement> {

    private static final Logger log = LoggerFactory.getLogger(ProReceiverAgreementSourceObjectStateProcessor.class);

    private final ReceiverAgreementClient receiverAgreementClient;

    private final TrackedObjectsServiceFacade trackedObjectsServiceFacade;

    private final ProObjectNameMappingDuringTransportService proObjectNameMappingDuringTransportService;

    public ProReceiverAgreementSourceObjectStateProcessor(
        AgentDao agentDao,
        BlobStoreEntryDao blobStoreEntryDao,
        TransportConfigurationSimpleService transportConfigurationSimpleService,
        ReceiverAgreementClient receiverAgreementClient,
        @Qualifier("trackedObjectsService") TrackedObjectsServiceFacade trackedObjectsServiceFacade,
        ProObjectNameMappingDuringTransportService proObjectNameMappingDuringTransportService
    ) {
        super(agentDao, blobStoreEntryDao, transportConfigurationSimpleService);
        this.receiverAgreementClient = receiverAgreementClient;
        this.trackedObjectsServiceFacade = trackedObjectsServiceFacade;
        this.proObjectNameMappingDuringTransportService = proObjectNameMappingDuringTransportService;
    }

    /**
     * Runs three steps in a fixed order: prepare, read the target, compare. The result carries the
     * prepared object, the target object or null when the target system returned none, and the
     * change log, and it is tagged as RECEIVER_AGREEMENT.
     */
    @Override
    public SourceObjectStatePreparationResult<ReceiverAgreement> enrichSourceObject(
        TrackedObject sourceTrackedObject,
        CurrentTransportConfiguration currentTransportConfiguration,
        Landscape landscape,
        LandscapeItem sourceLandscapeItem,
        LandscapeItem targetLandscapeItem,
        TransportItem sourceTransportItem,
        ConnectionProperties targetAgentConnectionProperties,
        byte[] sourceObjectPayload,
        boolean compareCurrentTargetAndPreparedForUploadIfPossible,
        boolean batchMode
    ) {
        log.debug(
            "Enriching source object {} to prepare the state for transport in landscape {}. Source landscape item: {}, target landscape item: {}, source transport item: {}",
            sourceTrackedObject.getName(),
            landscape.getName(),
            sourceLandscapeItem,
            targetLandscapeItem,
            sourceTransportItem
        );
        try {
            ReceiverAgreement preparedObject = prepareObjectForTransport(
                landscape,
                sourceTrackedObject,
                sourceLandscapeItem,
                targetLandscapeItem,
                sourceTransportItem,
                sourceObjectPayload,
                currentTransportConfiguration,
                batchMode
            );

            // Uses the prepared object's ID, which after mapping is the target name; without
            // integrated transport management it is still the source ID.
            Optional<ReceiverAgreement> existingTargetObject = loadLatestVersionFromTargetSystem(
                targetAgentConnectionProperties,
                preparedObject
            );
            ChangeLog changeLog = comparePreparedObjectWithTargetOrSourceObjects(
                preparedObject,
                compareCurrentTargetAndPreparedForUploadIfPossible,
                existingTargetObject,
                sourceObjectPayload
            );
            return new SourceObjectStatePreparationResult<>(
                TrackedObjectType.RECEIVER_AGREEMENT,
                preparedObject,
                existingTargetObject.orElse(null),
                changeLog
            );
        } catch (DirectoryOperationException ex) {
            // Directory failures get a message built by the shared handler; any other exception,
            // including an ApplicationException raised by the called services, is wrapped again
            // with the source object name, its message and the cause.
            throw new ApplicationException(
                ExceptionHandler.handleDirectoryOperationException(
                    ex,
                    String.format("Error occurred during preparation of source object %s to transport/review", sourceTrackedObject.getName())
                )
            );
        } catch (Exception ex) {
            throw new ApplicationException(
                String.format("Error occurred during preparation of source object %s to transport/review: %s", sourceTrackedObject.getName(), ex.getMessage()),
                ex
            );
        }
    }

    /**
     * Chooses which object plays the old side. Target vs prepared is used only when the caller
     * asks for it and the target read found an object; for example, with the flag set but the
     * agreement not yet on the target, the comparison falls back to source vs prepared.
     */
    private ChangeLog comparePreparedObjectWithTargetOrSourceObjects(
        ReceiverAgreement preparedObject,
        boolean compareCurrentTargetAndPreparedForUploadIfPossible,
        Optional<ReceiverAgreement> existingTargetObject,
        byte[] sourceObjectPayload
    ) {
        ReceiverAgreement oldObjectToCompare;
        ChangeScope changeScope = ChangeScope.SOURCE_VS_PREPARED;
        if (compareCurrentTargetAndPreparedForUploadIfPossible && existingTargetObject.isPresent()) {
            oldObjectToCompare = existingTargetObject.get();
            changeScope = ChangeScope.TARGET_VS_PREPARED;
        } else {
            // A second deserialization is needed because the prepared object was built from its
            // own copy of the same payload and changed in place, so only a fresh copy still holds
            // the unmapped source state.
            oldObjectToCompare = IntegrationDirectoryUtils.deserializeReceiverAgreement(sourceObjectPayload);
        }
        ObjectComparator modelComparator = ReceiverAgreementComparator.builder()
            .changeScope(changeScope)
            .oldReceiverAgreement(oldObjectToCompare)
            .newReceiverAgreement(preparedObject)
            .build();
        // The chosen scope travels with the comparison result so readers of the change log know
        // which side was old.
        return new ChangeLog(changeScope, modelComparator.compareAndLogChanges());
    }

    /**
     * Returns the deserialized payload unchanged unless the landscape uses integrated transport
     * management; in that case the object is mutated in place before it is returned.
     */
    private ReceiverAgreement prepareObjectForTransport(
        Landscape landscape,
        TrackedObject sourceTrackedObject,
        LandscapeItem sourceLandscapeItem,
        LandscapeItem targetLandscapeItem,
        TransportItem sourceTransportItem,
        byte[] payload,
        CurrentTransportConfiguration currentTransportConfiguration,
        boolean batchMode
    ) {
        ReceiverAgreement receiverAgreement = IntegrationDirectoryUtils.deserializeReceiverAgreement(payload);

        // Replaces the parameter with a reloaded tracked object whose first level of child objects
        // is initialized; the name mapping call below receives this reloaded instance, not the
        // caller's.
        sourceTrackedObject = trackedObjectsServiceFacade.getObjectByIdWithLinkedObjects(
            sourceTrackedObject.getId(),
            sourceTrackedObject.getOrganizationId(),
            TrackedObjectInitializationParameters.builder()
                .initOnlyFirstLevelOfChilds(true)
                .build(),
            batchMode
        );

        if (landscape.isUseIntegratedTransportManagement()) {
            MessageHeaderID mappedMessageHeaderID = proObjectNameMappingDuringTransportService.getMappedMessageHeaderId(
                sourceTrackedObject,
                landscape,
                sourceLandscapeItem,
                targetLandscapeItem,
                sourceTransportItem,
                batchMode
            );

            // Overwrites the whole ID, so both the target read and the later comparison see the
            // mapped name.
            receiverAgreement.setReceiverAgreementID(mappedMessageHeaderID);

            ProReceiverAgreementTransportConfigurationData receiverAgreementTransportConfigurationData =
                currentTransportConfiguration.getTransportConfigurationData().as(ProReceiverAgreementTransportConfigurationData.class);
            // Child object names are remapped using only the mappings recorded for this
            // source-to-target landscape item pair.
            ProObjectStateProcessorUtils.applyMappingToChildObjects(
                receiverAgreement,
                ChildObjectNameMapping.getMappingBetweenLandscapeItems(
                    receiverAgreementTransportConfigurationData.getChildObjectNameMappings(),
                    sourceLandscapeItem.getId(),
                    targetLandscapeItem.getId()
                )
            );

            // Its boolean result, which says whether any configuration parameter was found, is not
            // used here.
            applyTransportConfiguration(
                receiverAgreement,
                currentTransportConfiguration.getTransportConfigurationData().as(ProReceiverAgreementTransportConfigurationData.class),
                targetLandscapeItem.getId()
            );
        }

        return receiverAgreement;
    }

    /**
     * Reads a single ID and keeps the first returned agreement; an empty result yields an empty
     * Optional rather than an error, while directory failures propagate to the caller. The elapsed
     * time is logged at debug level.
     */
    private Optional<ReceiverAgreement> loadLatestVersionFromTargetSystem(
        ConnectionProperties targetAgentConnectionProperties,
        ReceiverAgreement objectModelToTransport
    ) throws DirectoryOperationException {

        log.debug("loading latest version of object {} from target system", objectModelToTransport.getReceiverAgreementID());
        long startTime = System.currentTimeMillis();
        Optional<ReceiverAgreement> latestVersion = receiverAgreementClient.read(
            targetAgentConnectionProperties,
            Collections.singletonList(objectModelToTransport.getReceiverAgreementID())
        ).stream().findFirst();
        log.debug(
            "loading latest version of object {} from target system completed in {} ms",
            objectModelToTransport.getReceiverAgreementID(),
            System.currentTimeMillis() - startTime
        );


        return latestVersion;
    }

    /**
     * Collects only the directory object name parameters configured for the target landscape item.
     * Returns false, leaving the object untouched, when that map is null or empty, and true once
     * the parameters are handed to the overload below, even if that overload ends up changing
     * nothing.
     */
    private boolean applyTransportConfiguration(
        ReceiverAgreement objectModelToTransport,
        ProReceiverAgreementTransportConfigurationData transportConfigurationData,
        String targetLandscapeItemId
    ) {
        Map<String, TransportConfigurationParameterMetadataAndValue> parametersMap =
            ProAbstractTransportConfigurationData.collectDirectoryObjectPropertiesAsMap(
                transportConfigurationData,
                targetLandscapeItemId,
                Collections.singletonList(TransportConfigurationParameterMetadataType.PRO_DIRECTORY_OBJECT_NAME_TRANSPORT_CONFIGURATION_PARAMETER_METADATA)
            );
        if (MapUtils.isEmpty(parametersMap)) {
            return false;
        }

        applyTransportConfiguration(objectModelToTransport, parametersMap);
        return true;
    }

    /**
     * Only the description parameter is applied; when it is absent the object keeps its current
     * description.
     */
    private void applyTransportConfiguration(ReceiverAgreement objectModelToTransport, Map<String, TransportConfigurationParameterMetadataAndValue> parametersMap) {
        TransportConfigurationParameterMetadataAndValue descriptionParameterMetadataAndValue =
            parametersMap.get(ProDirectoryObjectPropertyTransportConfigurationParameterMetadata.Parameter.DESCRIPTION.getKey());
        if (descriptionParameterMetadataAndValue == null) {
            return;
        }

        // The new description reuses the language code of the first existing entry, or EN when
        // there is none; for example, an agreement with a single DE description gets the
        // configured text back as DE. The list is then cleared and refilled, so all earlier
        // entries, in every language, are replaced.
        String languageCode = objectModelToTransport.getDescription().stream().findFirst().map(LONGDescription::getLanguageCode).orElse("EN");
        objectModelToTransport.getDescription().clear();
        objectModelToTransport.getDescription().addAll(
            IntegrationDirectoryUtils.convertStringToProDirectoryObjectDescription(descriptionParameterMetadataAndValue.getValue(), languageCode)
        );
    }

}
