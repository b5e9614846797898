/*
 * Prepares a sender agreement for transport between two landscape items and records how the
 * prepared version differs from an earlier state. enrichSourceObject deserializes the source
 * payload. Only when the landscape uses integrated transport management does it swap in the mapped
 * message header ID, rename child objects and rewrite the description from the transport
 * configuration. It then reads the agreement from the target system under the resulting ID and
 * compares the prepared object with either that target copy or the source payload. Directory
 * errors and other exceptions are rethrown as ApplicationException naming the source object.
 */
package com.garravan.irt.devops.transport.transportconfiguration.pi;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.SenderAgreementClient;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.integration.directory.dto.SenderAgreement;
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
import com.garravan.irt.common.model.transport.ProSenderAgreementTransportConfigurationData;
import com.garravan.irt.common.model.transport.TransportConfigurationParameterMetadataAndValue;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.devops.transport.dto.CurrentTransportConfiguration;
import com.garravan.irt.devops.transport.objectcomparison.ObjectComparator;
import com.garravan.irt.devops.transport.objectcomparison.SenderAgreementComparator;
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

@Service
public class ProSenderAgreementSourceObjectStateProcessor extends SourceObjectStateProcessor<SenderAgreement> {

    private static final Logger log = LoggerFactory.getLogger(ProSenderAgreementSourceObjectStateProcessor.class);

    /**
     * Used only to read the current agreement from the target system by its message header ID.
     */
    private final SenderAgreementClient senderAgreementClient;

    /**
     * Reloads the source tracked object with its linked objects before name mapping.
     */
    private final TrackedObjectsServiceFacade trackedObjectsServiceFacade;

    /**
     * Supplies the target-side message header ID that replaces the agreement's own ID.
     */
    private final ProObjectNameMappingDuringTransportService proObjectNameMappingDuringTransportService;

    /**
     * The first three dependencies go to the base class; the qualifier selects the facade bean
     * named trackedObjectsService.
     */
    public ProSenderAgreementSourceObjectStateProcessor(
        AgentDao agentDao,
        BlobStoreEntryDao blobStoreEntryDao,
        TransportConfigurationSimpleService transportConfigurationSimpleService,
        SenderAgreementClient senderAgreementClient,
        @Qualifier("trackedObjectsService")
            TrackedObjectsServiceFacade trackedObjectsServiceFacade,
        ProObjectNameMappingDuringTransportService proObjectNameMappingDuringTransportService
    ) {
        super(agentDao, blobStoreEntryDao, transportConfigurationSimpleService);
        this.senderAgreementClient = senderAgreementClient;
        this.trackedObjectsServiceFacade = trackedObjectsServiceFacade;
        this.proObjectNameMappingDuringTransportService = proObjectNameMappingDuringTransportService;
    }

    /**
     * The order of steps matters: the target lookup uses whatever ID preparation left on the
     * object. With integrated transport management that is the mapped ID; without it, it is the ID
     * from the source payload. The returned result carries the prepared object, the target copy
     * and the change log, typed as SENDER_AGREEMENT.
     */
    @Override
    public SourceObjectStatePreparationResult<SenderAgreement> enrichSourceObject(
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
            sourceTrackedObject.getName(), landscape.getName(),
            sourceLandscapeItem, targetLandscapeItem, sourceTransportItem
        );
        try {

            SenderAgreement preparedObject = prepareObjectForTransport(
                landscape,
                sourceTrackedObject,
                sourceLandscapeItem,
                targetLandscapeItem,
                sourceTransportItem,
                sourceObjectPayload,
                currentTransportConfiguration,
                batchMode
            );
            Optional<SenderAgreement> existingTargetObject = loadLatestVersionFromTargetSystem(targetAgentConnectionProperties, preparedObject);
            ChangeLog changeLog = comparePreparedObjectWithTargetOrSourceObjects(
                preparedObject, compareCurrentTargetAndPreparedForUploadIfPossible, existingTargetObject, sourceObjectPayload
            );
            // An absent target object is passed on as null rather than as an empty Optional.
            return new SourceObjectStatePreparationResult<>(TrackedObjectType.SENDER_AGREEMENT, preparedObject, existingTargetObject.orElse(null), changeLog);
        } catch (DirectoryOperationException ex) {
            // Directory failures get their message built by ExceptionHandler together with the
            // context text, instead of using the raw exception message.
            throw new ApplicationException(
                ExceptionHandler.handleDirectoryOperationException(
                    ex,
                    String.format(
                        "Error occurred during preparation of source object %s to transport/review",
                        sourceTrackedObject.getName()
                    )
                )
            );
        } catch (Exception ex) {
            // Any other failure, including one from comparison or deserialization, is wrapped with
            // its message appended and the original kept as the cause.
            throw new ApplicationException(
                String.format(
                    "Error occurred during preparation of source object %s to transport/review: %s",
                    sourceTrackedObject.getName(), ex.getMessage()
                ),
                ex
            );
        }
    }

    /**
     * Picks the baseline for comparison. The target copy is used only when the caller asks for it
     * and the target lookup found the agreement; otherwise the source payload is used. Example:
     * flag true but an empty lookup gives SOURCE_VS_PREPARED against the source payload.
     */
    private ChangeLog comparePreparedObjectWithTargetOrSourceObjects(
        SenderAgreement preparedObject,
        boolean compareCurrentTargetAndPreparedForUploadIfPossible,
        Optional<SenderAgreement> existingTargetObject,
        byte[] sourceObjectPayload
    ) {
        ChangeScope changeScope;
        SenderAgreement oldObjectToCompare;
        if (compareCurrentTargetAndPreparedForUploadIfPossible && existingTargetObject.isPresent()) {
            oldObjectToCompare = existingTargetObject.get();
            changeScope = ChangeScope.TARGET_VS_PREPARED;
        } else {
            changeScope = ChangeScope.SOURCE_VS_PREPARED;
            // The baseline is deserialized again from the untouched payload rather than reusing
            // the prepared object, which was edited in place. This way, ID, child-name and
            // description changes show up as differences.
            oldObjectToCompare = IntegrationDirectoryUtils.deserializeSenderAgreement(sourceObjectPayload);
        }
        ObjectComparator modelComparator = SenderAgreementComparator.builder()
            .changeScope(changeScope)
            .oldSenderAgreement(oldObjectToCompare)
            .newSenderAgreement(preparedObject)
            .build();
        // The change log pairs the chosen scope with whatever the comparator reports, so readers
        // can tell which side was the baseline.
        return new ChangeLog(changeScope, modelComparator.compareAndLogChanges());
    }

    /**
     * Without integrated transport management, the agreement is returned exactly as deserialized
     * from the payload.
     */
    private SenderAgreement prepareObjectForTransport(
        Landscape landscape,
        TrackedObject sourceTrackedObject,
        LandscapeItem sourceLandscapeItem,
        LandscapeItem targetLandscapeItem,
        TransportItem sourceTransportItem,
        byte[] payload,
        CurrentTransportConfiguration currentTransportConfiguration,
        boolean batchMode
    ) {
        SenderAgreement senderAgreement = IntegrationDirectoryUtils.deserializeSenderAgreement(payload);
        // The parameter is reassigned to the reloaded object, with only the first level of
        // children initialized, and that object is what the name-mapping service receives.
        sourceTrackedObject = trackedObjectsServiceFacade.getObjectByIdWithLinkedObjects(
            sourceTrackedObject.getId(),
            sourceTrackedObject.getOrganizationId(),
            TrackedObjectInitializationParameters.builder()
                .initOnlyFirstLevelOfChilds(true)
                .build(),
            batchMode
        );

        if (landscape.isUseIntegratedTransportManagement()) {

            // The mapped ID becomes the agreement's identity on the target, and the later target
            // lookup reads by it.
            MessageHeaderID mappedMessageHeaderID = this.proObjectNameMappingDuringTransportService.getMappedMessageHeaderId(
                sourceTrackedObject,
                landscape,
                sourceLandscapeItem,
                targetLandscapeItem,
                sourceTransportItem,
                batchMode
            );
            senderAgreement.setSenderAgreementID(mappedMessageHeaderID);

            ProSenderAgreementTransportConfigurationData senderAgreementTransportConfigurationData = currentTransportConfiguration
                .getTransportConfigurationData()
                .as(ProSenderAgreementTransportConfigurationData.class);

            // Only child-name mappings defined for this exact source-to-target landscape item pair
            // are applied to the agreement's child references.
            ProObjectStateProcessorUtils.applyMappingToChildObjects(
                senderAgreement,
                ChildObjectNameMapping.getMappingBetweenLandscapeItems(
                    senderAgreementTransportConfigurationData.getChildObjectNameMappings(),
                    sourceLandscapeItem.getId(),
                    targetLandscapeItem.getId()
                )
            );

            // The configuration data is cast again here. It must be sender-agreement configuration
            // data for both casts to succeed.
            applyTransportConfiguration(
                senderAgreement,
                currentTransportConfiguration.getTransportConfigurationData()
                    .as(ProSenderAgreementTransportConfigurationData.class),
                targetLandscapeItem.getId()
            );
        }

        return senderAgreement;
    }

    /**
     * The client returns a collection for the single requested ID; only its first element, if any,
     * is kept, and an empty result yields an empty Optional.
     */
    private Optional<SenderAgreement> loadLatestVersionFromTargetSystem(ConnectionProperties targetAgentConnectionProperties,
                                                                        SenderAgreement objectModelToTransport) throws DirectoryOperationException {
        log.debug("loading latest version of object {} from target system", objectModelToTransport.getSenderAgreementID());
        // Start time for the duration logged after the read.
        long startTime = System.currentTimeMillis();
        Optional<SenderAgreement> latestVersion = senderAgreementClient.read(
                targetAgentConnectionProperties, Collections.singletonList(objectModelToTransport.getSenderAgreementID())
        ).stream().findFirst();
        log.debug("loading latest version of object {} from target system completed in {} ms",
                objectModelToTransport.getSenderAgreementID(), System.currentTimeMillis() - startTime);
        return latestVersion;
    }

    /**
     * Collects only parameters of the directory-object-name metadata type configured for the
     * target landscape item. A null or empty map leaves the agreement untouched and returns false.
     * Otherwise the description is rewritten and true is returned.
     */
    private boolean applyTransportConfiguration(SenderAgreement objectModelToTransport,
                                                ProSenderAgreementTransportConfigurationData transportConfigurationData,
                                                String targetLandscapeItemId) {
        Map<String, TransportConfigurationParameterMetadataAndValue> parametersMap = ProAbstractTransportConfigurationData.collectDirectoryObjectPropertiesAsMap(
                transportConfigurationData, targetLandscapeItemId,
                Collections.singletonList(TransportConfigurationParameterMetadataType.PRO_DIRECTORY_OBJECT_NAME_TRANSPORT_CONFIGURATION_PARAMETER_METADATA)
        );
        if (MapUtils.isEmpty(parametersMap)) {
            return false;
        }
        applyTransportConfiguration(objectModelToTransport, parametersMap);
        return true;
    }

    /**
     * Rebuilds the description from the configured value, stored under the DESCRIPTION parameter
     * key.
     */
    private void applyTransportConfiguration(SenderAgreement objectModelToTransport,
                                             Map<String, TransportConfigurationParameterMetadataAndValue> parametersMap) {
        TransportConfigurationParameterMetadataAndValue descriptionParameterMetadataAndValue = parametersMap.get(
                ProDirectoryObjectPropertyTransportConfigurationParameterMetadata.Parameter.DESCRIPTION.getKey());
        // The language of the first existing description entry is kept; with no entries it falls
        // back to EN. Example: a single entry in DE produces a new description in DE with the
        // configured text.
        String languageCode = objectModelToTransport.getDescription().stream()
                .findFirst()
                .map(LONGDescription::getLanguageCode)
                .orElse("EN");
        // Clearing first ensures no old description text in any language remains alongside the new
        // one.
        objectModelToTransport.getDescription().clear();
        objectModelToTransport.getDescription().addAll(
                IntegrationDirectoryUtils.convertStringToProDirectoryObjectDescription(
                        descriptionParameterMetadataAndValue.getValue(),
                        languageCode
                )
        );
    }
}
