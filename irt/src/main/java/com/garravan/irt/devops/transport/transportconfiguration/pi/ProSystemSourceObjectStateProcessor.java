/*
 * Prepares a business-system directory object for transport and reports how it differs from a
 * baseline. The public overload inherited from the base class validates and loads the inputs, then
 * calls enrichSourceObject here. That method deserializes the source payload, clears its
 * additional identifiers and, when the landscape uses integrated transport management, maps its ID
 * and rewrites its description from the target item's transport configuration. It then reads the
 * object with the prepared ID from the target system and compares the prepared copy with either
 * that target version or a fresh copy of the source. Directory errors and all other failures leave
 * as ApplicationException.
 */
package com.garravan.irt.devops.transport.transportconfiguration.pi;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.BusinessSystemClient;
import com.garravan.integration.directory.dto.BusinessSystem;
import com.garravan.integration.directory.dto.global.LONGDescription;
import com.garravan.integration.directory.exception.DirectoryOperationException;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.enumeration.TransportConfigurationParameterMetadataType;
import com.garravan.irt.common.model.transport.ProAbstractTransportConfigurationData;
import com.garravan.irt.common.model.transport.ProBusinessSystemTransportConfigurationData;
import com.garravan.irt.common.model.transport.ProDirectoryObjectPropertyTransportConfigurationParameterMetadata;
import com.garravan.irt.common.model.transport.TransportConfigurationParameterMetadataAndValue;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.devops.transport.dto.CurrentTransportConfiguration;
import com.garravan.irt.devops.transport.objectcomparison.BusinessSystemComparator;
import com.garravan.irt.devops.transport.objectcomparison.ObjectComparator;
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

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Registered as a Spring service; callers normally enter through the base class's five-argument
 * enrichSourceObject, which supplies the configuration, agent connection and payload passed to the
 * override below.
 */
@Service
public class ProSystemSourceObjectStateProcessor extends SourceObjectStateProcessor<BusinessSystem> {

    private static final Logger log = LoggerFactory.getLogger(ProSystemSourceObjectStateProcessor.class);

    /**
     * Used only to read the current version of the business system from the target agent.
     */
    private final BusinessSystemClient businessSystemClient;
    /**
     * Supplies the target business system ID when integrated transport management is switched on
     * for the landscape.
     */
    private final ProObjectNameMappingDuringTransportService proObjectNameMappingDuringTransportService;

    public ProSystemSourceObjectStateProcessor(final AgentDao agentDao,
                                               final BlobStoreEntryDao blobStoreEntryDao,
                                               final TransportConfigurationSimpleService transportConfigurationSimpleService,
                                               final BusinessSystemClient businessSystemClient,
                                               final ProObjectNameMappingDuringTransportService proObjectNameMappingDuringTransportService) {
        super(agentDao, blobStoreEntryDao, transportConfigurationSimpleService);
        this.businessSystemClient = businessSystemClient;
        this.proObjectNameMappingDuringTransportService = proObjectNameMappingDuringTransportService;
    }

    @Override
    public SourceObjectStatePreparationResult<BusinessSystem> enrichSourceObject(TrackedObject sourceTrackedObject,
                                                                                 CurrentTransportConfiguration currentTransportConfiguration,
                                                                                 Landscape landscape,
                                                                                 LandscapeItem sourceLandscapeItem,
                                                                                 LandscapeItem targetLandscapeItem,
                                                                                 TransportItem sourceTransportItem,
                                                                                 ConnectionProperties targetAgentConnectionProperties,
                                                                                 byte[] sourceObjectPayload,
                                                                                 boolean compareCurrentTargetAndPreparedForUploadIfPossible,
                                                                                 boolean batchMode) {
        log.debug(
            "Enriching source object {} to prepare the state for transport in landscape {}. Source landscape item: {}, target landscape item: {}, source transport item: {}",
            sourceTrackedObject.getName(),
            landscape.getName(),
            sourceLandscapeItem,
            targetLandscapeItem,
            sourceTransportItem
        );

        try {
            // Preparation must come first because the target lookup uses the prepared, possibly
            // remapped, ID; reading with the source ID could find the wrong system or none.
            BusinessSystem preparedObject = prepareObjectForTransport(
                landscape,
                sourceTrackedObject,
                sourceLandscapeItem,
                targetLandscapeItem,
                sourceTransportItem,
                sourceObjectPayload,
                currentTransportConfiguration,
                batchMode
            );
            // Empty when the target has no business system with that ID, for example on a first
            // transport.
            Optional<BusinessSystem> existingTargetObject = loadLatestVersionFromTargetSystem(
                targetAgentConnectionProperties,
                preparedObject
            );
            ChangeLog changeLog = comparePreparedObjectWithTargetOrSourceObjects(
                preparedObject,
                compareCurrentTargetAndPreparedForUploadIfPossible,
                existingTargetObject,
                sourceObjectPayload
            );

            // The existing target object is stored as null when the target had none.
            return new SourceObjectStatePreparationResult<>(
                TrackedObjectType.SYSTEM,
                preparedObject,
                existingTargetObject.orElse(null),
                changeLog
            );
        } catch (DirectoryOperationException ex) {
            // This clause must stay before the generic one, which would otherwise catch directory
            // errors too; ExceptionHandler turns them into a directory-specific message.
            throw new ApplicationException(ExceptionHandler.handleDirectoryOperationException(
                ex,
                String.format(
                    "Error occurred during preparation of source object %s to transport/review",
                    sourceTrackedObject.getName()
                )
            ));
        } catch (Exception ex) {
            // Any other failure, including an ApplicationException thrown inside the try, is
            // wrapped again with the object name prefixed to its message.
            throw new ApplicationException(
                String.format(
                    "Error occurred during preparation of source object %s to transport/review: %s",
                    sourceTrackedObject.getName(),
                    ex.getMessage()
                ),
                ex
            );
        }
    }

    /**
     * Chooses the baseline for the diff: with the flag set and a target object found, the prepared
     * object is compared with the target (TARGET_VS_PREPARED); with the flag set but no target
     * object, or with the flag cleared, it falls back to the source (SOURCE_VS_PREPARED).
     */
    private ChangeLog comparePreparedObjectWithTargetOrSourceObjects(BusinessSystem preparedObject,
                                                                     boolean compareCurrentTargetAndPreparedForUploadIfPossible,
                                                                     Optional<BusinessSystem> existingTargetObject,
                                                                     byte[] sourceObjectPayload) {
        ChangeScope changeScope = ChangeScope.SOURCE_VS_PREPARED;
        BusinessSystem oldObjectToCompare;

        if (compareCurrentTargetAndPreparedForUploadIfPossible && existingTargetObject.isPresent()) {
            oldObjectToCompare = existingTargetObject.get();
            changeScope = ChangeScope.TARGET_VS_PREPARED;
        } else {
            // The payload is deserialized again because preparedObject was changed in place, so
            // this gives the unmodified source state to compare against.
            oldObjectToCompare = IntegrationDirectoryUtils.deserializeBusinessSystem(sourceObjectPayload);
        }

        ObjectComparator modelComparator = BusinessSystemComparator.builder()
            .changeScope(changeScope)
            .oldBusinessSystem(oldObjectToCompare)
            .newBusinessSystem(preparedObject)
            .build();

        // The change scope is stored with the comparator's output so readers know which pair of
        // objects was diffed.
        return new ChangeLog(changeScope, modelComparator.compareAndLogChanges());
    }

    private BusinessSystem prepareObjectForTransport(Landscape landscape,
                                                     TrackedObject sourceTrackedObject,
                                                     LandscapeItem sourceLandscapeItem,
                                                     LandscapeItem targetLandscapeItem,
                                                     TransportItem sourceTransportItem,
                                                     byte[] payload,
                                                     CurrentTransportConfiguration currentTransportConfiguration,
                                                     boolean batchMode
    ) {
        // Each call builds a new object from the payload bytes, so the edits below never alter the
        // payload itself.
        BusinessSystem businessSystem = IntegrationDirectoryUtils.deserializeBusinessSystem(payload);
        // Additional identifiers are dropped whatever the landscape setting, so they are never
        // sent to the target.
        if (CollectionUtils.isNotEmpty(businessSystem.getAdditionalIdentifier())) {
            businessSystem.getAdditionalIdentifier().clear();
        }

        // Without integrated transport management the object keeps its source ID and description,
        // and only the identifier clearing above applies.
        if (landscape.isUseIntegratedTransportManagement()) {
            businessSystem.setBusinessSystemID(
                proObjectNameMappingDuringTransportService.getMappedComponentId(
                    sourceTrackedObject,
                    landscape,
                    sourceLandscapeItem,
                    targetLandscapeItem,
                    sourceTransportItem,
                    batchMode
                )
            );

            // The configuration data is converted to the business-system form, and the target
            // landscape item ID selects whose parameters apply; the boolean result of this call is
            // not used here.
            applyTransportConfiguration(
                businessSystem,
                (ProBusinessSystemTransportConfigurationData) currentTransportConfiguration.getTransportConfigurationData()
                    .as(ProBusinessSystemTransportConfigurationData.class),
                targetLandscapeItem.getId()
            );
        }

        return businessSystem;
    }

    /**
     * Reads by a single ID; if the client returns several systems only the first is kept, and an
     * empty result becomes an empty Optional.
     */
    private Optional<BusinessSystem> loadLatestVersionFromTargetSystem(ConnectionProperties targetAgentConnectionProperties,
                                                                       BusinessSystem objectModelToTransport)
            throws DirectoryOperationException {
        log.debug("loading latest version of object {} from target system", objectModelToTransport.getBusinessSystemID());
        // Start time used only for the duration in the debug message below.
        long startTime = System.currentTimeMillis();
        Optional<BusinessSystem> latestVersion = businessSystemClient.read(
                targetAgentConnectionProperties,
                Collections.singletonList(objectModelToTransport.getBusinessSystemID())
        ).stream().findFirst();
        log.debug("loading latest version of object {} from target system completed in {} ms", objectModelToTransport.getBusinessSystemID(), System.currentTimeMillis() - startTime);
        return latestVersion;
    }

    /**
     * Collects only the object-name parameter type for the given target landscape item and returns
     * whether any parameters were found; when none are found, the object is left unchanged.
     */
    private boolean applyTransportConfiguration(BusinessSystem objectModelToTransport,
                                                ProBusinessSystemTransportConfigurationData transportConfigurationData,
                                                String targetLandscapeItemId) {
        Map<String, TransportConfigurationParameterMetadataAndValue> parametersMap =
                ProAbstractTransportConfigurationData.collectDirectoryObjectPropertiesAsMap(
                        transportConfigurationData,
                        targetLandscapeItemId,
                        Collections.singletonList(TransportConfigurationParameterMetadataType.PRO_DIRECTORY_OBJECT_NAME_TRANSPORT_CONFIGURATION_PARAMETER_METADATA)
                );

        // MapUtils.isEmpty also treats a null map as empty, so a null result returns false as
        // well.
        if (MapUtils.isEmpty(parametersMap)) {
            return false;
        }

        applyTransportConfiguration(objectModelToTransport, parametersMap);
        return true;
    }

    /**
     * Replaces the whole description list with the configured description value.
     */
    private void applyTransportConfiguration(BusinessSystem objectModelToTransport,
                                             Map<String, TransportConfigurationParameterMetadataAndValue> parametersMap) {

        TransportConfigurationParameterMetadataAndValue descriptionParameterMetadataAndValue =
                parametersMap.get(ProDirectoryObjectPropertyTransportConfigurationParameterMetadata.Parameter.DESCRIPTION.getKey());

        // Keeps the language of the first existing description entry, falling back to "EN" when
        // there is none; for example, an entry tagged "DE" makes the new text "DE" as well.
        String languageCode = objectModelToTransport.getDescription()
                .stream().findFirst()
                .map(LONGDescription::getLanguageCode)
                .orElse("EN");

        // The language must be read before this clear, and clearing before addAll leaves only the
        // converted entries in the list.
        objectModelToTransport.getDescription().clear();
        objectModelToTransport.getDescription().addAll(
                IntegrationDirectoryUtils.convertStringToProDirectoryObjectDescription(
                        descriptionParameterMetadataAndValue.getValue(),
                        languageCode
                )
        );
    }
}
