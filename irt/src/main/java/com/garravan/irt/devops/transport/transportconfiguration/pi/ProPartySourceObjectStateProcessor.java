/*
 * Prepares a communication party from a source landscape item so it can be transported to, or
 * reviewed against, a target landscape item. The source payload is deserialized first. When the
 * landscape uses integrated transport management, the party ID is remapped and any configured
 * description override is applied. The prepared party's ID is then used to read the current
 * version from the target system. The prepared object is compared with either that target version
 * or the unmodified source, giving a change log, and all three are returned together; any failure
 * is rethrown as an ApplicationException.
 */
package com.garravan.irt.devops.transport.transportconfiguration.pi;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.CommunicationPartyClient;
import com.garravan.integration.directory.dto.CommunicationParty;
import com.garravan.integration.directory.dto.CommunicationPartyAdditionalIdentifier;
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
import com.garravan.irt.common.model.transport.ProPartyTransportConfigurationData;
import com.garravan.irt.common.model.transport.TransportConfigurationParameterMetadataAndValue;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.devops.transport.dto.CurrentTransportConfiguration;
import com.garravan.irt.devops.transport.objectcomparison.CommunicationPartyComparator;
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
public class ProPartySourceObjectStateProcessor extends SourceObjectStateProcessor<CommunicationParty> {

    private static final Logger log = LoggerFactory.getLogger(ProPartySourceObjectStateProcessor.class);

    /**
     * Used only to read the party's current version from the target system.
     */
    private final CommunicationPartyClient communicationPartyClient;
    /**
     * Supplies the party ID that the object will carry in the target landscape item.
     */
    private final ProObjectNameMappingDuringTransportService proObjectNameMappingDuringTransportService;

    public ProPartySourceObjectStateProcessor(
        AgentDao agentDao,
        BlobStoreEntryDao blobStoreEntryDao,
        TransportConfigurationSimpleService transportConfigurationSimpleService,
        CommunicationPartyClient communicationPartyClient,
        ProObjectNameMappingDuringTransportService proObjectNameMappingDuringTransportService
    ) {
        super(agentDao, blobStoreEntryDao, transportConfigurationSimpleService);
        this.communicationPartyClient = communicationPartyClient;
        this.proObjectNameMappingDuringTransportService = proObjectNameMappingDuringTransportService;
    }

    /**
     * The steps must run in this order because the target lookup uses the prepared (possibly
     * remapped) party ID, and the comparison needs both the prepared object and the lookup result.
     */
    @Override
    public SourceObjectStatePreparationResult<CommunicationParty> enrichSourceObject(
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
        log.debug("Enriching source object {} to prepare the state for transport in landscape {}. Source landscape item: {}, target landscape item: {}, source transport item: {}",
            sourceTrackedObject.getName(), landscape.getName(), sourceLandscapeItem, targetLandscapeItem, sourceTransportItem);

        try {
            CommunicationParty preparedObject = prepareObjectForTransport(
                landscape,
                sourceTrackedObject,
                sourceLandscapeItem,
                targetLandscapeItem,
                sourceTransportItem,
                sourceObjectPayload,
                currentTransportConfiguration,
                batchMode
            );

            // Because the lookup key is the prepared ID, a party renamed from A to B is searched
            // for as B on the target; without integrated transport management, the source ID is
            // used unchanged.
            Optional<CommunicationParty> existingTargetObject = loadLatestVersionFromTargetSystem(targetAgentConnectionProperties, preparedObject);

            ChangeLog changeLog = comparePreparedObjectWithTargetOrSourceObjects(
                preparedObject,
                compareCurrentTargetAndPreparedForUploadIfPossible,
                existingTargetObject,
                sourceObjectPayload
            );

            // A party that does not yet exist on the target is reported with a null existing
            // object.
            return new SourceObjectStatePreparationResult<>(TrackedObjectType.PARTY, preparedObject, existingTargetObject.orElse(null), changeLog);
        } catch (DirectoryOperationException ex) {
            throw new ApplicationException(
                ExceptionHandler.handleDirectoryOperationException(
                    ex,
                    String.format("Error occurred during preparation of source object %s to transport/review", sourceTrackedObject.getName())
                )
            );
        } catch (Exception ex) {
            // Every other failure is wrapped with its message appended and the original kept as
            // the cause.
            throw new ApplicationException(
                String.format("Error occurred during preparation of source object %s to transport/review: %s", sourceTrackedObject.getName(), ex.getMessage()),
                ex
            );
        }
    }

    /**
     * Chooses the baseline for the diff and records which pair was compared in the change scope.
     */
    private ChangeLog comparePreparedObjectWithTargetOrSourceObjects(
        CommunicationParty preparedObject,
        boolean compareCurrentTargetAndPreparedForUploadIfPossible,
        Optional<CommunicationParty> existingTargetObject,
        byte[] sourceObjectPayload
    ) {
        ChangeScope changeScope = ChangeScope.SOURCE_VS_PREPARED;
        CommunicationParty oldObjectToCompare;

        // Both conditions must hold. If the caller asks for a target comparison but the party is
        // missing on the target (for example, its first transport), the comparison falls back to
        // the source.
        if (compareCurrentTargetAndPreparedForUploadIfPossible && existingTargetObject.isPresent()) {
            oldObjectToCompare = existingTargetObject.get();
            changeScope = ChangeScope.TARGET_VS_PREPARED;
        } else {
            // The payload is deserialized again here because the prepared object was modified in
            // place. The baseline therefore shows the source content before remapping.
            oldObjectToCompare = IntegrationDirectoryUtils.deserializeCommunicationParty(sourceObjectPayload);
        }

        ObjectComparator modelComparator = CommunicationPartyComparator.builder()
            .changeScope(changeScope)
            .oldCommunicationParty(oldObjectToCompare)
            .newCommunicationParty(preparedObject)
            .build();

        // The scope is stored next to the comparator's result, so readers of the log know whether
        // "old" means target or source.
        return new ChangeLog(changeScope, modelComparator.compareAndLogChanges());
    }

    /**
     * Returns the deserialized party, mutated in place when integrated transport management is
     * enabled. Otherwise it is returned exactly as deserialized.
     */
    private CommunicationParty prepareObjectForTransport(
        Landscape landscape,
        TrackedObject sourceTrackedObject,
        LandscapeItem sourceLandscapeItem,
        LandscapeItem targetLandscapeItem,
        TransportItem sourceTransportItem,
        byte[] payload,
        CurrentTransportConfiguration currentTransportConfiguration,
        boolean batchMode
    ) {
        CommunicationParty communicationParty = IntegrationDirectoryUtils.deserializeCommunicationParty(payload);
        // The ID is captured before remapping so that additional identifiers still holding the old
        // value can be found afterwards.
        String initialPartyId = communicationParty.getPartyID();

        if (landscape.isUseIntegratedTransportManagement()) {
            communicationParty.setPartyID(proObjectNameMappingDuringTransportService.getMappedPartyId(
                sourceTrackedObject,
                landscape,
                sourceLandscapeItem,
                targetLandscapeItem,
                sourceTransportItem,
                batchMode
            ));

            // keep the XIParty identifier in sync with the mapped party id
            for (CommunicationPartyAdditionalIdentifier additionalIdentifier : communicationParty.getAdditionalIdentifier()) {
                // Only identifiers with the XIParty scheme and a value equal to the original ID
                // are rewritten. With A mapped to B, an XIParty entry A becomes B, while an
                // XIParty entry C or any other scheme stays as it is.
                if ("XIParty".equals(additionalIdentifier.getSchemeID()) && additionalIdentifier.getValue().equals(initialPartyId)) {
                    additionalIdentifier.setValue(communicationParty.getPartyID());
                }
            }

            // Runs after the ID mapping; the configuration data is converted to the party-specific
            // type and filtered by the target landscape item's ID.
            applyTransportConfiguration(
                communicationParty,
                (ProPartyTransportConfigurationData) currentTransportConfiguration
                    .getTransportConfigurationData()
                    .as(ProPartyTransportConfigurationData.class),
                targetLandscapeItem.getId()
            );
        }

        return communicationParty;
    }

    private Optional<CommunicationParty> loadLatestVersionFromTargetSystem(
        ConnectionProperties targetAgentConnectionProperties,
        CommunicationParty objectModelToTransport
    ) throws DirectoryOperationException {
        // Reads a single ID and keeps the first result. An empty result list gives an empty
        // Optional, so the party is treated as absent on the target.
        log.debug("loading latest version of object {} from target system", objectModelToTransport.getPartyID());
        // Used only to log the duration of the target read.
        long startTime = System.currentTimeMillis();
        Optional<CommunicationParty> latestVersion = communicationPartyClient
            .read(targetAgentConnectionProperties, Collections.singletonList(objectModelToTransport.getPartyID()))
            .stream()
            .findFirst();
        log.debug("loading latest version of object {} from target system completed in {} ms", objectModelToTransport.getPartyID(), System.currentTimeMillis() - startTime);
        return latestVersion;
    }

    /**
     * Returns whether any description override was applied for the target landscape item.
     */
    private boolean applyTransportConfiguration(
        CommunicationParty objectModelToTransport,
        ProPartyTransportConfigurationData transportConfigurationData,
        String targetLandscapeItemId
    ) {
        // Only parameters of the directory-object-name metadata type are collected for this target
        // item.
        Map<String, TransportConfigurationParameterMetadataAndValue> parametersMap = ProAbstractTransportConfigurationData.collectDirectoryObjectPropertiesAsMap(
            transportConfigurationData,
            targetLandscapeItemId,
            Collections.singletonList(TransportConfigurationParameterMetadataType.PRO_DIRECTORY_OBJECT_NAME_TRANSPORT_CONFIGURATION_PARAMETER_METADATA)
        );

        // A null or empty map leaves the party's description untouched.
        if (MapUtils.isEmpty(parametersMap)) {
            return false;
        }

        applyTransportConfiguration(objectModelToTransport, parametersMap);
        return true;
    }

    /**
     * Replaces the party's whole description list with the configured description value.
     */
    private void applyTransportConfiguration(
        CommunicationParty objectModelToTransport,
        Map<String, TransportConfigurationParameterMetadataAndValue> parametersMap
    ) {

        // The map is keyed by parameter key, so only the description entry is read here.
        TransportConfigurationParameterMetadataAndValue descriptionParameterMetadataAndValue =
            parametersMap.get(ProDirectoryObjectPropertyTransportConfigurationParameterMetadata.Parameter.DESCRIPTION.getKey());

        // The language of the first existing description is kept, with "EN" as the default when
        // the party has none. A party described in DE therefore gets its new text in DE.
        String languageCode = objectModelToTransport.getDescription()
            .stream()
            .findFirst()
            .map(LONGDescription::getLanguageCode)
            .orElse("EN");

        // The list is cleared before being refilled, so descriptions in other languages are
        // dropped. Only the text converted from the configured value remains.
        objectModelToTransport.getDescription().clear();
        objectModelToTransport.getDescription()
            .addAll(IntegrationDirectoryUtils.convertStringToProDirectoryObjectDescription(descriptionParameterMetadataAndValue.getValue(), languageCode));
    }
}
