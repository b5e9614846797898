/*
 * Prepares a business component for transport to a target system and reports how it would change.
 * enrichSourceObject deserializes the source payload. When the landscape uses integrated transport
 * management, it replaces the component ID with the mapped target ID and rewrites the description
 * from the transport configuration. It then reads the current version of that ID from the target
 * directory and compares the prepared object with either that target version or the original
 * source. The result bundles the COMPONENT type, the prepared object, the target object (or null)
 * and the change log. Directory errors and all other exceptions are wrapped in
 * ApplicationException.
 */
package com.garravan.irt.devops.transport.transportconfiguration.pi;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.BusinessComponentClient;
import com.garravan.integration.directory.dto.BusinessComponent;
import com.garravan.integration.directory.dto.global.LONGDescription;
import com.garravan.integration.directory.exception.DirectoryOperationException;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.enumeration.TransportConfigurationParameterMetadataType;
import com.garravan.irt.common.model.transport.ProAbstractTransportConfigurationData;
import com.garravan.irt.common.model.transport.ProBusinessComponentTransportConfigurationData;
import com.garravan.irt.common.model.transport.ProDirectoryObjectPropertyTransportConfigurationParameterMetadata;
import com.garravan.irt.common.model.transport.TransportConfigurationParameterMetadataAndValue;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.devops.transport.dto.CurrentTransportConfiguration;
import com.garravan.irt.devops.transport.objectcomparison.BusinessComponentComparator;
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

import org.apache.commons.collections4.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class ProComponentSourceObjectStateProcessor extends SourceObjectStateProcessor<BusinessComponent> {

    private static final Logger log = LoggerFactory.getLogger(ProComponentSourceObjectStateProcessor.class);

    /**
     * Reads components from the target system's directory, looked up by their prepared (mapped)
     * ID.
     */
    private final BusinessComponentClient businessComponentClient;
    /**
     * Supplies the target-side component ID used when integrated transport management is on.
     */
    private final ProObjectNameMappingDuringTransportService proObjectNameMappingDuringTransportService;

    public ProComponentSourceObjectStateProcessor(
            AgentDao agentDao,
            BlobStoreEntryDao blobStoreEntryDao,
            TransportConfigurationSimpleService transportConfigurationSimpleService,
            BusinessComponentClient businessComponentClient,
            ProObjectNameMappingDuringTransportService proObjectNameMappingDuringTransportService
    ) {
        // The agent DAO, blob store DAO and simple configuration service are held by the base
        // processor.
        super(agentDao, blobStoreEntryDao, transportConfigurationSimpleService);
        this.businessComponentClient = businessComponentClient;
        this.proObjectNameMappingDuringTransportService = proObjectNameMappingDuringTransportService;
    }

    @Override
    public SourceObjectStatePreparationResult<BusinessComponent> enrichSourceObject(
        TrackedObject sourceTrackedObject,
        CurrentTransportConfiguration currentTransportConfiguration,
        Landscape landscape,
        LandscapeItem sourceLandscapeItem,
        LandscapeItem targetLandscapeItem,
        TransportItem sourceTransportItem,
        ConnectionProperties targetAgentConnectionProperties,
        byte[] sourceObjectPayload,
        boolean compareCurrentTargetAndPreparedForUploadIfPossible,
        boolean batchMode) {

        log.debug("Enriching source object {} to prepare the state for transport in landscape {}. Source landscape item: {}, target landscape item: {}, source transport item: {}",
                sourceTrackedObject.getName(), landscape.getName(), sourceLandscapeItem, targetLandscapeItem, sourceTransportItem);
        try {
            // prepare object for transport according to the transport configuration
            BusinessComponent preparedObject = prepareObjectForTransport(
                landscape,
                sourceTrackedObject,
                sourceLandscapeItem,
                targetLandscapeItem,
                sourceTransportItem,
                sourceObjectPayload,
                currentTransportConfiguration,
                batchMode
            );

            // load recent version from target system if it already exists
            Optional<BusinessComponent> existingTargetObject = loadLatestVersionFromTargetSystem(
                    targetAgentConnectionProperties,
                    preparedObject
            );

            // compare prepared object to object that exists in target system or to source object
            ChangeLog changeLog = comparePreparedObjectWithTargetOrSourceObjects(
                preparedObject,
                compareCurrentTargetAndPreparedForUploadIfPossible,
                existingTargetObject,
                sourceObjectPayload
            );

            // The target object is null in the result when the component does not yet exist in the
            // target system.
            return new SourceObjectStatePreparationResult<>(
                TrackedObjectType.COMPONENT,
                preparedObject,
                existingTargetObject.orElse(null),
                changeLog
            );
        } catch (DirectoryOperationException ex) {
            // Directory read failures get their message from ExceptionHandler, with the source
            // object's name as context.
            throw new ApplicationException(
                    ExceptionHandler.handleDirectoryOperationException(ex,
                            String.format("Error occurred during preparation of source object %s to transport/review", sourceTrackedObject.getName()))
            );
        } catch (Exception ex) {
            // Any other failure is wrapped with its message appended to the context text, and the
            // original exception is kept as the cause.
            throw new ApplicationException(
                    String.format("Error occurred during preparation of source object %s to transport/review: %s", sourceTrackedObject.getName(), ex.getMessage()), ex
            );
        }
    }

    // compares prepared object with the existing in target system object if it possible.
    // if not then it compares prepared object with the source object
    private ChangeLog comparePreparedObjectWithTargetOrSourceObjects(
        BusinessComponent preparedObject,
        boolean compareCurrentTargetAndPreparedForUploadIfPossible,
        Optional<BusinessComponent> existingTargetObject,
        byte[] sourceObjectPayload
    ) {
        // Starts as source-versus-prepared and switches only when a target version can be used.
        ChangeScope changeScope = ChangeScope.SOURCE_VS_PREPARED;
        BusinessComponent oldObjectToCompare;

        // The target is the baseline only when the caller asks for it and the read found the
        // object. For example, with the flag set but nothing in the target, the source payload is
        // the baseline instead.
        if (compareCurrentTargetAndPreparedForUploadIfPossible && existingTargetObject.isPresent()) {
            oldObjectToCompare = existingTargetObject.get();
            changeScope = ChangeScope.TARGET_VS_PREPARED;
        } else {
            // The source payload is deserialized again here to serve as the old side of the
            // comparison.
            oldObjectToCompare = IntegrationDirectoryUtils.deserializeBusinessComponent(sourceObjectPayload);
        }

        ObjectComparator modelComparator = BusinessComponentComparator.builder()
            .changeScope(changeScope)
            .oldBusinessComponent(oldObjectToCompare)
            .newBusinessComponent(preparedObject)
            .build();

        // The change scope is stored in the change log next to the comparator's result, so readers
        // know which pair of objects was compared.
        return new ChangeLog(changeScope, modelComparator.compareAndLogChanges());
    }

    // prepares source object for transport according to the applied transport configuration
    private BusinessComponent prepareObjectForTransport(
            Landscape landscape,
            TrackedObject sourceTrackedObject,
            LandscapeItem sourceLandscapeItem,
            LandscapeItem targetLandscapeItem,
            TransportItem sourceTransportItem,
            byte[] payload,
            CurrentTransportConfiguration currentTransportConfiguration,
            boolean batchMode
    ) {
        // Without integrated transport management, the object goes back exactly as deserialized
        // from the payload: same ID, same description.
        BusinessComponent businessComponent = IntegrationDirectoryUtils.deserializeBusinessComponent(payload);
        if (landscape.isUseIntegratedTransportManagement()) {
            // Swaps in the component ID mapped for the target landscape item. The later read from
            // the target system looks up this mapped ID.
            businessComponent.setBusinessComponentID(
                    proObjectNameMappingDuringTransportService.getMappedComponentId(
                            sourceTrackedObject,
                            landscape,
                            sourceLandscapeItem,
                            targetLandscapeItem,
                            sourceTransportItem,
                            batchMode
                    )
            );


            // Its true/false result is ignored here. The current configuration must convert to
            // business component configuration data, and the target item's ID selects which values
            // apply.
            applyTransportConfiguration(
                businessComponent,
                currentTransportConfiguration.getTransportConfigurationData().as(ProBusinessComponentTransportConfigurationData.class),
                targetLandscapeItem.getId()
            );
        }
        return businessComponent;
    }

    // tries to load the latest version of the object in the target from directory server.
    // if the object doesn't exist, the result will not be present
    private Optional<BusinessComponent> loadLatestVersionFromTargetSystem(
            ConnectionProperties targetAgentConnectionProperties,
            BusinessComponent objectModelToTransport
    ) throws DirectoryOperationException {
        // Logs the ID being looked up, which is the mapped ID when mapping was applied.
        log.debug("loading latest version of object {} from target system", objectModelToTransport.getBusinessComponentID());
        // The start time is used only for the duration in the debug log after the read.
        long startTime = System.currentTimeMillis();
        // One ID is requested and the first returned component is taken; an empty response gives
        // an empty Optional, which callers treat as the object not existing in the target.
        Optional<BusinessComponent> latestVersion = businessComponentClient.read(
                    targetAgentConnectionProperties,
                    Collections.singletonList(
                            objectModelToTransport.getBusinessComponentID()
                    )
                )
                .stream()
                .findFirst();
        log.debug("loading latest version of object {} from target system completed in {} ms", objectModelToTransport.getBusinessComponentID(), System.currentTimeMillis() - startTime);
        return latestVersion;
    }

    // returns true if transport configuration was applied to the object
    private boolean applyTransportConfiguration(
            BusinessComponent objectModelToTransport,
            ProBusinessComponentTransportConfigurationData transportConfigurationData,
            String targetLandscapeItemId
    ) {
        // Collects the directory object property parameters for the target landscape item, passing
        // a list that holds the object-name metadata type to the collector.
        Map<String, TransportConfigurationParameterMetadataAndValue> parametersMap
                = ProAbstractTransportConfigurationData.collectDirectoryObjectPropertiesAsMap(
                transportConfigurationData,
                targetLandscapeItemId,
                Collections.singletonList(TransportConfigurationParameterMetadataType.PRO_DIRECTORY_OBJECT_NAME_TRANSPORT_CONFIGURATION_PARAMETER_METADATA)
        );
        // A null or empty map leaves the object unchanged and reports false.
        if (MapUtils.isEmpty(parametersMap)) {
            return false;
        }
        applyTransportConfiguration(objectModelToTransport, parametersMap);
        return true;
    }

    private void applyTransportConfiguration(
            BusinessComponent objectModelToTransport,
            Map<String, TransportConfigurationParameterMetadataAndValue> parametersMap) {
        // The description parameter is looked up by the key of the DESCRIPTION directory object
        // property.
        TransportConfigurationParameterMetadataAndValue descriptionParameterMetadataAndValue
                = parametersMap.get(ProDirectoryObjectPropertyTransportConfigurationParameterMetadata.Parameter.DESCRIPTION.getKey());
        // Keeps the language of the first existing description entry. For example, an object whose
        // first entry is German keeps German, and an object with no entries gets "EN".
        String languageCode = objectModelToTransport.getDescription()
                .stream()
                .findFirst()
                .map(LONGDescription::getLanguageCode)
                .orElse("EN");
        // All existing description entries, in every language, are removed. They are replaced by
        // what the configured value converts to under the single chosen language code.
        objectModelToTransport.getDescription().clear();
        objectModelToTransport.getDescription()
                .addAll(
                        IntegrationDirectoryUtils.convertStringToProDirectoryObjectDescription(descriptionParameterMetadataAndValue.getValue(), languageCode)
                );
    }

}
