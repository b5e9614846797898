/*
 * Builds the transport-ready form of a configuration scenario and a record of how it differs from
 * a baseline. enrichSourceObject runs three steps in a fixed order. First it deserializes the
 * source payload and, if the landscape uses integrated transport management, remaps the scenario
 * ID and child objects and overwrites the description from the transport configuration. Next it
 * reads the current scenario from the target system under the resulting ID. Last it compares the
 * prepared scenario against either that target copy or the untouched source. Any failure along the
 * way surfaces as an ApplicationException naming the source object.
 */
package com.garravan.irt.devops.transport.transportconfiguration.pi;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.ConfigurationScenarioClient;
import com.garravan.integration.directory.dto.ConfigurationScenario;
import com.garravan.integration.directory.dto.global.LONGDescription;
import com.garravan.integration.directory.exception.DirectoryOperationException;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.enumeration.TransportConfigurationParameterMetadataType;
import com.garravan.irt.common.model.transport.ProAbstractTransportConfigurationData;
import com.garravan.irt.common.model.transport.ProDirectoryObjectPropertyTransportConfigurationParameterMetadata;
import com.garravan.irt.common.model.transport.ProScenarioTransportConfigurationData;
import com.garravan.irt.common.model.transport.TransportConfigurationParameterMetadataAndValue;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.devops.transport.dto.CurrentTransportConfiguration;
import com.garravan.irt.devops.transport.objectcomparison.ConfigurationScenarioComparator;
import com.garravan.irt.devops.transport.objectcomparison.ObjectComparator;
import com.garravan.irt.devops.transport.pro.ConfigurationScenarioTransportService;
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

/**
 * Scenario-specific processor: the generic type argument fixes every prepared, target and compared
 * object here to ConfigurationScenario.
 */
@Service
public class ProScenarioSourceObjectStateProcessor extends SourceObjectStateProcessor<ConfigurationScenario> {

    private static final Logger log = LoggerFactory.getLogger(ProScenarioSourceObjectStateProcessor.class);

    /**
     * Used only to read the scenario as it currently exists on the target system.
     */
    private final ConfigurationScenarioClient configurationScenarioClient;
    /**
     * Supplies the scenario ID the object should carry on the target when integrated transport
     * management is on.
     */
    private final ProObjectNameMappingDuringTransportService proObjectNameMappingDuringTransportService;
    /**
     * Rewrites references in the scenario's child objects from the source landscape item to the
     * target one.
     */
    private final ConfigurationScenarioTransportService configurationScenarioTransportService;

    /**
     * The first three dependencies are handed to the superclass and the last three are kept for
     * the scenario-specific steps below.
     */
    public ProScenarioSourceObjectStateProcessor(AgentDao agentDao,
                                                 BlobStoreEntryDao blobStoreEntryDao,
                                                 TransportConfigurationSimpleService transportConfigurationSimpleService,
                                                 ConfigurationScenarioClient configurationScenarioClient,
                                                 ProObjectNameMappingDuringTransportService proObjectNameMappingDuringTransportService,
                                                 ConfigurationScenarioTransportService configurationScenarioTransportService) {
        // Must be the first statement, so the base processor is set up before any field of this
        // class is assigned.
        super(agentDao, blobStoreEntryDao, transportConfigurationSimpleService);
        this.configurationScenarioClient = configurationScenarioClient;
        this.proObjectNameMappingDuringTransportService = proObjectNameMappingDuringTransportService;
        this.configurationScenarioTransportService = configurationScenarioTransportService;
    }

    /**
     * The steps must run in this order: the target read uses the ID produced by preparation, and
     * the comparison needs both the prepared object and the target read result.
     */
    @Override
    public SourceObjectStatePreparationResult<ConfigurationScenario> enrichSourceObject(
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
            "Enriching source object {} to prepare the state for transport in landscape {}. " +
                "Source landscape item: {}, target landscape item: {}, source transport item: {}",
            sourceTrackedObject.getName(),
            landscape.getName(),
            sourceLandscapeItem,
            targetLandscapeItem,
            sourceTransportItem
        );

        try {
            // With integrated transport management off, this is simply the deserialized payload
            // with no mapping applied.
            ConfigurationScenario preparedObject = prepareObjectForTransport(
                landscape,
                sourceTrackedObject,
                sourceLandscapeItem,
                targetLandscapeItem,
                sourceTransportItem,
                sourceObjectPayload,
                currentTransportConfiguration,
                batchMode
            );

            // Looked up by the prepared (possibly remapped) ID, so it finds the object that an
            // upload would overwrite, not the source's own ID.
            Optional<ConfigurationScenario> existingTargetObject = loadLatestVersionFromTargetSystem(
                targetAgentConnectionProperties,
                preparedObject
            );

            // The comparison baseline depends on the flag and on whether the target already holds
            // the scenario.
            ChangeLog changeLog = comparePreparedObjectWithTargetOrSourceObjects(
                preparedObject,
                compareCurrentTargetAndPreparedForUploadIfPossible,
                existingTargetObject,
                sourceObjectPayload
            );

            // An absent target object is stored as null, so consumers of the result must handle a
            // scenario that is new on the target.
            return new SourceObjectStatePreparationResult<>(
                TrackedObjectType.SCENARIO,
                preparedObject,
                existingTargetObject.orElse(null),
                changeLog
            );
        } catch (DirectoryOperationException ex) {
            // Directory errors, such as from the target read, get their message built by
            // ExceptionHandler with this context text, and the original exception is not passed as
            // cause here.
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
            // Any other failure keeps its message in the text and is attached as the cause, so the
            // stack trace survives.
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
     * Chooses which scenario counts as the old version and returns the differences together with
     * the scope used. For example, if the flag is true but the target read found nothing, the
     * scope stays SOURCE_VS_PREPARED and the payload is the baseline.
     */
    private ChangeLog comparePreparedObjectWithTargetOrSourceObjects(
        ConfigurationScenario preparedObject,
        boolean compareCurrentTargetAndPreparedForUploadIfPossible,
        Optional<ConfigurationScenario> existingTargetObject,
        byte[] sourceObjectPayload
    ) {
        // Default scope, kept unless both conditions below hold.
        ChangeScope changeScope = ChangeScope.SOURCE_VS_PREPARED;
        ConfigurationScenario oldObjectToCompare;

        // Comparing against the target needs both the caller's request and an existing target
        // copy; with either missing it falls back to the source.
        if (compareCurrentTargetAndPreparedForUploadIfPossible && existingTargetObject.isPresent()) {
            oldObjectToCompare = existingTargetObject.get();
            changeScope = ChangeScope.TARGET_VS_PREPARED;
        } else {
            // The payload is deserialized again instead of reusing preparedObject, because
            // preparation may have altered that instance.
            oldObjectToCompare = IntegrationDirectoryUtils.deserializeConfigurationScenario(sourceObjectPayload);
        }

        ObjectComparator modelComparator = ConfigurationScenarioComparator.builder()
            .changeScope(changeScope)
            .oldConfigurationScenario(oldObjectToCompare)
            .newConfigurationScenario(preparedObject)
            .build();

        // The scope is stored with the changes so readers know whether differences are relative to
        // the target or to the source.
        return new ChangeLog(
            changeScope,
            modelComparator.compareAndLogChanges()
        );
    }

    /**
     * Deserializes the payload and, only under integrated transport management, rewrites it for
     * the target landscape: ID first, then child references, then the configured description.
     */
    private ConfigurationScenario prepareObjectForTransport(Landscape landscape,
                                                            TrackedObject sourceTrackedObject,
                                                            LandscapeItem sourceLandscapeItem,
                                                            LandscapeItem targetLandscapeItem,
                                                            TransportItem sourceTransportItem,
                                                            byte[] payload,
                                                            CurrentTransportConfiguration currentTransportConfiguration,
                                                            boolean batchMode) {
        ConfigurationScenario configurationScenario = IntegrationDirectoryUtils.deserializeConfigurationScenario(payload);
        if (landscape.isUseIntegratedTransportManagement()) {
            // The mapped ID replaces the source ID, so every later step, including the target
            // read, addresses the target-side scenario.
            configurationScenario.setConfigurationScenarioID(
                this.proObjectNameMappingDuringTransportService.getMappedScenarioId(
                    sourceTrackedObject,
                    landscape,
                    sourceLandscapeItem,
                    targetLandscapeItem,
                    sourceTransportItem,
                    batchMode
                )
            );
            configurationScenarioTransportService.applyMappingToChildObjects(
                configurationScenario,
                sourceLandscapeItem.getId(),
                targetLandscapeItem.getId(),
                currentTransportConfiguration
            );
            // The configuration data is viewed as scenario-specific data, and parameters are
            // resolved for the target landscape item.
            applyTransportConfiguration(
                configurationScenario,
                currentTransportConfiguration.getTransportConfigurationData().as(ProScenarioTransportConfigurationData.class),
                targetLandscapeItem.getId()
            );
        }
        return configurationScenario;
    }

    /**
     * Returns the target's current scenario with the given ID, or an empty Optional when the read
     * returns no entries. Directory failures propagate to enrichSourceObject.
     */
    private Optional<ConfigurationScenario> loadLatestVersionFromTargetSystem(ConnectionProperties targetAgentConnectionProperties,
                                                                              ConfigurationScenario objectModelToTransport) throws DirectoryOperationException {
        log.debug("loading latest version of object {} from target system", objectModelToTransport.getConfigurationScenarioID());
        long startTime = System.currentTimeMillis();
        // A single-ID list is sent, so at most the first returned entry is used and any extras are
        // ignored.
        Optional<ConfigurationScenario> latestVersion = configurationScenarioClient.read(
            targetAgentConnectionProperties,
            Collections.singletonList(objectModelToTransport.getConfigurationScenarioID())
        ).stream().findFirst();
        // Elapsed time is logged in milliseconds to expose slow target reads.
        log.debug("loading latest version of object {} from target system completed in {} ms",
            objectModelToTransport.getConfigurationScenarioID(), System.currentTimeMillis() - startTime
        );
        return latestVersion;
    }

    /**
     * Returns true only when the transport configuration defines object-name parameters for the
     * target landscape item, after applying them. Otherwise it returns false and leaves the
     * scenario untouched.
     */
    private boolean applyTransportConfiguration(ConfigurationScenario objectModelToTransport,
                                                ProScenarioTransportConfigurationData transportConfigurationData,
                                                String targetLandscapeItemId) {
        // The filter restricts collection to the object-name parameter metadata type.
        Map<String, TransportConfigurationParameterMetadataAndValue> parametersMap = ProAbstractTransportConfigurationData.collectDirectoryObjectPropertiesAsMap(
            transportConfigurationData,
            targetLandscapeItemId,
            Collections.singletonList(TransportConfigurationParameterMetadataType.PRO_DIRECTORY_OBJECT_NAME_TRANSPORT_CONFIGURATION_PARAMETER_METADATA)
        );
        // MapUtils.isEmpty also treats a null map as empty, so either outcome skips the update.
        if (MapUtils.isEmpty(parametersMap)) {
            return false;
        }
        applyTransportConfiguration(objectModelToTransport, parametersMap);
        return true;
    }

    /**
     * Replaces the scenario's description entries with the configured DESCRIPTION parameter value.
     */
    private void applyTransportConfiguration(ConfigurationScenario objectModelToTransport,
                                             Map<String, TransportConfigurationParameterMetadataAndValue> parametersMap) {
        TransportConfigurationParameterMetadataAndValue descriptionParameterMetadataAndValue = parametersMap.get(
            ProDirectoryObjectPropertyTransportConfigurationParameterMetadata.Parameter.DESCRIPTION.getKey()
        );
        // keep the language of the existing description, falling back to English
        String languageCode = objectModelToTransport.getDescription().stream().findFirst()
            .map(LONGDescription::getLanguageCode)
            .orElse("EN");
        // The language was read before this clear because the first entry is gone afterwards. For
        // example, an existing first entry in DE yields a new description in DE, and an empty list
        // yields EN.
        objectModelToTransport.getDescription().clear();
        // Clearing first ensures the result holds only the converted configured text, not a mix of
        // old and new entries.
        objectModelToTransport.getDescription().addAll(
            IntegrationDirectoryUtils.convertStringToProDirectoryObjectDescription(descriptionParameterMetadataAndValue.getValue(), languageCode)
        );
    }
}
