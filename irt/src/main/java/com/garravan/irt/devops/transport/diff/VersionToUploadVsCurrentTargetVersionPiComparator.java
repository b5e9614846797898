/*
 * Builds a diff report between the version of a tracked object that a transport would upload and
 * the version now on a PRO target agent. compare loads and decompresses the stored source payload,
 * then branches on the object type. Directory objects (party, component, system, channel, ICO,
 * sender and receiver agreement, scenario) go through the matching source-object-state processor,
 * which yields the prepared model and, when found, the model of the existing target object; both
 * are serialized with the integration directory marshaller. Repository (ESR) types instead pair
 * the raw stored payload with one read from the target through the simple query client. Channel
 * models are first normalized and have password values masked on both sides, and the two byte
 * arrays then go to the comparison facade.
 */
package com.garravan.irt.devops.transport.diff;

import com.garravan.diff.core.dto.ComparisonParameters;
import com.garravan.diff.core.dto.DiffReport;
import com.garravan.diff.core.enumeration.FileType;
import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.dto.BusinessComponent;
import com.garravan.integration.directory.dto.BusinessSystem;
import com.garravan.integration.directory.dto.ChannelAdditionalIdentifier;
import com.garravan.integration.directory.dto.CommunicationChannel;
import com.garravan.integration.directory.dto.CommunicationParty;
import com.garravan.integration.directory.dto.ConfigurationScenario;
import com.garravan.integration.directory.dto.GenericProperty;
import com.garravan.integration.directory.dto.ParameterGroup;
import com.garravan.integration.directory.dto.ReceiverAgreement;
import com.garravan.integration.directory.dto.RestrictedGenericProperty;
import com.garravan.integration.directory.dto.SenderAgreement;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.TrackedObjectsComparisonServiceFacade;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.AdapterType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.enumeration.TransportConfigurationDataType;
import com.garravan.irt.common.model.transport.ProChannelTransportConfigurationParameterMetadata;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.common.util.Wrapper;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.devops.transport.dto.CurrentTransportConfiguration;
import com.garravan.irt.devops.transport.dto.TransportEntitiesContext;
import com.garravan.irt.devops.transport.dto.request.CompareObjectsRequest;
import com.garravan.irt.devops.transport.transportconfiguration.TransportConfigurationSimpleService;
import com.garravan.irt.devops.transport.transportconfiguration.pi.ProChannelSourceObjectStateProcessor;
import com.garravan.irt.devops.transport.transportconfiguration.pi.ProComponentSourceObjectStateProcessor;
import com.garravan.irt.devops.transport.transportconfiguration.pi.ProIcoSourceObjectStateProcessor;
import com.garravan.irt.devops.transport.transportconfiguration.pi.ProPartySourceObjectStateProcessor;
import com.garravan.irt.devops.transport.transportconfiguration.pi.ProReceiverAgreementSourceObjectStateProcessor;
import com.garravan.irt.devops.transport.transportconfiguration.pi.ProScenarioSourceObjectStateProcessor;
import com.garravan.irt.devops.transport.transportconfiguration.pi.ProSenderAgreementSourceObjectStateProcessor;
import com.garravan.irt.devops.transport.transportconfiguration.pi.ProSystemSourceObjectStateProcessor;
import com.garravan.irt.devops.transport.transportconfiguration.pi.dto.SourceObjectStatePreparationResult;
import com.garravan.irt.pro.integration.util.CommonIntegratedConfiguration;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;
import com.garravan.irt.pro.simplequery.ProSimpleQueryClient;

import java.util.Comparator;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.oxm.jaxb.Jaxb2Marshaller;
import org.springframework.stereotype.Component;

/**
 * Spring bean implementing TransportItemComparator with a DiffReport result; it keeps no mutable
 * state of its own, so each compare call works only on the request, the context and the objects
 * its collaborators return.
 */
@Component
public class VersionToUploadVsCurrentTargetVersionPiComparator implements TransportItemComparator<DiffReport> {

    private static final Logger log = LoggerFactory.getLogger(VersionToUploadVsCurrentTargetVersionPiComparator.class);

    /**
     * Collaborators injected through the constructor: the DAO that loads stored payloads, the
     * marshaller that turns directory models into XML bytes, the service that supplies transport
     * configuration, one source-object-state processor per directory object type, the simple query
     * client for repository reads and the facade that runs the comparison.
     */
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final Jaxb2Marshaller integrationDirectoryMarshaller;
    private final TransportConfigurationSimpleService transportConfigurationSimpleService;
    /**
     * Each processor field is used by exactly one case of the switch in compare, so a new
     * directory object type needs both a processor field here and its own case there.
     */
    private final ProPartySourceObjectStateProcessor proPartySourceObjectStateProcessor;
    private final ProComponentSourceObjectStateProcessor proComponentSourceObjectStateProcessor;
    private final ProSystemSourceObjectStateProcessor proSystemSourceObjectStateProcessor;
    private final ProChannelSourceObjectStateProcessor proChannelSourceObjectStateProcessor;
    private final ProIcoSourceObjectStateProcessor proIcoSourceObjectStateProcessor;
    private final ProSenderAgreementSourceObjectStateProcessor proSenderAgreementSourceObjectStateProcessor;
    private final ProReceiverAgreementSourceObjectStateProcessor proReceiverAgreementSourceObjectStateProcessor;
    private final ProScenarioSourceObjectStateProcessor proScenarioSourceObjectStateProcessor;
    private final ProSimpleQueryClient proSimpleQueryClient;
    private final TrackedObjectsComparisonServiceFacade trackedObjectsComparisonServiceFacade;

    /**
     * Constructor injection; the Qualifier picks the Jaxb2Marshaller bean named
     * "IntegrationDirectoryMarshaller", which matters when the context holds more than one
     * marshaller bean.
     */
    public VersionToUploadVsCurrentTargetVersionPiComparator(
        BlobStoreEntryDao blobStoreEntryDao,
        @Qualifier("IntegrationDirectoryMarshaller") Jaxb2Marshaller integrationDirectoryMarshaller,
        TransportConfigurationSimpleService transportConfigurationSimpleService,
        ProPartySourceObjectStateProcessor proPartySourceObjectStateProcessor,
        ProComponentSourceObjectStateProcessor proComponentSourceObjectStateProcessor,
        ProSystemSourceObjectStateProcessor proSystemSourceObjectStateProcessor,
        ProChannelSourceObjectStateProcessor proChannelSourceObjectStateProcessor,
        ProIcoSourceObjectStateProcessor proIcoSourceObjectStateProcessor,
        ProSenderAgreementSourceObjectStateProcessor proSenderAgreementSourceObjectStateProcessor,
        ProReceiverAgreementSourceObjectStateProcessor proReceiverAgreementSourceObjectStateProcessor,
        ProScenarioSourceObjectStateProcessor proScenarioSourceObjectStateProcessor,
        ProSimpleQueryClient proSimpleQueryClient,
        TrackedObjectsComparisonServiceFacade trackedObjectsComparisonServiceFacade
    ) {
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.integrationDirectoryMarshaller = integrationDirectoryMarshaller;
        this.transportConfigurationSimpleService = transportConfigurationSimpleService;
        this.proPartySourceObjectStateProcessor = proPartySourceObjectStateProcessor;
        this.proComponentSourceObjectStateProcessor = proComponentSourceObjectStateProcessor;
        this.proSystemSourceObjectStateProcessor = proSystemSourceObjectStateProcessor;
        this.proChannelSourceObjectStateProcessor = proChannelSourceObjectStateProcessor;
        this.proIcoSourceObjectStateProcessor = proIcoSourceObjectStateProcessor;
        this.proSenderAgreementSourceObjectStateProcessor = proSenderAgreementSourceObjectStateProcessor;
        this.proReceiverAgreementSourceObjectStateProcessor = proReceiverAgreementSourceObjectStateProcessor;
        this.proScenarioSourceObjectStateProcessor = proScenarioSourceObjectStateProcessor;
        this.proSimpleQueryClient = proSimpleQueryClient;
        this.trackedObjectsComparisonServiceFacade = trackedObjectsComparisonServiceFacade;
    }

    /**
     * Returns the diff between the old side (the existing target object, or a repository read) and
     * the new side (the prepared source object). batchMode is passed on to the blob lookup and to
     * every processor. Any exception inside the try is logged and rethrown as an
     * ApplicationException carrying only the original message, while the platform check above the
     * try throws its own ApplicationException without that wrapping.
     */
    @Override
    public DiffReport compare(
        CompareObjectsRequest compareObjectsRequest,
        TransportEntitiesContext transportEntitiesContext,
        boolean batchMode
    ) {
        log.debug("#compare(...): {}, {}", compareObjectsRequest, batchMode);

        // This guard runs first because the whole method works with PRO directory and repository
        // formats, so a target agent on any other platform is rejected before any payload is
        // loaded; a target reporting some other Platform value X yields the message "PRO platform
        // was expected but X was received".
        if (!Platform.PRO.equals(transportEntitiesContext.getTargetAgent().getPlatform())) {
            throw new ApplicationException(
                String.format("PRO platform was expected but %s was received", transportEntitiesContext.getTargetAgent().getPlatform())
            );
        }

        try {
            TrackedObject sourceTrackedObject = transportEntitiesContext.getSourceTrackedObject();
            // Loads the stored payload of the source object; decompress must run before getPayload
            // so the bytes handed to the processors, and in the ESR case straight to the diff, are
            // those left by that call.
            BlobStoreEntry blobStoreEntry = blobStoreEntryDao.getById(sourceTrackedObject.getPayloadId(), batchMode);
            blobStoreEntry.decompress();
            byte[] payload = blobStoreEntry.getPayload();
            // The loaded entry is attached to the source tracked object, and that same object is
            // what each processor receives below, so it carries the entry along with it.
            sourceTrackedObject.setPayloadEntry(blobStoreEntry);
            Transport transport = transportEntitiesContext.getTransport();

            LandscapeItem sourceLandscapeItem = transportEntitiesContext.getSourceLandscapeItem();
            LandscapeItem targetLandscapeItem = transportEntitiesContext.getTargetLandscapeItem();
            TransportItem sourceTransportItem = transportEntitiesContext.getSourceTransportItem();

            Agent targetAgent = transportEntitiesContext.getTargetAgent();
            // Connection properties of the target agent; every processor gets them, and the ESR
            // branch uses them to read the current version from the target.
            ConnectionProperties targetAgentConnectionProperties = IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(targetAgent);

            // newPayload is assigned directly in each case, while oldPayload is a Wrapper because
            // it is set inside lambdas, and a Java lambda may not assign a local variable that is
            // not effectively final; when no existing target object is found the wrapper's item is
            // never set.
            byte[] newPayload = null;
            Wrapper<byte[]> oldPayload = new Wrapper<>();
            // Each directory case follows the same four steps: fetch the stored-or-current
            // transport configuration for its own TransportConfigurationDataType, call
            // enrichSourceObject on the matching processor with the raw payload, serialize the
            // existing target model into oldPayload when present, and serialize the prepared model
            // into newPayload. The constant false argument is the same in every case.
            switch (sourceTrackedObject.getObjectType()) {
                case PARTY:
                    // The variable declared here is reused by every later case, since all cases of
                    // a Java switch share one scope; that is why the other cases assign it without
                    // a type.
                    CurrentTransportConfiguration currentTransportConfiguration = transportConfigurationSimpleService.getStoredOrCurrentTransportConfiguration(
                        sourceTrackedObject,
                        sourceLandscapeItem,
                        targetLandscapeItem,
                        sourceTransportItem,
                        TransportConfigurationDataType.PRO_PARTY_TRANSPORT_CONFIGURATION_DATA
                    );
                    SourceObjectStatePreparationResult<CommunicationParty> partyPreparationResult = proPartySourceObjectStateProcessor.enrichSourceObject(
                        sourceTrackedObject,
                        currentTransportConfiguration,
                        transport.getLandscape(),
                        sourceLandscapeItem,
                        targetLandscapeItem,
                        sourceTransportItem,
                        targetAgentConnectionProperties,
                        payload,
                        false,
                        batchMode
                    );

                    CommunicationParty preparedCommunicationParty = partyPreparationResult.getObjectModelToTransport();
                    // ifPresent leaves oldPayload unset when the processor found no existing
                    // target object, so the comparison then gets no old side for a party that does
                    // not yet exist on the target.
                    partyPreparationResult.getObjectModelOfExistingTargetObject()
                        .ifPresent(existingTargetObject ->
                            oldPayload.setItem(IntegrationDirectoryUtils.serializeDirectoryObject(existingTargetObject, integrationDirectoryMarshaller))
                        );
                    // The prepared model is serialized in every directory case, whether or not a
                    // target object exists, so the new side is built from the enriched model
                    // rather than the raw stored bytes.
                    newPayload = IntegrationDirectoryUtils.serializeDirectoryObject(preparedCommunicationParty, integrationDirectoryMarshaller);
                    break;
                case COMPONENT:
                    currentTransportConfiguration = transportConfigurationSimpleService.getStoredOrCurrentTransportConfiguration(
                        sourceTrackedObject,
                        sourceLandscapeItem,
                        targetLandscapeItem,
                        sourceTransportItem,
                        TransportConfigurationDataType.PRO_BUSINESS_COMPONENT_TRANSPORT_CONFIGURATION_DATA
                    );
                    SourceObjectStatePreparationResult<BusinessComponent> componentPreparationResult = proComponentSourceObjectStateProcessor.enrichSourceObject(
                        sourceTrackedObject,
                        currentTransportConfiguration,
                        transport.getLandscape(),
                        sourceLandscapeItem,
                        targetLandscapeItem,
                        sourceTransportItem,
                        targetAgentConnectionProperties,
                        payload,
                        false,
                        batchMode
                    );
                    BusinessComponent objectModelToTransport = componentPreparationResult.getObjectModelToTransport();
                    componentPreparationResult.getObjectModelOfExistingTargetObject()
                        .ifPresent(existentTargetObject ->
                            oldPayload.setItem(IntegrationDirectoryUtils.serializeDirectoryObject(existentTargetObject, integrationDirectoryMarshaller))
                        );
                    newPayload = IntegrationDirectoryUtils.serializeDirectoryObject(objectModelToTransport, integrationDirectoryMarshaller);
                    break;
                case SYSTEM:
                    currentTransportConfiguration = transportConfigurationSimpleService.getStoredOrCurrentTransportConfiguration(
                        sourceTrackedObject,
                        sourceLandscapeItem,
                        targetLandscapeItem,
                        sourceTransportItem,
                        TransportConfigurationDataType.PRO_BUSINESS_SYSTEM_TRANSPORT_CONFIGURATION_DATA
                    );
                    SourceObjectStatePreparationResult<BusinessSystem> systemPreparationResult = proSystemSourceObjectStateProcessor.enrichSourceObject(
                        sourceTrackedObject,
                        currentTransportConfiguration,
                        transport.getLandscape(),
                        sourceLandscapeItem,
                        targetLandscapeItem,
                        sourceTransportItem,
                        targetAgentConnectionProperties,
                        payload,
                        false,
                        batchMode
                    );
                    BusinessSystem preparedBusinessSystem = systemPreparationResult.getObjectModelToTransport();
                    systemPreparationResult.getObjectModelOfExistingTargetObject()
                        .ifPresent(existentTargetObject ->
                            oldPayload.setItem(IntegrationDirectoryUtils.serializeDirectoryObject(existentTargetObject, integrationDirectoryMarshaller))
                        );
                    newPayload = IntegrationDirectoryUtils.serializeDirectoryObject(preparedBusinessSystem, integrationDirectoryMarshaller);
                    break;
                case CHANNEL:
                    currentTransportConfiguration = transportConfigurationSimpleService.getStoredOrCurrentTransportConfiguration(
                        sourceTrackedObject,
                        sourceLandscapeItem,
                        targetLandscapeItem,
                        sourceTransportItem,
                        TransportConfigurationDataType.PRO_CHANNEL_TRANSPORT_CONFIGURATION_DATA
                    );
                    SourceObjectStatePreparationResult<CommunicationChannel> channelPreparationResult = proChannelSourceObjectStateProcessor.enrichSourceObject(
                        sourceTrackedObject,
                        currentTransportConfiguration,
                        transport.getLandscape(),
                        sourceLandscapeItem,
                        targetLandscapeItem,
                        sourceTransportItem,
                        targetAgentConnectionProperties,
                        payload,
                        false,
                        batchMode
                    );
                    CommunicationChannel preparedCommunicationChannel = channelPreparationResult.getObjectModelToTransport();
                    // Normalization must run before passwords are masked and both models are
                    // serialized, since it edits the models in place; orElse(null) hands over null
                    // when no target object exists, which the helper treats as nothing to
                    // normalize.
                    updateOldAndNewObjectModelsToAvoidRedundantNoiseDifferences(
                        channelPreparationResult.getObjectModelOfExistingTargetObject().orElse(null),
                        preparedCommunicationChannel
                    );
                    channelPreparationResult.getObjectModelOfExistingTargetObject()
                        .ifPresent(existentTargetObject -> {
                                // Masking happens on the target model before it is serialized, so
                                // the old side of the diff carries no real password values; the
                                // prepared model is masked the same way just below.
                                replaceChannelPasswordsWithStars(existentTargetObject);
                                oldPayload.setItem(IntegrationDirectoryUtils.serializeDirectoryObject(existentTargetObject, integrationDirectoryMarshaller));
                            }
                        );
                    // The prepared channel is masked after the normalization helper ran on it, so
                    // the sorted attributes with cleared password flags are what get masked and
                    // then serialized.
                    replaceChannelPasswordsWithStars(preparedCommunicationChannel);
                    newPayload = IntegrationDirectoryUtils.serializeDirectoryObject(preparedCommunicationChannel, integrationDirectoryMarshaller);
                    break;
                case ICO:
                    // Only the ICO case times the configuration fetch; the elapsed milliseconds
                    // are logged at debug level, so a start at 1000 ms and a finish at 1250 ms
                    // logs 250 ms.
                    long transportConfigurationFetchingStartTime = System.currentTimeMillis();
                    currentTransportConfiguration = transportConfigurationSimpleService.getStoredOrCurrentTransportConfiguration(
                        sourceTrackedObject,
                        sourceLandscapeItem,
                        targetLandscapeItem,
                        sourceTransportItem,
                        TransportConfigurationDataType.PRO_ICO_TRANSPORT_CONFIGURATION_DATA
                    );
                    log.debug(
                        "Fetching stored or current transport configuration for object {} completed in {} ms",
                        sourceTrackedObject.getName(), System.currentTimeMillis() - transportConfigurationFetchingStartTime
                    );
                    SourceObjectStatePreparationResult<CommonIntegratedConfiguration> icoPreparationResult = proIcoSourceObjectStateProcessor.enrichSourceObject(
                        sourceTrackedObject,
                        currentTransportConfiguration,
                        transport.getLandscape(),
                        sourceLandscapeItem,
                        targetLandscapeItem,
                        sourceTransportItem,
                        targetAgentConnectionProperties,
                        payload,
                        false,
                        batchMode
                    );
                    CommonIntegratedConfiguration preparedIntegratedConfiguration = icoPreparationResult.getObjectModelToTransport();
                    Optional<CommonIntegratedConfiguration> existentTargetIntegratedConfiguration = icoPreparationResult.getObjectModelOfExistingTargetObject();
                    existentTargetIntegratedConfiguration
                        .ifPresent(existentTargetIco ->
                            oldPayload.setItem(IntegrationDirectoryUtils.serializeDirectoryObject(existentTargetIco, integrationDirectoryMarshaller))
                        );
                    newPayload = IntegrationDirectoryUtils.serializeDirectoryObject(preparedIntegratedConfiguration, integrationDirectoryMarshaller);
                    break;
                case SENDER_AGREEMENT:
                    currentTransportConfiguration = transportConfigurationSimpleService.getStoredOrCurrentTransportConfiguration(
                        sourceTrackedObject,
                        sourceLandscapeItem,
                        targetLandscapeItem,
                        sourceTransportItem,
                        TransportConfigurationDataType.PRO_SENDER_AGREEMENT_TRANSPORT_CONFIGURATION_DATA
                    );
                    SourceObjectStatePreparationResult<SenderAgreement> senderAgreementPreparationResult = proSenderAgreementSourceObjectStateProcessor.enrichSourceObject(
                        sourceTrackedObject,
                        currentTransportConfiguration,
                        transport.getLandscape(),
                        sourceLandscapeItem,
                        targetLandscapeItem,
                        sourceTransportItem,
                        targetAgentConnectionProperties,
                        payload,
                        false,
                        batchMode
                    );
                    SenderAgreement preparedSenderAgreement = senderAgreementPreparationResult.getObjectModelToTransport();
                    senderAgreementPreparationResult.getObjectModelOfExistingTargetObject()
                        .ifPresent(existentTargetObject ->
                            oldPayload.setItem(IntegrationDirectoryUtils.serializeDirectoryObject(existentTargetObject, integrationDirectoryMarshaller))
                        );
                    newPayload = IntegrationDirectoryUtils.serializeDirectoryObject(preparedSenderAgreement, integrationDirectoryMarshaller);
                    break;
                case RECEIVER_AGREEMENT:
                    currentTransportConfiguration = transportConfigurationSimpleService.getStoredOrCurrentTransportConfiguration(
                        sourceTrackedObject,
                        sourceLandscapeItem,
                        targetLandscapeItem,
                        sourceTransportItem,
                        TransportConfigurationDataType.PRO_RECEIVER_AGREEMENT_TRANSPORT_CONFIGURATION_DATA
                    );
                    SourceObjectStatePreparationResult<ReceiverAgreement> receiverAgreementPreparationResult = proReceiverAgreementSourceObjectStateProcessor.enrichSourceObject(
                        sourceTrackedObject,
                        currentTransportConfiguration,
                        transport.getLandscape(),
                        sourceLandscapeItem,
                        targetLandscapeItem,
                        sourceTransportItem,
                        targetAgentConnectionProperties,
                        payload,
                        false,
                        batchMode
                    );
                    ReceiverAgreement preparedReceiverAgreement = receiverAgreementPreparationResult.getObjectModelToTransport();
                    receiverAgreementPreparationResult.getObjectModelOfExistingTargetObject()
                        .ifPresent(existentTargetObject ->
                            oldPayload.setItem(IntegrationDirectoryUtils.serializeDirectoryObject(existentTargetObject, integrationDirectoryMarshaller))
                        );
                    newPayload = IntegrationDirectoryUtils.serializeDirectoryObject(preparedReceiverAgreement, integrationDirectoryMarshaller);
                    break;
                case SCENARIO:
                    currentTransportConfiguration = transportConfigurationSimpleService.getStoredOrCurrentTransportConfiguration(
                        sourceTrackedObject,
                        sourceLandscapeItem,
                        targetLandscapeItem,
                        sourceTransportItem,
                        TransportConfigurationDataType.PRO_SCENARIO_TRANSPORT_CONFIGURATION_DATA
                    );
                    SourceObjectStatePreparationResult<ConfigurationScenario> configurationScenarioPreparationResult = proScenarioSourceObjectStateProcessor.enrichSourceObject(
                        sourceTrackedObject,
                        currentTransportConfiguration,
                        transport.getLandscape(),
                        sourceLandscapeItem,
                        targetLandscapeItem,
                        sourceTransportItem,
                        targetAgentConnectionProperties,
                        payload,
                        false,
                        batchMode
                    );
                    ConfigurationScenario preparedConfigurationScenario = configurationScenarioPreparationResult.getObjectModelToTransport();
                    configurationScenarioPreparationResult.getObjectModelOfExistingTargetObject()
                        .ifPresent(existentTargetObject ->
                            oldPayload.setItem(IntegrationDirectoryUtils.serializeDirectoryObject(existentTargetObject, integrationDirectoryMarshaller))
                        );
                    newPayload = IntegrationDirectoryUtils.serializeDirectoryObject(preparedConfigurationScenario, integrationDirectoryMarshaller);
                    break;
                default:
                    // Repository (ESR) objects skip the processors: the new side is the stored
                    // payload as is, and the old side is read from the target repository with the
                    // read parameters kept in the source object's additional data. Types outside
                    // the ESR set leave both payloads unset and still reach the comparison below.
                    if (TrackedObjectType.getESRObjectTypes().contains(sourceTrackedObject.getObjectType())) {
                        newPayload = payload;
                        try {
                            oldPayload.setItem(proSimpleQueryClient.read(
                                targetAgentConnectionProperties,
                                sourceTrackedObject.getDeserializedAdditionalData().getReadPayloadRequestParameters(),
                                RegistryType.REPOSITORY
                            ));
                        } catch (ApplicationException ex) {
                            // A failed read is only logged, so the comparison still runs with the
                            // old side unset instead of the whole compare call failing.
                            log.error("Cannot get old payload: ", ex);
                        }
                    }
                    break;
            }

            ComparisonParameters comparisonParameters = new ComparisonParameters();
            // Directory object types turn off whitespace trimming in XML comparison; for every
            // other registry type the defaults of ComparisonParameters apply.
            if (sourceTrackedObject.getObjectType().registryType().isIntegrationDirectory()) {
                comparisonParameters.setTrimWhitespacesInXml(false);
            }

            // The file type is worked out from the stored blob entry, object type and registry
            // type, regardless of which branch produced the two payloads.
            FileType fileType = trackedObjectsComparisonServiceFacade.defineFileType(
                blobStoreEntry,
                sourceTrackedObject.getObjectType(),
                sourceTrackedObject.getRegistryType()
            );

            long comparisonStartTime = System.currentTimeMillis();
            // The old side goes first and the new side second; the fourth argument is passed as
            // null, and the last supplies collection item identification rules built for the
            // object type by CollectionItemIdentificationRulesFactory.
            DiffReport diffReport = trackedObjectsComparisonServiceFacade.compareAndBuildReport(
                oldPayload.getItem(),
                newPayload,
                fileType,
                null,
                comparisonParameters,
                CollectionItemIdentificationRulesFactory.createForType(sourceTrackedObject.getObjectType())
            );
            // Comparison time is logged at debug level the same way as the ICO fetch above, as the
            // difference between two wall-clock readings in milliseconds.
            log.debug("Comparison of object {} completed in {} ms", sourceTrackedObject.getName(), System.currentTimeMillis() - comparisonStartTime);
            return diffReport;
        } catch (Exception ex) {
            // ExceptionUtils.getMessage gives the simple class name followed by the message, so
            // the rethrown ApplicationException names the kind of failure; the stack trace is kept
            // only in this log entry, since the new exception is built from a message string
            // alone.
            log.error("Exception occurred while trying to compare versions: ", ex);
            throw new ApplicationException(
                String.format("Exception occurred while trying to compare versions: %s", ExceptionUtils.getMessage(ex))
            );
        }
    }

    /**
     * Removes differences between the old and new channel models that come only from how they are
     * represented, editing both models in place. It returns at once when there is no old model or
     * the old model has no channel ID, and then leaves the new model untouched too.
     */
    private void updateOldAndNewObjectModelsToAvoidRedundantNoiseDifferences(
        CommunicationChannel oldCommunicationChannel,
        CommunicationChannel newCommunicationChannel
    ) {
        if (oldCommunicationChannel == null || oldCommunicationChannel.getCommunicationChannelID() == null) {
            return;
        }

        // Only the pairing of old "English" with new "EN" is rewritten: the old value becomes
        // "EN", so a target channel stored as "English" and a source with "EN" compare equal, and
        // any other combination is left as it was.
        if (oldCommunicationChannel.getMasterLanguage().equals("English") && newCommunicationChannel.getMasterLanguage().equals("EN")) {
            oldCommunicationChannel.setMasterLanguage("EN");
        }

        // Clears the password flag on every adapter attribute of the new model only; the old
        // model's flags are not touched here.
        newCommunicationChannel.getAdapterSpecificAttribute().forEach(adapterProperty -> adapterProperty.setIsPassword(null));
        // Both attribute lists are sorted by name with null names last, so order alone cannot show
        // up as a difference; names b, null, a become a, b, null on each side.
        oldCommunicationChannel.getAdapterSpecificAttribute().sort(Comparator.comparing(GenericProperty::getName, Comparator.nullsLast(Comparator.naturalOrder())));
        newCommunicationChannel.getAdapterSpecificAttribute().sort(Comparator.comparing(GenericProperty::getName, Comparator.nullsLast(Comparator.naturalOrder())));

        // For the sender and the receiver identifier, an old scheme agency ID of null becomes an
        // empty string when the new one is an empty string, so both serialize alike; new empty
        // with old null is changed, while new empty with old X, or null on both sides, is left
        // alone.
        Stream.of(
            NewAndOldChannelAdditionalIdentifiersPair.of(newCommunicationChannel.getSenderIdentifier(), oldCommunicationChannel.getSenderIdentifier()),
            NewAndOldChannelAdditionalIdentifiersPair.of(newCommunicationChannel.getReceiverIdentifier(), oldCommunicationChannel.getReceiverIdentifier())
        ).filter(newAndOldIdentifiersPair -> "".equals(newAndOldIdentifiersPair.getNewIdentifier().getSchemeAgencyID()) &&
            newAndOldIdentifiersPair.getOldIdentifier().getSchemeAgencyID() == null
        ).forEach(newAndOldIdentifiersPair -> newAndOldIdentifiersPair.getOldIdentifier().setSchemeAgencyID(""));
    }

    /**
     * Masks password values of a channel model in place, for the adapter-specific attributes and
     * for the module parameters. Whether a name counts as a password is decided by
     * ProChannelTransportConfigurationParameterMetadata per adapter type, which is derived from
     * the name in the channel's adapter metadata.
     */
    private void replaceChannelPasswordsWithStars(CommunicationChannel communicationChannel) {
        AdapterType adapterType = AdapterType.createFromAdapterMetadataName(communicationChannel.getAdapterMetadata().getName());

        for (GenericProperty adapterSpecificAttribute : communicationChannel.getAdapterSpecificAttribute()) {
            if (ProChannelTransportConfigurationParameterMetadata.isParameterPasswordForAdapterSpecificAttribute(adapterType, adapterSpecificAttribute.getName())) {
                // For a password attribute the value is replaced by "***" in each case, while the
                // control password is replaced only when it holds non-blank text, so an empty or
                // null control password stays as it was.
                adapterSpecificAttribute.getPropertyValue().setValue("***");
                if (StringUtils.isNotBlank(adapterSpecificAttribute.getControlPwd())) {
                    adapterSpecificAttribute.setControlPwd("***");
                }
            }
        }

        // Module parameters are checked with the module-property rule instead of the
        // adapter-attribute rule, across every parameter group of the module process, with the
        // same non-blank condition for the control password.
        for (ParameterGroup parameterGroup : communicationChannel.getModuleProcess().getParameterGroup()) {
            for (RestrictedGenericProperty property : parameterGroup.getParameter()) {
                if (ProChannelTransportConfigurationParameterMetadata.isParameterPasswordForModuleProperty(adapterType, property.getName())) {
                    property.setValue("***");
                    if (StringUtils.isNotBlank(property.getControlPwd())) {
                        property.setControlPwd("***");
                    }
                }
            }
        }
    }

    /**
     * Holds the new and old version of one additional identifier, sender or receiver, so the
     * stream in the normalization helper can test and adjust both together; the private
     * constructor leaves of as the only way to build one.
     */
    private static class NewAndOldChannelAdditionalIdentifiersPair {
        private final ChannelAdditionalIdentifier newIdentifier;
        private final ChannelAdditionalIdentifier oldIdentifier;

        private NewAndOldChannelAdditionalIdentifiersPair(final ChannelAdditionalIdentifier newIdentifier,
                                                          final ChannelAdditionalIdentifier oldIdentifier) {
            this.newIdentifier = newIdentifier;
            this.oldIdentifier = oldIdentifier;
        }

        /**
         * Argument order is new first, old second, matching the getter names; calls in the helper
         * pass the new channel's identifier first.
         */
        public static NewAndOldChannelAdditionalIdentifiersPair of(final ChannelAdditionalIdentifier newIdentifier,
                                                                   final ChannelAdditionalIdentifier oldIdentifier) {
            return new NewAndOldChannelAdditionalIdentifiersPair(newIdentifier, oldIdentifier);
        }

        public ChannelAdditionalIdentifier getNewIdentifier() {
            return newIdentifier;
        }

        public ChannelAdditionalIdentifier getOldIdentifier() {
            return oldIdentifier;
        }
    }
}
