/*
 * Synchronizes locally tracked objects with the objects found on a remote integration system. For
 * each old/new version pair, syncProObject downloads the current payload through the client chosen
 * by object type (loadPayload). It derives type-specific metadata from that payload into the
 * tracked object (enrichTracked...), then inserts the object, creates a new version, patches the
 * stored row in place, or marks it deleted. Types with a child type also get their children parsed
 * from the parent payload, matched to stored children by name and then by external id, and handled
 * one by one. Every insert, new version and deletion passes through
 * checkAndUpdateTrackedObjectUniqueKey, which rejects duplicates before the caller receives
 * per-type synchronization results.
 */
package com.garravan.irt.changetracking.synchronization;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.commons.Utils;
import com.garravan.commons.XMLUtils;
import com.garravan.commons.ZipUtils;
import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.BusinessComponentClient;
import com.garravan.integration.directory.BusinessSystemClient;
import com.garravan.integration.directory.CommunicationChannelClient;
import com.garravan.integration.directory.CommunicationPartyClient;
import com.garravan.integration.directory.ConfigurationScenarioClient;
import com.garravan.integration.directory.IntegratedConfiguration750Client;
import com.garravan.integration.directory.IntegratedConfigurationClient;
import com.garravan.integration.directory.ReceiverAgreementClient;
import com.garravan.integration.directory.SenderAgreementClient;
import com.garravan.integration.directory.dto.BusinessComponent;
import com.garravan.integration.directory.dto.BusinessSystem;
import com.garravan.integration.directory.dto.CommunicationChannel;
import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.CommunicationParty;
import com.garravan.integration.directory.dto.ConfigurationScenario;
import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.integration.directory.dto.IntegratedConfiguration;
import com.garravan.integration.directory.dto.IntegratedConfiguration750;
import com.garravan.integration.directory.dto.IntegratedConfigurationReceiverInterfaceRule;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.integration.directory.dto.ReceiverAgreement;
import com.garravan.integration.directory.dto.ReceiverInterfaces;
import com.garravan.integration.directory.dto.SenderAgreement;
import com.garravan.integration.directory.exception.DirectoryOperationException;
import com.garravan.irt.changetracking.ProTrackedObjectsService;
import com.garravan.irt.changetracking.synchronization.dto.LoadCommunicationChannelPayloadResult;
import com.garravan.irt.changetracking.synchronization.dto.LoadProFileOrCtsChildTransportPayloadResult;
import com.garravan.irt.changetracking.synchronization.dto.LoadProObjectPayloadResult;
import com.garravan.irt.changetracking.synchronization.dto.ObjectTypeSynchronizationContext;
import com.garravan.irt.changetracking.synchronization.dto.ProCompoundEsrObjectTypeSynchronizationContext;
import com.garravan.irt.changetracking.synchronization.dto.ProFileOrCtsChildTransportTypeSynchronizationContext;
import com.garravan.irt.changetracking.taggingrule.TaggingService;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.synchronization.CttObjectSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.ObjectVersionsPair;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.ChannelInfo;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.TrackedObjectPayload;
import com.garravan.irt.common.model.TrackedObjectUniqueKey;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.ExternalDefinitionCategory;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectPayloadType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.event.TrackedObjectCreatedEvent;
import com.garravan.irt.common.model.event.TrackedObjectDeletedEvent;
import com.garravan.irt.common.model.event.TrackedObjectUpdatedEvent;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectPayloadDao;
import com.garravan.irt.devops.pitocpimigration.utils.XmlJdom2Utils;
import com.garravan.irt.devops.transport.dto.CtsTransportPayloadDto;
import com.garravan.irt.devops.transport.dto.FileTransportPayloadDto;
import com.garravan.irt.license.ProductLicense;
import com.garravan.irt.pro.ejbclient.TransportServiceBeanClient;
import com.garravan.irt.pro.ejbclient.dto.ProTransport;
import com.garravan.irt.pro.integration.util.ChannelInfoUtils;
import com.garravan.irt.pro.integration.util.CommonIntegratedConfiguration;
import com.garravan.irt.pro.integration.util.ExceptionHandler;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;
import com.garravan.irt.pro.simplequery.ProSimpleQueryClient;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.collections4.SetUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.tree.DefaultElement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.oxm.jaxb.Jaxb2Marshaller;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring singleton whose only state is its injected collaborators, so one instance serves all
 * synchronization calls. Two collaborators, transportServiceBeanClient and
 * proTransportObjectTypesSynchronizationUtilsService, are optional and may be null; the transport
 * code paths check for that before use.
 */
@Service
public class ProTrackedObjectSynchronizationService {

    private static final Logger log = LoggerFactory.getLogger(ProTrackedObjectSynchronizationService.class);

    /**
     * Matches name="value" pairs in which both the name and the value contain only letters,
     * underscores and hyphens. getInternalPayload uses it to read the zipped and type attributes
     * of the blob tag, so an attribute value containing digits or dots is not captured.
     */
    private static final Pattern INTERNAL_PAYLOAD_ATTRIBUTES = Pattern.compile("([A-Za-z_-]+)=\"([A-Za-z_-]+)\"");
    /**
     * Captures, lazily, the text from an opening key element (optionally namespace-prefixed) whose
     * typeID is ifmextmes, up to but excluding any whitespace before the next closing lnk tag.
     * Each match is one self-contained key fragment that getExternalMessageElementsFromPayload
     * parses as its own small document.
     */
    private static final Pattern PAYLOAD_PARSING_PATTERN = Pattern.compile("(<[:\\-\\w]*key typeID=\"ifmextmes\"[\\S\\s]*?)(?=\\s*</[:\\-\\w]*lnk>)");
    /**
     * Captures the namespace prefix written before ":key" in an opening tag; for "<ns1:key" group
     * 1 is "ns1".
     */
    private static final Pattern NAMESPACE_PATTERN = Pattern.compile("<([^:/]+):key");
    /**
     * Finds the xmlns declaration that binds the XML Schema namespace URI, with or without a
     * trailing slash. Group 1 is the declared prefix, or empty when the schema namespace is the
     * default namespace; the atomic group stops backtracking into the URI.
     */
    private static final Pattern XML_SCHEMA_NAMESPACE_PATTERN = Pattern.compile("xmlns:?([^=]*)=\"(?>http://www\\.w3\\.org/2001/XMLSchema/?)\"");

    /**
     * Stores compressed payloads and internal payloads as blob entries; the deletion and
     * forced-refresh paths read them back by payload id.
     */
    protected final BlobStoreEntryDao blobStoreEntryDao;
    protected final AgentDao agentDao;
    /**
     * Writes tracked object rows and their unique-key records; the unique-key methods guard every
     * insert, new version and deletion.
     */
    protected final TrackedObjectDao trackedObjectDao;
    /**
     * Holds the JSON form of a communication channel in one row per tracked object id, with
     * payload type COMMUNICATION_CHANNEL_PAYLOAD.
     */
    private final TrackedObjectPayloadDao trackedObjectPayloadDao;
    /**
     * Remote directory clients, one per directory object type; loadPayload uses each to read a
     * single object by the id parsed from the tracked object's name.
     */
    private final CommunicationChannelClient communicationChannelClient;
    private final IntegratedConfigurationClient integratedConfigurationClient;
    /**
     * Used instead of integratedConfigurationClient whenever isServiceAvailable reports the
     * service present for the connection.
     */
    private final IntegratedConfiguration750Client integratedConfiguration750Client;
    private final CommunicationPartyClient communicationPartyClient;
    private final BusinessComponentClient businessComponentClient;
    private final BusinessSystemClient businessSystemClient;
    private final ConfigurationScenarioClient configurationScenarioClient;
    private final SenderAgreementClient senderAgreementClient;
    private final ReceiverAgreementClient receiverAgreementClient;
    /**
     * Serializes the directory DTOs returned by the clients into the XML bytes stored as the
     * tracked object payload.
     */
    private final Jaxb2Marshaller integrationDirectoryMarshaller;
    /**
     * Reads the payload for every object type that loadPayload does not handle by a dedicated
     * case, using request parameters kept in the tracked object's additional data.
     */
    private final ProSimpleQueryClient proSimpleQueryClient;
    /**
     * May be null; loadPayload then throws for the four file and CTS child transport types instead
     * of failing later.
     */
    private final TransportServiceBeanClient transportServiceBeanClient;
    /**
     * May be null; transport enrichment is then skipped and those objects get only their payload
     * and an empty link set.
     */
    private final ProTransportObjectTypesSynchronizationUtilsService proTransportObjectTypesSynchronizationUtilsService;
    private final ProTrackedObjectsService proTrackedObjectsService;
    private final ApplicationEventPublisher eventPublisher;
    /**
     * Indented mapper that produces the stored JSON payload bytes for file and CTS transports.
     */
    private final ObjectMapper jsonObjectMapper;
    /**
     * Default mapper that serializes communication channels to the JSON kept in
     * trackedObjectPayloadDao. Creation and comparison both use it, so an unchanged channel
     * serializes to the same string and produces no update.
     */
    private final ObjectMapper defaultJsonObjectMapper;
    private final TaggingService taggingService;

    /**
     * Constructor injection; the qualifiers select specific marshaller and mapper beans, and
     * required = false lets Spring pass null for the two optional transport collaborators.
     */
    public ProTrackedObjectSynchronizationService(
        BlobStoreEntryDao blobStoreEntryDao,
        AgentDao agentDao,
        TrackedObjectDao trackedObjectDao,
        TrackedObjectPayloadDao trackedObjectPayloadDao,
        CommunicationChannelClient communicationChannelClient,
        IntegratedConfigurationClient integratedConfigurationClient,
        IntegratedConfiguration750Client integratedConfiguration750Client,
        CommunicationPartyClient communicationPartyClient,
        BusinessComponentClient businessComponentClient,
        BusinessSystemClient businessSystemClient,
        ConfigurationScenarioClient configurationScenarioClient,
        SenderAgreementClient senderAgreementClient,
        ReceiverAgreementClient receiverAgreementClient,
        @Qualifier("IntegrationDirectoryMarshaller")
        Jaxb2Marshaller integrationDirectoryMarshaller,
        ProSimpleQueryClient proSimpleQueryClient,
        @Autowired(required = false)
        TransportServiceBeanClient transportServiceBeanClient,
        @Autowired(required = false)
        ProTransportObjectTypesSynchronizationUtilsService proTransportObjectTypesSynchronizationUtilsService,
        ProTrackedObjectsService proTrackedObjectsService,
        ApplicationEventPublisher eventPublisher,
        @Qualifier("jsonObjectMapperWithIndentOutput")
        ObjectMapper jsonObjectMapper,
        @Qualifier("jsonObjectMapper")
        ObjectMapper defaultJsonObjectMapper,
        TaggingService taggingService
    ) {
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.agentDao = agentDao;

        this.trackedObjectDao = trackedObjectDao;
        this.trackedObjectPayloadDao = trackedObjectPayloadDao;

        this.communicationChannelClient = communicationChannelClient;
        this.integratedConfigurationClient = integratedConfigurationClient;
        this.integratedConfiguration750Client = integratedConfiguration750Client;
        this.communicationPartyClient = communicationPartyClient;
        this.businessComponentClient = businessComponentClient;
        this.businessSystemClient = businessSystemClient;
        this.configurationScenarioClient = configurationScenarioClient;
        this.senderAgreementClient = senderAgreementClient;
        this.receiverAgreementClient = receiverAgreementClient;
        this.integrationDirectoryMarshaller = integrationDirectoryMarshaller;
        this.proSimpleQueryClient = proSimpleQueryClient;
        this.transportServiceBeanClient = transportServiceBeanClient;
        this.proTransportObjectTypesSynchronizationUtilsService = proTransportObjectTypesSynchronizationUtilsService;
        this.proTrackedObjectsService = proTrackedObjectsService;
        this.eventPublisher = eventPublisher;
        this.jsonObjectMapper = jsonObjectMapper;
        this.defaultJsonObjectMapper = defaultJsonObjectMapper;
        this.taggingService = taggingService;
    }

    /**
     * Applies one old/new pair in a single transaction and returns results keyed by object type.
     * The map always holds a one-element list for the object's own type; when the type has a child
     * type it also holds the child results. Updated and created objects are downloaded, enriched,
     * stored, tagged and announced by event. Unchanged objects are patched in place and deleted
     * ones are flagged, with their children handled the same way. An unknown pair type throws
     * IllegalArgumentException.
     */
    @Transactional
    public Map<TrackedObjectType, List<CttObjectSynchronizationResult>> syncProObject(
        ObjectVersionsPair newAndOldObjectState,
        CttSynchronizationResult synchronizationResult,
        ObjectTypeSynchronizationContext objectTypeSynchronizationContext,
        ProductLicense productLicense
    ) throws IOException, LicenseException {
        // Every DAO call made during synchronization receives this flag, including the child
        // paths, which pass true literally.
        final boolean batchMode = true;
        Agent agent = objectTypeSynchronizationContext.getAgent();
        TrackedObjectType objectType = objectTypeSynchronizationContext.getObjectType();
        TrackedObject oldState = newAndOldObjectState.getOldVersionObject();
        TrackedObject newState = newAndOldObjectState.getNewVersionObject();

        Map<TrackedObjectType, List<CttObjectSynchronizationResult>> cttObjectSynchronizationResultMap = new HashMap<>();
        // Null when the type has no child type; all child branches below are then skipped and the
        // result map has only one key.
        TrackedObjectType childObjectType = TrackedObjectType.getChildTypeByParentType(objectType);

        switch (newAndOldObjectState.getType()) {
            // The remote object changed: a new version is created from the freshly downloaded
            // payload, and children are re-matched against those of the old version.
            case OBJECT_IS_UPDATED -> {
                log.debug("Creating new version for {} {}", newState.getObjectType().getTitle(), newState.getName());

                // Enrichment must run before getInternalPayload, because enrichment is what places
                // the downloaded bytes into newState's payload entry, which getInternalPayload
                // then reads.
                LoadProObjectPayloadResult loadPayloadResult = loadPayload(agent, newState);

                enrichTrackedObjectWithPayloadAndInitializePayloadDependentTrackedObjectParameters(newState, loadPayloadResult, objectTypeSynchronizationContext);
                // Only message mappings, function libraries and mapping templates have an internal
                // payload path; for all other types the path is blank and the result is null.
                BlobStoreEntry internalPayload = getInternalPayload(
                    newState.getPayloadEntry().getPayload(),
                    getXPathForInternalPayload(newState.getObjectType()),
                    agent.getOrganizationId()
                );
                if (internalPayload != null) {
                    newState.setInternalPayloadId(internalPayload.getId());
                }
                // Download size and time are only reported in the result; they are not stored on
                // the tracked object.
                long downloadedPayloadSize = loadPayloadResult.getPayloadSize();
                long payloadDownloadTime = loadPayloadResult.getDownloadTime();

                if (childObjectType != null) {
                    // Collects the name of every new child so that the loop after the pairing can
                    // find old children that no longer exist in the new payload.
                    List<String> processedNames = new ArrayList<>();
                    List<CttObjectSynchronizationResult> cttObjectSynchronizationResults = new ArrayList<>();

                    // Children of the old version, restricted to the child type; they are the
                    // first source of matches, by name, for the children parsed from the new
                    // payload.
                    List<TrackedObject> oldChildren = getOldChildren(agent, oldState, childObjectType);
                    List<ObjectVersionsPair> childObjectVersionsPairs = getChildObjectVersionPairs(agent, objectType, childObjectType, newState, oldChildren);

                    for (ObjectVersionsPair objectVersionsPair : childObjectVersionsPairs) {
                        TrackedObject oldChild = objectVersionsPair.getOldVersionObject();
                        TrackedObject newChild = objectVersionsPair.getNewVersionObject();

                        processedNames.add(newChild.getName());

                        // Each pair is routed to insert (no old child), in-place update (same
                        // external version and deleted flag) or new version (anything else).
                        insertOrUpdateChildTrackedObjectIfNecessary(
                            oldChild,
                            newChild,
                            productLicense,
                            cttObjectSynchronizationResults,
                            objectTypeSynchronizationContext,
                            batchMode
                        );
                    }

                    // Old children missing from the new payload are marked deleted. For example,
                    // old children A, B, C and new children A, C delete only B; already deleted
                    // children are skipped so they are not deleted twice.
                    for (TrackedObject oldChild : oldChildren) {
                        if (!processedNames.contains(oldChild.getName()) && !oldChild.isDeleted()) {
                            deleteChildTrackedObject(cttObjectSynchronizationResults, oldChild);
                        }
                    }

                    cttObjectSynchronizationResultMap.put(childObjectType, cttObjectSynchronizationResults);
                }

                // The parent version is written after its children; the new version's id is needed
                // right after for the channel payload row and the result entry.
                createNewVersionAndUpdatePrevious(oldState, newState, newState.getPayloadEntry(), internalPayload, productLicense, batchMode);

                // A new channel version gets a new JSON payload row keyed by its own id rather
                // than an update of the previous version's row.
                if (TrackedObjectType.CHANNEL.equals(newState.getObjectType())) {
                    CommunicationChannel communicationChannel = loadPayloadResult.as(LoadCommunicationChannelPayloadResult.class).getCommunicationChannel();
                    createTrackedObjectPayload(communicationChannel, newState.getId(), batchMode);
                }

                // Tagging rules from the synchronization result are evaluated against the new
                // version only.
                taggingService.evaluateTrackedObjectWithTaggingRules(newState, synchronizationResult.getTaggingRules(), batchMode);

                // The update event carries both versions so listeners can compare them.
                eventPublisher.publishEvent(
                    new TrackedObjectUpdatedEvent("Synchronization", new Date(), newState, oldState, agent, batchMode)
                );

                // Reported as neither created nor unchanged; the group id comes from the old
                // version, which the new version continues.
                cttObjectSynchronizationResultMap.put(
                    objectType,
                    Collections.singletonList(
                        new CttObjectSynchronizationResult(
                            newState.getId(),
                            oldState.getId(),
                            newState.getName(),
                            newState.getObjectType(),
                            oldState.getGroupId(),
                            false,
                            false,
                            payloadDownloadTime,
                            downloadedPayloadSize
                        )
                    )
                );

                return cttObjectSynchronizationResultMap;
            }
            // The object is new to local storage: it is downloaded, enriched, stored with its
            // payload blob, tagged and announced.
            case OBJECT_IS_CREATED -> {
                log.debug("New object of type {} and name {} will be registered in the CTT", newState.getObjectType().getTitle(), newState.getName());

                LoadProObjectPayloadResult loadPayloadResult = loadPayload(agent, newState);

                enrichTrackedObjectWithPayloadAndInitializePayloadDependentTrackedObjectParameters(newState, loadPayloadResult, objectTypeSynchronizationContext);
                BlobStoreEntry internalPayload = getInternalPayload(
                    newState.getPayloadEntry().getPayload(),
                    getXPathForInternalPayload(newState.getObjectType()),
                    agent.getOrganizationId()
                );
                if (internalPayload != null) {
                    newState.setInternalPayloadId(internalPayload.getId());
                }
                long downloadedPayloadSize = loadPayloadResult.getPayloadSize();
                long payloadDownloadTime = loadPayloadResult.getDownloadTime();

                if (childObjectType != null) {
                    List<CttObjectSynchronizationResult> cttObjectSynchronizationResults = new ArrayList<>();
                    // No old children are passed, so every parsed child starts unmatched.
                    // enrichChildObjectVersionsPairsIfNecessary still searches stored objects by
                    // external id and SWC id, so a child already tracked elsewhere is paired and
                    // versioned rather than inserted twice.
                    List<ObjectVersionsPair> childObjectVersionsPairs = getChildObjectVersionPairs(agent, objectType, childObjectType, newState, Collections.emptyList());

                    for (ObjectVersionsPair objectVersionsPair : childObjectVersionsPairs) {
                        TrackedObject oldChild = objectVersionsPair.getOldVersionObject();
                        TrackedObject newChild = objectVersionsPair.getNewVersionObject();

                        insertOrUpdateChildTrackedObjectIfNecessary(
                            oldChild,
                            newChild,
                            productLicense,
                            cttObjectSynchronizationResults,
                            objectTypeSynchronizationContext,
                            batchMode
                        );
                    }

                    cttObjectSynchronizationResultMap.put(childObjectType, cttObjectSynchronizationResults);
                }

                // Only types that are not child types store their own payload blob: it is
                // compressed, inserted and then cleared from the entry. Child types get a null
                // payload id because their content lives inside the parent's payload.
                if (!TrackedObjectType.getChildObjectTypes().contains(objectType)) {
                    newState.getPayloadEntry().compress();
                    blobStoreEntryDao.insert(newState.getPayloadEntry(), batchMode);
                    newState.getPayloadEntry().clearPayload();
                } else {
                    newState.setPayloadId(null);
                }

                // The internal payload is stored as a separate blob whose id is recorded on the
                // tracked object.
                if (internalPayload != null) {
                    newState.setInternalPayloadId(internalPayload.getId());
                    internalPayload.compress();
                    blobStoreEntryDao.insert(internalPayload, batchMode);
                    internalPayload.clearPayload();
                }

                // Additional data filled during enrichment is serialized before the insert so that
                // it is persisted with the row.
                newState.serializeAdditionalData();
                // Inserts the row and registers its unique key; an existing key with another group
                // id, or an identical existing record, throws ApplicationException.
                insertNewTrackedObject(newState, batchMode);

                if (TrackedObjectType.CHANNEL.equals(newState.getObjectType())) {
                    CommunicationChannel communicationChannel = loadPayloadResult.as(LoadCommunicationChannelPayloadResult.class).getCommunicationChannel();
                    createTrackedObjectPayload(communicationChannel, newState.getId(), batchMode);
                }

                taggingService.evaluateTrackedObjectWithTaggingRules(newState, synchronizationResult.getTaggingRules(), batchMode);

                eventPublisher.publishEvent(
                    new TrackedObjectCreatedEvent("Synchronization", new Date(), newState, agent, batchMode)
                );

                // Reported as created, with no previous version id and the object's own group id.
                cttObjectSynchronizationResultMap.put(
                    objectType,
                    Collections.singletonList(
                        new CttObjectSynchronizationResult(
                            newState.getId(),
                            null,
                            newState.getName(),
                            newState.getObjectType(),
                            newState.getGroupId(),
                            true,
                            false,
                            payloadDownloadTime,
                            downloadedPayloadSize
                        )
                    )
                );

                return cttObjectSynchronizationResultMap;
            }
            // The remote object is unchanged: no new version is made, but updateIfNecessary may
            // copy differing metadata onto the stored row. It returns a download result only when
            // it actually downloaded, so size and time default to 0.
            case OBJECT_IS_NOT_UPDATED -> {
                Optional<LoadProObjectPayloadResult> newStatePayloadDownloadResult =
                    updateIfNecessary(oldState, newState, objectTypeSynchronizationContext, batchMode);
                long downloadedPayloadSize = newStatePayloadDownloadResult.map(LoadProObjectPayloadResult::getPayloadSize).orElse(0L);
                long payloadDownloadTime = newStatePayloadDownloadResult.map(LoadProObjectPayloadResult::getDownloadTime).orElse(0L);

                if (childObjectType != null) {
                    List<CttObjectSynchronizationResult> cttObjectSynchronizationResults = new ArrayList<>();
                    List<TrackedObject> oldChildren = getOldChildren(agent, oldState, childObjectType);

                    // When the context forces child processing, children are re-parsed and
                    // re-matched even though the parent is unchanged. A context that reaches this
                    // point with a child type must be a
                    // ProCompoundEsrObjectTypeSynchronizationContext, or the as() call cannot
                    // supply the flag.
                    if (newState != null && objectTypeSynchronizationContext.as(ProCompoundEsrObjectTypeSynchronizationContext.class).isForciblyProcessChildObjectsForNotUpdatedObjects()) {
                        // A payload already downloaded by updateIfNecessary is reused; otherwise
                        // it is downloaded now, because child parsing reads newState's payload
                        // entry.
                        if (!newStatePayloadDownloadResult.isPresent()) {
                            LoadProObjectPayloadResult loadPayloadResult = loadPayload(agent, newState);
                            enrichTrackedObjectWithPayloadAndInitializePayloadDependentTrackedObjectParameters(newState, loadPayloadResult, objectTypeSynchronizationContext);

                            downloadedPayloadSize = loadPayloadResult.getPayloadSize();
                            payloadDownloadTime = loadPayloadResult.getDownloadTime();
                        }

                        List<ObjectVersionsPair> childObjectVersionsPairs = getChildObjectVersionPairs(agent, objectType, childObjectType, newState, oldChildren);

                        for (ObjectVersionsPair objectVersionsPair : childObjectVersionsPairs) {
                            TrackedObject oldChild = objectVersionsPair.getOldVersionObject();
                            TrackedObject newChild = objectVersionsPair.getNewVersionObject();

                            insertOrUpdateChildTrackedObjectIfNecessary(
                                oldChild,
                                newChild,
                                productLicense,
                                cttObjectSynchronizationResults,
                                objectTypeSynchronizationContext,
                                batchMode
                            );
                        }
                    } else {
                        // Without forced processing, every stored child is reported unchanged
                        // without any database access.
                        for (TrackedObject oldChild : oldChildren) {
                            CttObjectSynchronizationResult cttObjectSynchronizationResult = new CttObjectSynchronizationResult(
                                oldChild.getId(),
                                null,
                                oldChild.getName(),
                                oldChild.getObjectType(),
                                oldChild.getGroupId(),
                                false,
                                true,
                                false
                            );
                            cttObjectSynchronizationResults.add(cttObjectSynchronizationResult);
                        }
                    }

                    cttObjectSynchronizationResultMap.put(childObjectType, cttObjectSynchronizationResults);
                }

                // The stored version's id is reported, since no new version exists.
                cttObjectSynchronizationResultMap.put(
                    objectType,
                    Collections.singletonList(
                        new CttObjectSynchronizationResult(
                            oldState.getId(),
                            null,
                            oldState.getName(),
                            oldState.getObjectType(),
                            oldState.getGroupId(),
                            false,
                            true,
                            payloadDownloadTime,
                            downloadedPayloadSize
                        )
                    )
                );

                return cttObjectSynchronizationResultMap;
            }
            // The remote object is gone: the parent is flagged deleted and announced before its
            // children are handled.
            case OBJECT_IS_DELETED -> {
                log.debug("Marking {} object {} as deleted.", oldState.getObjectType().getTitle(), oldState.getName());

                markObjectAsDeleted(oldState, batchMode);

                eventPublisher.publishEvent(
                    new TrackedObjectDeletedEvent("Synchronization", new Date(), oldState, agent, batchMode)
                );

                if (childObjectType != null) {
                    List<CttObjectSynchronizationResult> cttObjectSynchronizationResults = new ArrayList<>();

                    // Children are derived from the parent payload, so the old version's blob is
                    // loaded and oldState is passed in the new-state role of the pairing.
                    oldState.setPayloadEntry(blobStoreEntryDao.getById(oldState.getPayloadId(), batchMode));
                    List<TrackedObject> oldChildren = getOldChildren(agent, oldState, childObjectType);
                    List<ObjectVersionsPair> childObjectVersionsPairs = getChildObjectVersionPairs(agent, objectType, childObjectType, oldState, oldChildren);

                    // Only pairs matched to a stored child are deleted; a parsed child with no
                    // stored counterpart has nothing to delete.
                    for (ObjectVersionsPair objectVersionsPair : childObjectVersionsPairs) {
                        TrackedObject oldChild = objectVersionsPair.getOldVersionObject();
                        if (oldChild != null) {
                            deleteChildTrackedObject(cttObjectSynchronizationResults, oldChild);
                        }
                    }

                    cttObjectSynchronizationResultMap.put(childObjectType, cttObjectSynchronizationResults);
                }

                cttObjectSynchronizationResultMap.put(
                    objectType,
                    Collections.singletonList(
                        new CttObjectSynchronizationResult(
                            oldState.getId(),
                            null,
                            oldState.getName(),
                            oldState.getObjectType(),
                            oldState.getGroupId(),
                            false,
                            false,
                            true
                        )
                    )
                );

                return cttObjectSynchronizationResultMap;
            }
            default -> throw new IllegalArgumentException("Unexpected entry type: " + newAndOldObjectState.getType());
        }
    }

    /**
     * Selects the XML elements that each describe one child object. External definitions are
     * extracted by regular expression; service interfaces come from nested xiObj elements under
     * inner; imported archives and function modules come from link elements. The payload must be
     * uncompressed XML, and any other type throws ApplicationException, so callers use this only
     * for types that have a child type.
     */
    public List<DefaultElement> getChildElements(TrackedObjectType objectType, byte[] payload) {
        List<DefaultElement> childElements;

        switch (objectType) {
            case EXTERNAL_DEFINITION -> {
                childElements = getExternalMessageElementsFromPayload(payload);
            }
            case SERVICE_INTERFACE -> {
                Document document = XMLUtils.parseDocument(payload);
                childElements = XMLUtils.selectNodes(document, "/xiObj/inner/xiObj");
            }
            case IMPORTED_ARCHIVE, FUNCTION_MODULE -> {
                Document document = XMLUtils.parseDocument(payload);
                childElements = XMLUtils.selectNodes(document, "/xiObj/generic/lnks/lnkRole/lnk");
            }
            default -> throw new ApplicationException(
                String.format("%s is not expected to have child object types", objectType)
            );
        }

        return childElements;
    }

    /**
     * Fetches the current content of one tracked object from the remote system. Directory objects
     * are located by an id parsed from the tracked object's name, a pipe-separated string split
     * with empty tokens kept; the first returned object is serialized to XML. An empty response
     * throws. Every failure, including those "not found" errors, is caught below and rethrown as
     * ApplicationException with the "Error while loading directory object payload" prefix.
     */
    private LoadProObjectPayloadResult loadPayload(Agent agent, TrackedObject trackedObject) {
        log.debug("#loadPayload(Agent agent, TrackedObject trackedObject): {}, {} ({})", agent.getSystemId(), trackedObject.getName(), trackedObject.getObjectType());

        try {
            ConnectionProperties properties = IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(agent);
            // The timer starts before the remote request, so downloadTime covers both the request
            // and the serialization.
            long startTime = System.nanoTime();

            // Default result type; the channel and transport cases replace it with subtypes so
            // that later code can read the channel model or the transport through as().
            LoadProObjectPayloadResult loadPayloadResult = new LoadProObjectPayloadResult();
            byte[] newPayload;
            switch (trackedObject.getObjectType()) {
                case PARTY -> {
                    List<CommunicationParty> readResponse = communicationPartyClient.read(properties, Collections.singletonList(trackedObject.getName()));
                    if (CollectionUtils.isEmpty(readResponse)) {
                        throw new ApplicationException(String.format("Communication party %s wasn't found on the remote system.", trackedObject.getName()));
                    }

                    newPayload = IntegrationDirectoryUtils.serializeDirectoryObject(readResponse.get(0), integrationDirectoryMarshaller);
                }
                case COMPONENT -> {
                    // The name splits into party and component. For "|COMP1" the parts are "" and
                    // "COMP1", and the blank party becomes null.
                    String[] componentIdParts = StringUtils.splitPreserveAllTokens(trackedObject.getName(), "|");
                    CommunicationComponentID componentID = CommunicationComponentID.builder()
                        .partyID(StringUtils.defaultIfBlank(componentIdParts[0], null))
                        .componentID(componentIdParts[1])
                        .build();

                    List<BusinessComponent> readResponse = businessComponentClient.read(properties, Collections.singletonList(componentID));
                    if (CollectionUtils.isEmpty(readResponse)) {
                        throw new ApplicationException(String.format("Business component %s wasn't found on the remote system.", componentID));
                    }

                    newPayload = IntegrationDirectoryUtils.serializeDirectoryObject(readResponse.get(0), integrationDirectoryMarshaller);
                }
                case SYSTEM -> {
                    // Same two-part id as for components: party (blank becomes null) and system
                    // component id.
                    String[] systemIdParts = StringUtils.splitPreserveAllTokens(trackedObject.getName(), "|");
                    CommunicationComponentID systemID = CommunicationComponentID.builder()
                        .partyID(StringUtils.defaultIfBlank(systemIdParts[0], null))
                        .componentID(systemIdParts[1])
                        .build();

                    List<BusinessSystem> readResponse = businessSystemClient.read(properties, Collections.singletonList(systemID));
                    if (CollectionUtils.isEmpty(readResponse)) {
                        throw new ApplicationException(String.format("Business system %s wasn't found on the remote system.", systemID));
                    }

                    newPayload = IntegrationDirectoryUtils.serializeDirectoryObject(readResponse.get(0), integrationDirectoryMarshaller);
                }
                case CHANNEL -> {
                    // Channel results use the subtype from which enrichment and updateIfNecessary
                    // later read the CommunicationChannel model.
                    loadPayloadResult = new LoadCommunicationChannelPayloadResult();

                    // Three parts: party, component and channel. For "|SYS1|CH1" the party is
                    // null, the component "SYS1" and the channel "CH1".
                    String[] channelIdParts = StringUtils.splitPreserveAllTokens(trackedObject.getName(), "|");
                    CommunicationChannelID channelID = CommunicationChannelID.builder()
                        .partyID(StringUtils.defaultIfBlank(channelIdParts[0], null))
                        .componentID(channelIdParts[1])
                        .channelID(channelIdParts[2])
                        .build();

                    List<CommunicationChannel> readResponse = communicationChannelClient.read(properties, Collections.singletonList(channelID));
                    if (CollectionUtils.isEmpty(readResponse)) {
                        throw new ApplicationException(String.format("Communication channel %s wasn't found on the remote system.", channelID));
                    }

                    newPayload = IntegrationDirectoryUtils.serializeDirectoryObject(readResponse.get(0), integrationDirectoryMarshaller);
                }
                case ICO -> {
                    // Six parts in order: sender party, sender component, interface name,
                    // interface namespace, receiver party and receiver component. The two party
                    // parts and the receiver component become null when blank.
                    String[] icoIdParts = StringUtils.splitPreserveAllTokens(trackedObject.getName(), "|");
                    MessageHeaderID icoID = MessageHeaderID.builder()
                        .senderPartyID(StringUtils.defaultIfBlank(icoIdParts[0], null))
                        .senderComponentID(icoIdParts[1])
                        .interfaceName(icoIdParts[2])
                        .interfaceNamespace(icoIdParts[3])
                        .receiverPartyID(StringUtils.defaultIfBlank(icoIdParts[4], null))
                        .receiverComponentID(StringUtils.defaultIfBlank(icoIdParts[5], null))
                        .build();

                    // Reads through the 750 service when it is available and otherwise through the
                    // older service; both results are normalized to CommonIntegratedConfiguration.
                    List<CommonIntegratedConfiguration> readResponse =
                        readIntegratedConfigurations(properties, Collections.singletonList(icoID));
                    if (CollectionUtils.isEmpty(readResponse)) {
                        throw new ApplicationException(String.format("Integrated configuration %s wasn't found on the remote system.", icoID));
                    }

                    newPayload = IntegrationDirectoryUtils.serializeDirectoryObject(readResponse.get(0), integrationDirectoryMarshaller);
                }
                case SENDER_AGREEMENT -> {
                    // Sender agreements use the same six-part id layout as integrated
                    // configurations.
                    String[] saIdParts = StringUtils.splitPreserveAllTokens(trackedObject.getName(), "|");
                    MessageHeaderID saID = MessageHeaderID.builder()
                        .senderPartyID(StringUtils.defaultIfBlank(saIdParts[0], null))
                        .senderComponentID(saIdParts[1])
                        .interfaceName(saIdParts[2])
                        .interfaceNamespace(saIdParts[3])
                        .receiverPartyID(StringUtils.defaultIfBlank(saIdParts[4], null))
                        .receiverComponentID(StringUtils.defaultIfBlank(saIdParts[5], null))
                        .build();

                    List<SenderAgreement> readResponse = senderAgreementClient.read(properties, Collections.singletonList(saID));
                    if (CollectionUtils.isEmpty(readResponse)) {
                        throw new ApplicationException(String.format("Sender agreement %s wasn't found on the remote system.", saID));
                    }

                    newPayload = IntegrationDirectoryUtils.serializeDirectoryObject(readResponse.get(0), integrationDirectoryMarshaller);
                }
                case RECEIVER_AGREEMENT -> {
                    // Receiver agreements use the same six-part id layout as integrated
                    // configurations.
                    String[] raIdParts = StringUtils.splitPreserveAllTokens(trackedObject.getName(), "|");
                    MessageHeaderID raID = MessageHeaderID.builder()
                        .senderPartyID(StringUtils.defaultIfBlank(raIdParts[0], null))
                        .senderComponentID(raIdParts[1])
                        .interfaceName(raIdParts[2])
                        .interfaceNamespace(raIdParts[3])
                        .receiverPartyID(StringUtils.defaultIfBlank(raIdParts[4], null))
                        .receiverComponentID(StringUtils.defaultIfBlank(raIdParts[5], null))
                        .build();

                    List<ReceiverAgreement> readResponse = receiverAgreementClient.read(properties, Collections.singletonList(raID));
                    if (CollectionUtils.isEmpty(readResponse)) {
                        throw new ApplicationException(String.format("Receiver agreement %s wasn't found on the remote system.", raID));
                    }

                    newPayload = IntegrationDirectoryUtils.serializeDirectoryObject(readResponse.get(0), integrationDirectoryMarshaller);
                }
                case SCENARIO -> {
                    // Only the first part is sent as the scenario id; the second part is used only
                    // in the "not found" message.
                    String[] scenarioIdParts = StringUtils.splitPreserveAllTokens(trackedObject.getName(), "|");

                    List<ConfigurationScenario> readResponse = configurationScenarioClient.read(properties, Collections.singletonList(scenarioIdParts[0]));
                    if (CollectionUtils.isEmpty(readResponse)) {
                        throw new ApplicationException(
                            String.format(
                                "Configuration scenario %s(%s) wasn't found on the remote system.",
                                scenarioIdParts[0],
                                scenarioIdParts[1]
                            )
                        );
                    }

                    newPayload = IntegrationDirectoryUtils.serializeDirectoryObject(readResponse.get(0), integrationDirectoryMarshaller);
                }
                // These types download nothing and get a null payload, which yields size 0 and,
                // being child types, download time 0.
                case OPERATION, EXTERNAL_MESSAGE, ARCHIVE_PROGRAM, RFC_MESSAGE -> {
                    newPayload = null;
                }
                // File and CTS child transports are fetched by external version id and registry
                // type. The ProTransport is kept in the result for enrichment, and the stored
                // payload is its indented JSON form.
                case ID_FILE_TRANSPORT, ESR_FILE_TRANSPORT, ID_CTS_CHILD_TRANSPORT, ESR_CTS_CHILD_TRANSPORT -> {
                    if (transportServiceBeanClient == null) {
                        throw new ApplicationException("transportServiceBeanClient is null which is unexpected for a method loadPayload");
                    }

                    ProTransport proTransport = transportServiceBeanClient.getTransportRequestItemById(
                        trackedObject.getDeserializedAdditionalData().getExternalVersionId(),
                        trackedObject.getRegistryType(),
                        agent
                    );

                    loadPayloadResult = new LoadProFileOrCtsChildTransportPayloadResult(proTransport);

                    FileTransportPayloadDto fileTransportPayloadDto = new FileTransportPayloadDto(proTransport);
                    newPayload = jsonObjectMapper.writeValueAsBytes(fileTransportPayloadDto);
                }
                // A CTS transport's payload is built from linked ids already held in its
                // additional data; nothing is requested from the remote system.
                case CTS_TRANSPORT -> {
                    CtsTransportPayloadDto ctsTransportPayloadDto = new CtsTransportPayloadDto(
                        trackedObject.getDeserializedAdditionalData().getLinkedTrackedObjectExternalVersionAndSwcIds()
                    );
                    newPayload = jsonObjectMapper.writeValueAsBytes(ctsTransportPayloadDto);
                }
                // Every remaining type is read by simple query, using the registry type mapped
                // from the object type and the stored request parameters.
                default -> {
                    RegistryType registryType = TrackedObjectType.getRegistryTypeByObjectType(trackedObject.getObjectType());
                    newPayload = proSimpleQueryClient.read(
                        properties,
                        trackedObject.getDeserializedAdditionalData().getReadPayloadRequestParameters(),
                        registryType
                    );
                }
            }

            // Child types report 0 download time; all other types report the elapsed nanoseconds
            // since the timer started.
            long downloadTime = !TrackedObjectType.getChildObjectTypes().contains(trackedObject.getObjectType()) ? System.nanoTime() - startTime : 0;

            loadPayloadResult.setPayload(newPayload);
            // ArrayUtils.getLength returns 0 for a null payload, so types with no download report
            // size 0.
            loadPayloadResult.setPayloadSize(ArrayUtils.getLength(newPayload));
            loadPayloadResult.setDownloadTime(downloadTime);

            return loadPayloadResult;
        } catch (DirectoryOperationException ex) {
            String errorMsg = ExceptionHandler.handleDirectoryOperationException(ex, "Error while loading directory object payload: ");
            log.error(errorMsg, ex);
            throw new ApplicationException(errorMsg, ex);
        } catch (Exception ex) {
            String errorMsg = "Error while loading directory object payload: " + ex.getMessage();
            log.error(errorMsg, ex);
            throw new ApplicationException(errorMsg, ex);
        }
    }

    /**
     * Puts the downloaded bytes into the tracked object's payload entry and derives type-specific
     * fields from them into its additional data or SWC name. Types without a case get only the
     * payload. The linked tracked object names are always replaced at the end, with an empty set
     * for types that add no links.
     */
    private void enrichTrackedObjectWithPayloadAndInitializePayloadDependentTrackedObjectParameters(
        TrackedObject trackedObject,
        LoadProObjectPayloadResult loadPayloadResult,
        ObjectTypeSynchronizationContext objectTypeSynchronizationContext
    ) {
        trackedObject.getPayloadEntry().setPayload(loadPayloadResult.getPayload());

        Set<TrackedObject.AdditionalData.LinkToTrackedObjectByName> linkedObjectNames = new HashSet<>();
        switch (trackedObject.getObjectType()) {
            case EXTERNAL_DEFINITION -> {
                // The category comes from an XPath on the extdef element; any failure is logged
                // and falls back to NOT_DEFINED instead of aborting synchronization.
                String payloadString = new String(loadPayloadResult.getPayload(), StandardCharsets.UTF_8);

                ExternalDefinitionCategory externalDefinitionCategory;
                try {
                    String category = XMLUtils.extractValues("string(//extdef/@category)", loadPayloadResult.getPayload());
                    externalDefinitionCategory = ExternalDefinitionCategory.fromString(category);
                } catch (Exception ex) {
                    log.error("Can't execute xpath to fetch external definition category", ex);
                    externalDefinitionCategory = ExternalDefinitionCategory.NOT_DEFINED;
                }
                trackedObject.getDeserializedAdditionalData().setCategory(externalDefinitionCategory);

                boolean hasExternalImports = false;
                // Detects schema imports by first finding the prefix bound to the XML Schema
                // namespace and then looking for an import tag with that prefix. xmlns:xsd gives
                // "<xsd:import", a default namespace gives "<import", and no schema declaration
                // leaves the flag false. Only the first declaration found is used.
                Matcher matcher = XML_SCHEMA_NAMESPACE_PATTERN.matcher(payloadString);
                if (matcher.find()) {
                    String namespacePrefix = matcher.group(1);
                    String importSubstring;
                    if (StringUtils.isNotEmpty(namespacePrefix)) {
                        importSubstring = String.format("<%s:import", namespacePrefix);
                    } else {
                        importSubstring = "<import";
                    }
                    hasExternalImports = payloadString.contains(importSubstring);
                }
                trackedObject.getDeserializedAdditionalData().setHasExternalImports(hasExternalImports);
            }
            // Parties record only their folder path as SWC name, and only when administrative data
            // is present.
            case PARTY -> {
                CommunicationParty communicationParty = IntegrationDirectoryUtils.deserializeCommunicationParty(loadPayloadResult.getPayload());
                if (communicationParty.getAdministrativeData() != null) {
                    trackedObject.setSwcName(communicationParty.getAdministrativeData().getFolderPathID());
                }
            }
            case COMPONENT -> {
                BusinessComponent businessComponent = IntegrationDirectoryUtils.deserializeBusinessComponent(loadPayloadResult.getPayload());
                // A component with a non-blank party id links to that party by name.
                if (StringUtils.isNotBlank(businessComponent.getBusinessComponentID().getPartyID())) {
                    linkedObjectNames.add(
                        new TrackedObject.AdditionalData.LinkToTrackedObjectByName(
                            TrackedObjectType.PARTY,
                            businessComponent.getBusinessComponentID().getPartyID(),
                            true
                        )
                    );
                }
                if (businessComponent.getAdministrativeData() != null) {
                    trackedObject.setSwcName(businessComponent.getAdministrativeData().getFolderPathID());
                }
            }
            case SYSTEM -> {
                BusinessSystem businessSystem = IntegrationDirectoryUtils.deserializeBusinessSystem(loadPayloadResult.getPayload());
                // A business system with a non-blank party id links to that party by name.
                if (StringUtils.isNotBlank(businessSystem.getBusinessSystemID().getPartyID())) {
                    linkedObjectNames.add(
                        new TrackedObject.AdditionalData.LinkToTrackedObjectByName(
                            TrackedObjectType.PARTY,
                            businessSystem.getBusinessSystemID().getPartyID(),
                            true
                        )
                    );
                }
                if (businessSystem.getAdministrativeData() != null) {
                    trackedObject.setSwcName(businessSystem.getAdministrativeData().getFolderPathID());
                }
            }
            case CHANNEL -> {
                CommunicationChannel communicationChannelModel = loadPayloadResult.as(LoadCommunicationChannelPayloadResult.class).getCommunicationChannel();

                // A channel links to its owning component. A "*" party is turned into "", so a
                // channel with party "*" and component "C1" links to the same name as a component
                // whose party is empty.
                linkedObjectNames.add(
                    new TrackedObject.AdditionalData.LinkToTrackedObjectByName(
                        TrackedObjectType.COMPONENT,
                        TrackedObject.extractName(
                            CommunicationComponentID.builder()
                                .partyID("*".equals(communicationChannelModel.getCommunicationChannelID().getPartyID()) ? "" : communicationChannelModel.getCommunicationChannelID().getPartyID())
                                .componentID(communicationChannelModel.getCommunicationChannelID().getComponentID())
                                .build()
                        ),
                        true
                    )
                );

                // The channel summary is stamped with the tracked object's id and kept in
                // additional data, where updateIfNecessary later compares it field by field.
                ChannelInfo channelInfo = ChannelInfoUtils.buildChannelInfoFromCommunicationChannel(communicationChannelModel);
                channelInfo.setTrackedObjectId(trackedObject.getId());
                trackedObject.getDeserializedAdditionalData().setChannelInfo(channelInfo);

                if (communicationChannelModel.getAdministrativeData() != null) {
                    trackedObject.setSwcName(communicationChannelModel.getAdministrativeData().getFolderPathID());
                }
            }
            case ICO -> {
                CommonIntegratedConfiguration integratedConfiguration = IntegrationDirectoryUtils.deserializeIntegratedConfiguration(loadPayloadResult.getPayload());

                // Copies the wildcard receiver flag, staging and logging settings, receiver
                // interfaces and outbound processing. Specific staging and logging options are
                // stored only when use-global is explicitly false; Boolean.FALSE.equals keeps a
                // null flag from being treated as false.
                trackedObject.getDeserializedAdditionalData().setWildcardReceiver(integratedConfiguration.isReceiverWildcardIndicator());

                if (integratedConfiguration.getStaging() != null) {
                    trackedObject.getDeserializedAdditionalData().setUseGlobalStagingConfiguration(integratedConfiguration.getStaging().isUseGlobal());
                    if (Boolean.FALSE.equals(integratedConfiguration.getStaging().isUseGlobal())) {
                        trackedObject.getDeserializedAdditionalData().setStagingOptions(integratedConfiguration.getStaging().getSpecificConfiguration());
                    }
                }

                if (integratedConfiguration.getLogging() != null) {
                    trackedObject.getDeserializedAdditionalData().setUseGlobalLoggingConfiguration(integratedConfiguration.getLogging().isUseGlobal());
                    if (Boolean.FALSE.equals(integratedConfiguration.getLogging().isUseGlobal())) {
                        trackedObject.getDeserializedAdditionalData().setLoggingOptions(integratedConfiguration.getLogging().getSpecificConfiguration());
                    }
                }

                trackedObject.getDeserializedAdditionalData().setReceiverInterfaces(integratedConfiguration.getReceiverInterfaces());
                trackedObject.getDeserializedAdditionalData().setOutboundProcessingList(integratedConfiguration.getOutboundProcessing());

                // The SWC name is taken from 750 administrative data when present, otherwise from
                // the older format's administrative data, otherwise it is left unchanged.
                if (integratedConfiguration.getIntegratedConfiguration750() != null && integratedConfiguration.getIntegratedConfiguration750().getAdministrativeData() != null) {
                    trackedObject.setSwcName(integratedConfiguration.getIntegratedConfiguration750().getAdministrativeData().getFolderPathID());
                } else if (integratedConfiguration.getIntegratedConfiguration() != null && integratedConfiguration.getIntegratedConfiguration().getAdministrativeData() != null) {
                    trackedObject.setSwcName(integratedConfiguration.getIntegratedConfiguration().getAdministrativeData().getFolderPathID());
                }

                boolean hasReceiverInterfaceRulesWithTheSameInterfaceButDifferentOperationMappings = hasReceiverInterfaceRulesWithTheSameInterfaceButDifferentOperationMappings(integratedConfiguration);
                trackedObject.getDeserializedAdditionalData().setHasReceiverInterfaceRulesWithTheSameInterfaceButDifferentOperationMappings(hasReceiverInterfaceRulesWithTheSameInterfaceButDifferentOperationMappings);
            }
            case SENDER_AGREEMENT -> {
                SenderAgreement senderAgreement = IntegrationDirectoryUtils.deserializeSenderAgreement(loadPayloadResult.getPayload());

                if (senderAgreement.getAdministrativeData() != null) {
                    trackedObject.setSwcName(senderAgreement.getAdministrativeData().getFolderPathID());
                }
            }
            case RECEIVER_AGREEMENT -> {
                ReceiverAgreement receiverAgreement = IntegrationDirectoryUtils.deserializeReceiverAgreement(loadPayloadResult.getPayload());

                if (receiverAgreement.getAdministrativeData() != null) {
                    trackedObject.setSwcName(receiverAgreement.getAdministrativeData().getFolderPathID());
                }
            }
            case SCENARIO -> {
                ConfigurationScenario configurationScenario = IntegrationDirectoryUtils.deserializeConfigurationScenario(loadPayloadResult.getPayload());

                if (configurationScenario.getAdministrativeData() != null) {
                    trackedObject.setSwcName(configurationScenario.getAdministrativeData().getFolderPathID());
                }
            }
            // Adds references to dependent objects through the optional utility service. When that
            // service is absent, break leaves the switch and the object gets only its payload and
            // an empty link set. Any failure is rethrown with the object's name, type and root
            // cause message.
            case ID_FILE_TRANSPORT, ESR_FILE_TRANSPORT, ID_CTS_CHILD_TRANSPORT, ESR_CTS_CHILD_TRANSPORT -> {
                try {
                    if (proTransportObjectTypesSynchronizationUtilsService == null) {
                        break;
                    }
                    proTransportObjectTypesSynchronizationUtilsService.enrichTransportTrackedObjectWithDependentObjectReferences(
                        trackedObject,
                        objectTypeSynchronizationContext.getAgent(),
                        loadPayloadResult.as(LoadProFileOrCtsChildTransportPayloadResult.class).getProTransport(),
                        objectTypeSynchronizationContext.as(ProFileOrCtsChildTransportTypeSynchronizationContext.class).getOpenChangeLists()
                    );
                } catch (Exception ex) {
                    throw new ApplicationException(
                        String.format(
                            "Couldn't initialize payload dependent parameters for transport tracked object %s of type %s: %s",
                            trackedObject.getName(),
                            trackedObject.getObjectType(),
                            ExceptionUtils.getRootCauseMessage(ex)
                        ),
                        ex
                    );
                }
            }
            // Each sender-side system data part of the flow names one message header. Its sender,
            // receiver and service interface values are combined into an integrated configuration
            // name, and the flow links to it by that name.
            case PRO_IFLOW -> {
                String xPathForXIHeaders = "/xiObj/content/Content/IFlow/DataParts/DataPart[DataPartType = 'System' and Direction = 'Sender']/XIHeader";
                List<DefaultElement> elements = XMLUtils.selectNodes(XMLUtils.parseDocument(loadPayloadResult.getPayload()), xPathForXIHeaders);

                for (DefaultElement xiHeader : elements) {
                    MessageHeaderID messageHeaderID = new MessageHeaderID();

                    messageHeaderID.setSenderPartyID(xiHeader.element("SenderParty").getStringValue());
                    messageHeaderID.setSenderComponentID(xiHeader.element("SenderService").getStringValue());

                    messageHeaderID.setReceiverPartyID(xiHeader.element("ReceiverParty").getStringValue());
                    messageHeaderID.setReceiverComponentID(xiHeader.element("ReceiverService").getStringValue());

                    Element serviceInterface = xiHeader.element("ServiceInterface");

                    messageHeaderID.setInterfaceName(serviceInterface.element("Name").getStringValue());
                    messageHeaderID.setInterfaceNamespace(serviceInterface.element("Namespace").getStringValue());

                    String name = TrackedObject.extractName(messageHeaderID);
                    linkedObjectNames.add(
                        new TrackedObject.AdditionalData.LinkToTrackedObjectByName(
                            TrackedObjectType.ICO,
                            name,
                            false
                        )
                    );
                }
            }
            // Every schema element becomes a parameter, but only those whose type is neither
            // xsd:integer nor xsd:string are added, each with the adapter metadata type found
            // under the link role named after the type. The first Multiplicity element, if any, is
            // stored too. Failures are only logged, so parameters collected before the failure
            // stay in place.
            case OPERATION_MAPPING -> {
                try {
                    org.jdom2.Document document = XmlJdom2Utils.getDocument(loadPayloadResult.getPayload());
                    List<org.jdom2.Element> elements = XmlJdom2Utils.getElementsByXPath(document, "//element");

                    for (org.jdom2.Element currentElement : elements) {
                        TrackedObject.OperationMappingParameter operationMappingParameter = new TrackedObject.OperationMappingParameter();
                        operationMappingParameter.setName(currentElement.getAttributeValue("name"));

                        String type = currentElement.getAttributeValue("type");
                        operationMappingParameter.setElementType(type);

                        if (!"xsd:integer".equals(type) && !"xsd:string".equals(type)) {
                            XmlJdom2Utils.getSingleElementByXPath(
                                document,
                                String.format("//*[local-name()='lnkRole' and @role='%s']/*[local-name()='lnk']/*[local-name()='key' and @typeID='AdapterMetaData']/*[local-name()='elem'][1]", type)
                            ).ifPresent(element -> operationMappingParameter.setAdapterMetadataType(element.getValue()));

                            trackedObject.getDeserializedAdditionalData().getOperationMappingParameters().add(operationMappingParameter);
                        }
                    }

                    XmlJdom2Utils.getSingleElementByXPath(
                        document,
                        "//*[local-name()='Multiplicity']"
                    ).ifPresent(element -> trackedObject.getDeserializedAdditionalData().setMultiplicity(element.getValue()));
                } catch (Exception ex) {
                    log.error(String.format("Can't handle operation mapping payload for %s", trackedObject.getName()), ex);
                }
            }
        }

        // Replaces any previous link set, so links from an earlier enrichment of the same object
        // do not accumulate.
        trackedObject.getDeserializedAdditionalData().setLinkedTrackedObjectNames(linkedObjectNames);
    }

    /**
     * Versioning itself is delegated; the unique key is then moved to the new version's external
     * version id and deleted flag.
     */
    protected void createNewVersionAndUpdatePrevious(TrackedObject oldVersion, TrackedObject newVersion,
                                                     BlobStoreEntry payloadEntry, BlobStoreEntry internalPayloadEntry, ProductLicense productLicense, boolean batchMode) throws IOException, LicenseException {
        proTrackedObjectsService.createNewVersionAndUpdatePrevious(oldVersion, newVersion, payloadEntry, internalPayloadEntry, productLicense, batchMode);
        checkAndUpdateTrackedObjectUniqueKey(newVersion, batchMode);
    }

    /**
     * Inserts the row first so that the unique-key check runs against the object as stored.
     */
    private void insertNewTrackedObject(TrackedObject trackedObject, boolean batchMode) {
        trackedObjectDao.insert(trackedObject, batchMode);
        checkAndUpdateTrackedObjectUniqueKey(trackedObject, batchMode);
    }

    /**
     * Flags the row as deleted and updates it; the unique-key record then takes the deleted flag,
     * which makes it differ from the earlier record and so passes the duplicate check.
     */
    private void markObjectAsDeleted(TrackedObject trackedObject, boolean batchMode) {
        trackedObject.setDeleted(true);
        trackedObjectDao.update(trackedObject, batchMode);
        checkAndUpdateTrackedObjectUniqueKey(trackedObject, batchMode);
    }

    /**
     * Chooses how a child is written. No stored child means insert; equal external version ids and
     * deleted flags mean an in-place update. For example, a stored child with external version "A"
     * and a parsed child with "B" gets a new version. newChild's external version id must be
     * non-null for the comparison.
     */
    private void insertOrUpdateChildTrackedObjectIfNecessary(TrackedObject oldChild, TrackedObject newChild,
                                                             ProductLicense productLicense,
                                                             List<CttObjectSynchronizationResult> cttObjectSynchronizationResults,
                                                             ObjectTypeSynchronizationContext objectTypeSynchronizationContext, boolean batchMode) throws IOException {
        if (oldChild == null) {
            insertChildTrackedObject(cttObjectSynchronizationResults, newChild);
        } else if (
            newChild.getExternalVersionId().equals(oldChild.getExternalVersionId()) &&
                newChild.isDeleted() == oldChild.isDeleted()
        ) {
            updateChildObjectIfNecessary(cttObjectSynchronizationResults, newChild, oldChild, objectTypeSynchronizationContext, batchMode);
        } else {
            createNewVersionOfChildObjectAndUpdatePrevious(cttObjectSynchronizationResults, newChild, oldChild, productLicense);
        }
    }

    /**
     * Child rows carry no payload blob of their own, so their payload id is cleared before the
     * insert; the result is reported as created.
     */
    private void insertChildTrackedObject(List<CttObjectSynchronizationResult> cttObjectSynchronizationResults, TrackedObject newChildObject) {
        newChildObject.serializeAdditionalData();
        newChildObject.setPayloadId(null);
        insertNewTrackedObject(newChildObject, true);

        CttObjectSynchronizationResult cttObjectSynchronizationResult = new CttObjectSynchronizationResult(
            newChildObject.getId(),
            null,
            newChildObject.getName(),
            newChildObject.getObjectType(),
            newChildObject.getGroupId(),
            true,
            false,
            false
        );
        cttObjectSynchronizationResults.add(cttObjectSynchronizationResult);
    }

    /**
     * Child versions have no internal payload, and their result reports 0 download time and size
     * because the content came from the parent.
     */
    private void createNewVersionOfChildObjectAndUpdatePrevious(List<CttObjectSynchronizationResult> cttObjectSynchronizationResults,
                                                                TrackedObject newChildObject, TrackedObject oldChildObject, ProductLicense productLicense) throws IOException {
        createNewVersionAndUpdatePrevious(oldChildObject, newChildObject, newChildObject.getPayloadEntry(), null, productLicense, true);

        CttObjectSynchronizationResult cttObjectSynchronizationResult = new CttObjectSynchronizationResult(
            newChildObject.getId(),
            oldChildObject.getId(),
            newChildObject.getName(),
            newChildObject.getObjectType(),
            oldChildObject.getGroupId(),
            false,
            false,
            0,
            0
        );
        cttObjectSynchronizationResults.add(cttObjectSynchronizationResult);
    }

    /**
     * Reported as unchanged even when updateIfNecessary patched metadata, because no new version
     * was created.
     */
    private void updateChildObjectIfNecessary(List<CttObjectSynchronizationResult> cttObjectSynchronizationResults,
                                              TrackedObject newChild, TrackedObject oldChild, ObjectTypeSynchronizationContext objectTypeSynchronizationContext, boolean batchMode) throws IOException {
        updateIfNecessary(oldChild, newChild, objectTypeSynchronizationContext, batchMode);

        CttObjectSynchronizationResult cttObjectSynchronizationResult = new CttObjectSynchronizationResult(
            oldChild.getId(),
            null,
            oldChild.getName(),
            oldChild.getObjectType(),
            oldChild.getGroupId(),
            false,
            true,
            false
        );
        cttObjectSynchronizationResults.add(cttObjectSynchronizationResult);
    }

    /**
     * Always runs in batch mode and is reported as deleted, with no new version id.
     */
    private void deleteChildTrackedObject(List<CttObjectSynchronizationResult> cttObjectSynchronizationResults, TrackedObject oldChildObject) {
        markObjectAsDeleted(oldChildObject, true);

        CttObjectSynchronizationResult cttObjectSynchronizationResult = new CttObjectSynchronizationResult(
            oldChildObject.getId(),
            null,
            oldChildObject.getName(),
            oldChildObject.getObjectType(),
            oldChildObject.getGroupId(),
            false,
            false,
            true
        );
        cttObjectSynchronizationResults.add(cttObjectSynchronizationResult);
    }

    /**
     * Compares metadata of the freshly listed newState with the stored oldState, copying every
     * differing value onto oldState and writing oldState back once when anything changed. A null
     * newState means no listing data, so nothing happens. Payload-dependent fields are compared
     * only when the context forces it. The returned Optional holds a download result only for
     * transport types, which are the only ones downloaded here.
     */
    private Optional<LoadProObjectPayloadResult> updateIfNecessary(
        TrackedObject oldState,
        TrackedObject newState,
        ObjectTypeSynchronizationContext objectTypeSynchronizationContext,
        boolean batchMode
    ) {
        Optional<LoadProObjectPayloadResult> newStatePayloadDownloadResult = Optional.empty();
        if (newState == null) {
            return newStatePayloadDownloadResult;
        }

        boolean objectHasBeenChanged = false;

        // The last change date is copied only onto objects that are not deleted; both dates must
        // be non-null for equals.
        if (!newState.getLastChangeDate().equals(oldState.getLastChangeDate()) && !oldState.isDeleted()) {
            oldState.setLastChangeDate(newState.getLastChangeDate());
            objectHasBeenChanged = true;
        }

        // StringUtils.equals is null-safe, but it treats null and "" as different, so either
        // change counts.
        if (!StringUtils.equals(
            oldState.getDeserializedAdditionalData().getReadPayloadRequestParameters(),
            newState.getDeserializedAdditionalData().getReadPayloadRequestParameters()
        )) {
            oldState.getDeserializedAdditionalData().setReadPayloadRequestParameters(newState.getDeserializedAdditionalData().getReadPayloadRequestParameters());
            objectHasBeenChanged = true;
        }
        if (!StringUtils.equals(
            oldState.getDeserializedAdditionalData().getRequestMessageName(),
            newState.getDeserializedAdditionalData().getRequestMessageName()
        )) {
            oldState.getDeserializedAdditionalData().setRequestMessageName(newState.getDeserializedAdditionalData().getRequestMessageName());
            objectHasBeenChanged = true;
        }

        if (!Objects.equals(
            oldState.getDeserializedAdditionalData().getSynchronousOperation(),
            newState.getDeserializedAdditionalData().getSynchronousOperation()
        )) {
            oldState.getDeserializedAdditionalData().setSynchronousOperation(newState.getDeserializedAdditionalData().getSynchronousOperation());
            objectHasBeenChanged = true;
        }

        if (!StringUtils.equals(
            oldState.getDeserializedAdditionalData().getXmlNamespace(),
            newState.getDeserializedAdditionalData().getXmlNamespace()
        )) {
            oldState.getDeserializedAdditionalData().setXmlNamespace(newState.getDeserializedAdditionalData().getXmlNamespace());
            objectHasBeenChanged = true;
        }

        // For external messages, category and import flag come from the listing data, not from a
        // payload.
        if (TrackedObjectType.EXTERNAL_MESSAGE.equals(newState.getObjectType())) {
            if (!Objects.equals(
                oldState.getDeserializedAdditionalData().getCategory(),
                newState.getDeserializedAdditionalData().getCategory()
            )) {
                oldState.getDeserializedAdditionalData().setCategory(newState.getDeserializedAdditionalData().getCategory());
                objectHasBeenChanged = true;
            }

            if (!Objects.equals(
                oldState.getDeserializedAdditionalData().isHasExternalImports(),
                newState.getDeserializedAdditionalData().isHasExternalImports()
            )) {
                oldState.getDeserializedAdditionalData().setHasExternalImports(newState.getDeserializedAdditionalData().isHasExternalImports());
                objectHasBeenChanged = true;
            }
        }

        // Forced processing recomputes payload-dependent fields for objects whose version did not
        // change.
        if (objectTypeSynchronizationContext.isForciblyProcessPayloadDependentInitializationsForNotUpdatedObjects()) {
            if (
                Arrays.asList(
                    TrackedObjectType.ID_FILE_TRANSPORT,
                    TrackedObjectType.ESR_FILE_TRANSPORT,
                    TrackedObjectType.ID_CTS_CHILD_TRANSPORT,
                    TrackedObjectType.ESR_CTS_CHILD_TRANSPORT
                ).contains(newState.getObjectType())
            ) {
                // Transport types are downloaded again, because their dependent references come
                // from the remote transport rather than from the stored payload.
                LoadProObjectPayloadResult loadPayloadResult = loadPayload(objectTypeSynchronizationContext.getAgent(), newState);

                enrichTrackedObjectWithPayloadAndInitializePayloadDependentTrackedObjectParameters(
                    newState,
                    loadPayloadResult,
                    objectTypeSynchronizationContext
                );

                newStatePayloadDownloadResult = Optional.of(loadPayloadResult);

                // The XI reference list is replaced when it differs. For ID CTS child transports,
                // the change is taken only when the new linked external-version-and-SWC-id set is
                // non-empty; otherwise the stored list is kept.
                if (
                    !ListUtils.isEqualList(
                        oldState.getDeserializedAdditionalData().getXiReferenceMetadataList(),
                        newState.getDeserializedAdditionalData().getXiReferenceMetadataList()
                    ) && (
                        !TrackedObjectType.ID_CTS_CHILD_TRANSPORT.equals(oldState.getObjectType()) ||
                            CollectionUtils.isNotEmpty(newState.getDeserializedAdditionalData().getLinkedTrackedObjectExternalVersionAndSwcIds())
                    )
                ) {
                    oldState.getDeserializedAdditionalData().setXiReferenceMetadataList(newState.getDeserializedAdditionalData().getXiReferenceMetadataList());
                    oldState.serializeAdditionalData();
                    objectHasBeenChanged = true;
                }
            }
            // These four types are not downloaded: the old version's stored blob is decompressed
            // and run through enrichment into newState, so the payload-derived fields can be
            // compared with those stored on oldState.
            if (
                Arrays.asList(
                    TrackedObjectType.ICO,
                    TrackedObjectType.CHANNEL,
                    TrackedObjectType.EXTERNAL_DEFINITION,
                    TrackedObjectType.OPERATION_MAPPING
                ).contains(newState.getObjectType())
            ) {
                BlobStoreEntry payloadEntry = blobStoreEntryDao.getById(oldState.getPayloadId(), true);

                // Channels need the channel result subtype, because enrichment reads the channel
                // model through as().
                LoadProObjectPayloadResult loadProObjectPayloadResult =
                    TrackedObjectType.CHANNEL.equals(newState.getObjectType()) ?
                        new LoadCommunicationChannelPayloadResult() :
                        new LoadProObjectPayloadResult();
                loadProObjectPayloadResult.setPayload(payloadEntry.getDecompressedPayload());

                enrichTrackedObjectWithPayloadAndInitializePayloadDependentTrackedObjectParameters(
                    newState,
                    loadProObjectPayloadResult,
                    objectTypeSynchronizationContext
                );

                // Objects.equals compares nullable values safely; ListUtils.isEqualList compares
                // lists element by element in order, so a reordered list counts as a change.
                if (TrackedObjectType.ICO.equals(newState.getObjectType())) {
                    if (!Objects.equals(
                        oldState.getDeserializedAdditionalData().getUseGlobalStagingConfiguration(),
                        newState.getDeserializedAdditionalData().getUseGlobalStagingConfiguration()
                    )) {
                        oldState.getDeserializedAdditionalData().setUseGlobalStagingConfiguration(
                            newState.getDeserializedAdditionalData().getUseGlobalStagingConfiguration()
                        );
                        objectHasBeenChanged = true;
                    }
                    if (!Objects.equals(
                        oldState.getDeserializedAdditionalData().getStagingOptions(),
                        newState.getDeserializedAdditionalData().getStagingOptions()
                    )) {
                        oldState.getDeserializedAdditionalData().setStagingOptions(newState.getDeserializedAdditionalData().getStagingOptions());
                        objectHasBeenChanged = true;
                    }
                    if (!Objects.equals(
                        oldState.getDeserializedAdditionalData().getUseGlobalLoggingConfiguration(),
                        newState.getDeserializedAdditionalData().getUseGlobalLoggingConfiguration()
                    )) {
                        oldState.getDeserializedAdditionalData().setUseGlobalLoggingConfiguration(
                            newState.getDeserializedAdditionalData().getUseGlobalLoggingConfiguration()
                        );
                        objectHasBeenChanged = true;
                    }
                    if (!Objects.equals(
                        oldState.getDeserializedAdditionalData().getLoggingOptions(),
                        newState.getDeserializedAdditionalData().getLoggingOptions()
                    )) {
                        oldState.getDeserializedAdditionalData().setLoggingOptions(newState.getDeserializedAdditionalData().getLoggingOptions());
                        objectHasBeenChanged = true;
                    }
                    if (!Objects.equals(
                        oldState.getDeserializedAdditionalData().isHasReceiverInterfaceRulesWithTheSameInterfaceButDifferentOperationMappings(),
                        newState.getDeserializedAdditionalData().isHasReceiverInterfaceRulesWithTheSameInterfaceButDifferentOperationMappings()
                    )) {
                        oldState.getDeserializedAdditionalData().setHasReceiverInterfaceRulesWithTheSameInterfaceButDifferentOperationMappings(
                            newState.getDeserializedAdditionalData().isHasReceiverInterfaceRulesWithTheSameInterfaceButDifferentOperationMappings()
                        );
                        objectHasBeenChanged = true;
                    }
                    if (!ListUtils.isEqualList(
                        oldState.getDeserializedAdditionalData().getReceiverInterfaces(),
                        newState.getDeserializedAdditionalData().getReceiverInterfaces()
                    )) {
                        oldState.getDeserializedAdditionalData().setReceiverInterfaces(newState.getDeserializedAdditionalData().getReceiverInterfaces());
                        objectHasBeenChanged = true;
                    }
                    if (!ListUtils.isEqualList(
                        oldState.getDeserializedAdditionalData().getOutboundProcessingList(),
                        newState.getDeserializedAdditionalData().getOutboundProcessingList()
                    )) {
                        oldState.getDeserializedAdditionalData().setOutboundProcessingList(newState.getDeserializedAdditionalData().getOutboundProcessingList());
                        objectHasBeenChanged = true;
                    }
                    // The SWC name is compared only for integrated configurations.
                    if (!Objects.equals(oldState.getSwcName(), newState.getSwcName())) {
                        oldState.setSwcName(newState.getSwcName());
                        objectHasBeenChanged = true;
                    }
                }
                // Channel summaries are compared field by field on the stored ChannelInfo, so
                // oldState must already hold a channel info with non-null bean parameters, steps,
                // modules and attributes.
                if (TrackedObjectType.CHANNEL.equals(newState.getObjectType())) {
                    if (!oldState.getDeserializedAdditionalData().getChannelInfo().getResponseOneWayBeanParameters().equals(
                        newState.getDeserializedAdditionalData().getChannelInfo().getResponseOneWayBeanParameters()
                    )) {
                        oldState.getDeserializedAdditionalData().getChannelInfo().setResponseOneWayBeanParameters(
                            newState.getDeserializedAdditionalData().getChannelInfo().getResponseOneWayBeanParameters()
                        );
                        objectHasBeenChanged = true;
                    }
                    if (oldState.getDeserializedAdditionalData().getChannelInfo().isHasCustomOrEdiModules() != newState.getDeserializedAdditionalData().getChannelInfo().isHasCustomOrEdiModules()) {
                        oldState.getDeserializedAdditionalData().getChannelInfo().setHasCustomOrEdiModules(
                            newState.getDeserializedAdditionalData().getChannelInfo().isHasCustomOrEdiModules()
                        );
                        objectHasBeenChanged = true;
                    }
                    if (!oldState.getDeserializedAdditionalData().getChannelInfo().getCustomOrEdiProcessSteps().equals(
                        newState.getDeserializedAdditionalData().getChannelInfo().getCustomOrEdiProcessSteps()
                    )) {
                        oldState.getDeserializedAdditionalData().getChannelInfo().setCustomOrEdiProcessSteps(
                            newState.getDeserializedAdditionalData().getChannelInfo().getCustomOrEdiProcessSteps()
                        );
                        objectHasBeenChanged = true;
                    }
                    if (
                        !oldState.getDeserializedAdditionalData().getChannelInfo().getModuleEntities().equals(
                            newState.getDeserializedAdditionalData().getChannelInfo().getModuleEntities()
                        )
                    ) {
                        oldState.getDeserializedAdditionalData().getChannelInfo().setModuleEntities(
                            newState.getDeserializedAdditionalData().getChannelInfo().getModuleEntities()
                        );
                        objectHasBeenChanged = true;
                    }
                    if (
                        !oldState.getDeserializedAdditionalData().getChannelInfo().getDefaultAdapterSpecificAttributes().equals(
                            newState.getDeserializedAdditionalData().getChannelInfo().getDefaultAdapterSpecificAttributes()
                        )
                    ) {
                        oldState.getDeserializedAdditionalData().getChannelInfo().setDefaultAdapterSpecificAttributes(
                            newState.getDeserializedAdditionalData().getChannelInfo().getDefaultAdapterSpecificAttributes()
                        );
                        objectHasBeenChanged = true;
                    }
                    if (!Objects.equals(
                        oldState.getDeserializedAdditionalData().getChannelInfo().getMessageProtocol(),
                        newState.getDeserializedAdditionalData().getChannelInfo().getMessageProtocol()
                    )) {
                        oldState.getDeserializedAdditionalData().getChannelInfo().setMessageProtocol(
                            newState.getDeserializedAdditionalData().getChannelInfo().getMessageProtocol()
                        );
                        objectHasBeenChanged = true;
                    }
                    if (!Objects.equals(
                        oldState.getDeserializedAdditionalData().getChannelInfo().getMessageProtocolVersion(),
                        newState.getDeserializedAdditionalData().getChannelInfo().getMessageProtocolVersion()
                    )) {
                        oldState.getDeserializedAdditionalData().getChannelInfo().setMessageProtocolVersion(
                            newState.getDeserializedAdditionalData().getChannelInfo().getMessageProtocolVersion()
                        );
                        objectHasBeenChanged = true;
                    }
                    if (!Objects.equals(
                        oldState.getDeserializedAdditionalData().getChannelInfo().getTransportProtocol(),
                        newState.getDeserializedAdditionalData().getChannelInfo().getTransportProtocol()
                    )) {
                        oldState.getDeserializedAdditionalData().getChannelInfo().setTransportProtocol(
                            newState.getDeserializedAdditionalData().getChannelInfo().getTransportProtocol()
                        );
                        objectHasBeenChanged = true;
                    }
                    if (!Objects.equals(
                        oldState.getDeserializedAdditionalData().getChannelInfo().getTransportProtocolVersion(),
                        newState.getDeserializedAdditionalData().getChannelInfo().getTransportProtocolVersion()
                    )) {
                        oldState.getDeserializedAdditionalData().getChannelInfo().setTransportProtocolVersion(
                            newState.getDeserializedAdditionalData().getChannelInfo().getTransportProtocolVersion()
                        );
                        objectHasBeenChanged = true;
                    }
                    if (
                        !Objects.equals(
                            oldState.getDeserializedAdditionalData().getChannelInfo().getProcessingType(),
                            newState.getDeserializedAdditionalData().getChannelInfo().getProcessingType()
                        )
                    ) {
                        oldState.getDeserializedAdditionalData().getChannelInfo().setProcessingType(
                            newState.getDeserializedAdditionalData().getChannelInfo().getProcessingType()
                        );
                        objectHasBeenChanged = true;
                    }
                    // The channel's JSON row under the stored version's id is created or refreshed
                    // whether or not any summary field changed.
                    updateCommunicationChannelPayloadIfNecessary(
                        loadProObjectPayloadResult,
                        oldState.getId(),
                        batchMode
                    );
                }

                if (TrackedObjectType.EXTERNAL_DEFINITION.equals(newState.getObjectType())) {
                    if (!Objects.equals(
                        oldState.getDeserializedAdditionalData().getCategory(),
                        newState.getDeserializedAdditionalData().getCategory()
                    )) {
                        oldState.getDeserializedAdditionalData().setCategory(newState.getDeserializedAdditionalData().getCategory());
                        objectHasBeenChanged = true;
                    }

                    if (!Objects.equals(
                        oldState.getDeserializedAdditionalData().isHasExternalImports(),
                        newState.getDeserializedAdditionalData().isHasExternalImports()
                    )) {
                        oldState.getDeserializedAdditionalData().setHasExternalImports(newState.getDeserializedAdditionalData().isHasExternalImports());
                        objectHasBeenChanged = true;
                    }
                }

                // isEqualCollection ignores order but not counts: [P1, P2] equals [P2, P1], while
                // [P1, P1] does not equal [P1].
                if (TrackedObjectType.OPERATION_MAPPING.equals(newState.getObjectType())) {
                    if (!CollectionUtils.isEqualCollection(
                        oldState.getDeserializedAdditionalData().getOperationMappingParameters(),
                        newState.getDeserializedAdditionalData().getOperationMappingParameters()
                    )) {
                        oldState.getDeserializedAdditionalData().setOperationMappingParameters(newState.getDeserializedAdditionalData().getOperationMappingParameters());
                        objectHasBeenChanged = true;
                    }

                    if (!Objects.equals(
                        oldState.getDeserializedAdditionalData().getMultiplicity(),
                        newState.getDeserializedAdditionalData().getMultiplicity()
                    )) {
                        oldState.getDeserializedAdditionalData().setMultiplicity(newState.getDeserializedAdditionalData().getMultiplicity());
                        objectHasBeenChanged = true;
                    }
                }
            }
        }
        // The linked id set is compared for every type, forced or not, with the same exception as
        // above: an ID CTS child transport keeps its stored set when the new set is empty.
        if (
            !SetUtils.isEqualSet(
                oldState.getDeserializedAdditionalData().getLinkedTrackedObjectExternalVersionAndSwcIds(),
                newState.getDeserializedAdditionalData().getLinkedTrackedObjectExternalVersionAndSwcIds()
            ) && (
                !TrackedObjectType.ID_CTS_CHILD_TRANSPORT.equals(oldState.getObjectType()) ||
                    CollectionUtils.isNotEmpty(newState.getDeserializedAdditionalData().getLinkedTrackedObjectExternalVersionAndSwcIds())
            )
        ) {
            oldState.getDeserializedAdditionalData().setLinkedTrackedObjectExternalVersionAndSwcIds(
                newState.getDeserializedAdditionalData().getLinkedTrackedObjectExternalVersionAndSwcIds()
            );
            oldState.serializeAdditionalData();
            objectHasBeenChanged = true;
        }

        // One update covers all copied fields; additional data is serialized first so that the
        // JSON form matches the objects.
        if (objectHasBeenChanged) {
            oldState.serializeAdditionalData();
            trackedObjectDao.update(oldState, batchMode);
        }

        return newStatePayloadDownloadResult;
    }

    /**
     * Keeps the channel JSON row for a tracked object in step with the model. A missing row is
     * inserted; an existing row is updated only when its string differs from a fresh serialization
     * by the default mapper.
     */
    private void updateCommunicationChannelPayloadIfNecessary(LoadProObjectPayloadResult loadProObjectPayloadResult, String trackedObjectId, boolean batchMode) {
        CommunicationChannel communicationChannel = loadProObjectPayloadResult.as(LoadCommunicationChannelPayloadResult.class).getCommunicationChannel();

        TrackedObjectPayload trackedObjectPayload = trackedObjectPayloadDao.selectByTrackedObjectId(trackedObjectId, batchMode);
        if (trackedObjectPayload == null) {
            createTrackedObjectPayload(communicationChannel, trackedObjectId, batchMode);
        } else {
            String newStateCommunicationChannelPayload;
            try {
                newStateCommunicationChannelPayload = defaultJsonObjectMapper.writeValueAsString(communicationChannel);
            } catch (JsonProcessingException ex) {
                throw new ApplicationException("Can't write communication channel as string: ", ex);
            }
            if (!Objects.equals(trackedObjectPayload.getPayload(), newStateCommunicationChannelPayload)) {
                trackedObjectPayload.setPayload(newStateCommunicationChannelPayload);
                trackedObjectPayloadDao.update(trackedObjectPayload, batchMode);
            }
        }
    }

    /**
     * Serializes the channel with the default mapper, wraps a serialization failure in
     * ApplicationException and inserts the row.
     */
    private void createTrackedObjectPayload(CommunicationChannel communicationChannel, String trackedObjectId, boolean batchMode) {
        String payload;
        try {
            payload = defaultJsonObjectMapper.writeValueAsString(communicationChannel);
        } catch (JsonProcessingException ex) {
            throw new ApplicationException("Can't write communication channel as string: ", ex);
        }
        createTrackedObjectPayload(payload, trackedObjectId, batchMode);
    }

    /**
     * Builds a new channel payload row for the given tracked object id; a row for an id that
     * already has one is not checked here.
     */
    private void createTrackedObjectPayload(String payload, String trackedObjectId, boolean batchMode) {
        TrackedObjectPayload trackedObjectPayload = new TrackedObjectPayload();
        trackedObjectPayload.setTrackedObjectId(trackedObjectId);
        trackedObjectPayload.setPayloadType(TrackedObjectPayloadType.COMMUNICATION_CHANNEL_PAYLOAD);
        trackedObjectPayload.setPayload(payload);
        trackedObjectPayloadDao.insert(trackedObjectPayload, batchMode);
    }

    /**
     * Enforces one unique-key record per agent, external id and SWC id, for registry types that
     * support it. With no record, one is inserted. A record with another group id throws, as does
     * a record with the same external version id and deleted flag, since nothing changed.
     * Otherwise the record takes the new values: a record at v1 not deleted and an object at v2
     * not deleted becomes v2.
     */
    private void checkAndUpdateTrackedObjectUniqueKey(TrackedObject trackedObject, boolean batchMode) {
        if (!trackedObject.getRegistryType().canHaveUniqueTrackedObjectKey()) {
            return;
        }

        TrackedObjectUniqueKey trackedObjectUniqueKey = selectTrackedObjectUniqueKey(trackedObject, batchMode);
        if (trackedObjectUniqueKey == null) {
            trackedObjectUniqueKey = TrackedObjectUniqueKey.buildFromTrackedObject(trackedObject);
            trackedObjectDao.insertTrackedObjectUniqueKey(trackedObjectUniqueKey, batchMode);
        } else {
            if (!trackedObject.getGroupId().equals(trackedObjectUniqueKey.getGroupId())) {
                throw new ApplicationException(
                    String.format(
                        "Duplicate tracked object identified. " +
                            "Recording already exists but has another groupId. " +
                            "trackedObjectUniqueKey: %s. " +
                            "Current tracked object: %s",
                        trackedObjectUniqueKey,
                        trackedObject
                    )
                );
            }

            if (
                trackedObject.getExternalVersionId().equals(trackedObjectUniqueKey.getExternalVersionId()) &&
                    trackedObject.isDeleted() == trackedObjectUniqueKey.isDeleted()
            ) {
                throw new ApplicationException(
                    String.format(
                        "Duplicate tracked object identified. " +
                            "Completely the same recording already exists. " +
                            "trackedObjectUniqueKey: %s. " +
                            "Current tracked object: %s",
                        trackedObjectUniqueKey,
                        trackedObject
                    )
                );
            }

            trackedObjectUniqueKey.setExternalVersionId(trackedObject.getExternalVersionId());
            trackedObjectUniqueKey.setDeleted(trackedObject.isDeleted());
            trackedObjectDao.updateTrackedObjectUniqueKey(trackedObjectUniqueKey, batchMode);
        }
    }

    /**
     * Looks the key up by agent id, external id and SWC id; a null SWC id is passed as the string
     * "null".
     */
    private TrackedObjectUniqueKey selectTrackedObjectUniqueKey(TrackedObject trackedObject, boolean batchMode) {
        return trackedObjectDao.selectTrackedObjectUniqueKey(
            trackedObject.getAgentId(),
            trackedObject.getExternalId(),
            trackedObject.getSwcId() != null ? trackedObject.getSwcId() : "null",
            batchMode
        );
    }

    /**
     * Returns the stored first-level children of the given version, keeping only those of the
     * requested child type.
     */
    private List<TrackedObject> getOldChildren(Agent agent, TrackedObject oldState, TrackedObjectType childObjectType) {
        return proTrackedObjectsService.getChildObjects1stLevel(
                agent.getId(),
                oldState.getId(),
                agent.getOrganizationId(),
                false,
                true
            ).stream()
            .filter(childObject -> childObject.getObjectType().equals(childObjectType))
            .collect(Collectors.toList());
    }

    /**
     * Pairs each child parsed from the payload with a stored child in two passes: first by name
     * among the given old children, then by one database search on external id and SWC id for the
     * children still unmatched. Pairs with no match keep a null old version.
     */
    private List<ObjectVersionsPair> getChildObjectVersionPairs(
        Agent agent,
        TrackedObjectType parentObjectType,
        TrackedObjectType childObjectType,
        TrackedObject newState,
        List<TrackedObject> oldChildren
    ) {
        List<ObjectVersionsPair> childObjectVersionsPairs = new ArrayList<>();
        List<TrackedObject> newChildObjectsForWhichOldChildObjectIsNotFound = new ArrayList<>();
        collectChildObjectVersionsPairs(
            childObjectVersionsPairs,
            newChildObjectsForWhichOldChildObjectIsNotFound,
            agent,
            parentObjectType,
            newState,
            oldChildren
        );
        enrichChildObjectVersionsPairsIfNecessary(
            childObjectVersionsPairs,
            newChildObjectsForWhichOldChildObjectIsNotFound,
            agent,
            childObjectType
        );

        return childObjectVersionsPairs;
    }

    private void collectChildObjectVersionsPairs(
        List<ObjectVersionsPair> childObjectVersionsPairs,
        List<TrackedObject> newChildObjectsForWhichOldChildObjectIsNotFound,
        Agent agent,
        TrackedObjectType objectType,
        TrackedObject newState,
        List<TrackedObject> oldChildren
    ) {
        // Stored children are keyed by name, and children parsed from the decompressed parent
        // payload are looked up by the same key.
        Map<String, TrackedObject> oldChildrenMap = Utils.buildIdToObjectMap(oldChildren, TrackedObject::getName);
        List<DefaultElement> childElements = getChildElements(objectType, newState.getPayloadEntry().getDecompressedPayload());

        List<String> handledExternalIdAndSwcIds = new ArrayList<>();
        for (DefaultElement childElement : childElements) {
            // The factory may return null for an element, which is then skipped. Children sharing
            // an external id and SWC id are kept once, so only the first element with that pair
            // produces a child.
            TrackedObject newChild = ProTrackedObjectsFactory.createNewChildObject(agent, objectType, newState, childElement);
            if (newChild != null && !handledExternalIdAndSwcIds.contains(newChild.getExternalIdAndSwcId())) {
                handledExternalIdAndSwcIds.add(newChild.getExternalIdAndSwcId());

                // External ids are copied into additional data so that they are persisted with it.
                newChild.getDeserializedAdditionalData().setExternalObjectId(newChild.getExternalId());
                newChild.getDeserializedAdditionalData().setExternalVersionId(newChild.getExternalVersionId());

                TrackedObject oldChild = oldChildrenMap.get(newChild.getName());

                // Unmatched children are collected for the second, database-based lookup.
                if (oldChild == null) {
                    newChildObjectsForWhichOldChildObjectIsNotFound.add(newChild);
                }

                childObjectVersionsPairs.add(new ObjectVersionsPair(newChild, oldChild));
            }
        }
    }

    /**
     * Runs one search for all unmatched children: the latest objects of the child type for this
     * agent whose external id and SWC id match. Results are then mapped by name. A child still
     * without a match is logged and keeps a null old version, which later leads to an insert.
     */
    private void enrichChildObjectVersionsPairsIfNecessary(
        List<ObjectVersionsPair> childObjectVersionsPairs,
        List<TrackedObject> newChildObjectsForWhichOldChildObjectIsNotFound,
        Agent agent,
        TrackedObjectType childObjectType
    ) {
        if (CollectionUtils.isEmpty(newChildObjectsForWhichOldChildObjectIsNotFound)) {
            return;
        }

        TrackedObjectSearchCriteria oldChildTrackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        oldChildTrackedObjectSearchCriteria.setAgentId(agent.getId());
        oldChildTrackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(childObjectType));
        oldChildTrackedObjectSearchCriteria.setExternalObjectAndSwcIds(
            Utils.getValuesList(
                newChildObjectsForWhichOldChildObjectIsNotFound,
                TrackedObject::getExternalIdAndSwcId
            )
        );
        oldChildTrackedObjectSearchCriteria.setIsLastObjects(true);

        List<TrackedObject> oldChildTrackedObjects = trackedObjectDao.searchByCriteria(oldChildTrackedObjectSearchCriteria, true);
        Map<String, TrackedObject> nameToOldChildTrackedObject =
            Utils.buildIdToObjectMap(
                oldChildTrackedObjects,
                TrackedObject::getName
            );

        for (ObjectVersionsPair objectVersionsPair : childObjectVersionsPairs) {
            if (objectVersionsPair.getOldVersionObject() == null) {
                TrackedObject newChild = objectVersionsPair.getNewVersionObject();
                TrackedObject oldChild = nameToOldChildTrackedObject.get(newChild.getName());

                if (oldChild == null) {
                    log.warn("Corresponding old child is not found for {}", newChild.toString());
                }

                objectVersionsPair.setOldVersionObject(oldChild);
            }
        }
    }

    /**
     * Extracts the internal payload embedded in a parent payload by scanning the text rather than
     * parsing XML. The attributes of the target tag are read, and its body is Base64-decoded,
     * skipping a leading "!zip!" marker. The result is decompressed once when zipped is "true" and
     * once more when type is "zip". It returns an unsaved blob entry, or null for a null payload,
     * a blank path, an unfound final step or missing attributes.
     */
    private BlobStoreEntry getInternalPayload(byte[] payload, String xPathForInternalPayload, String organizationId) throws IOException {
        if (payload == null) return null;
        if (StringUtils.isBlank(xPathForInternalPayload)) return null;

        String stringifiedPayload = new String(payload, StandardCharsets.UTF_8);

        String[] xPathParts = xPathForInternalPayload.split("/");

        // locate the target element by searching for each path step in order, without parsing the XML
        int index = 0;
        for (String xPathPart : xPathParts) {
            if (!StringUtils.isBlank(xPathPart)) {
                index = stringifiedPayload.indexOf(xPathPart, index);
            }
        }
        // When the final path step is not found, there is no internal payload.
        if (index == -1) return null;

        // index points at the last step's name inside its opening tag. For <blob zipped="true"
        // type="zip">, the attribute text is zipped="true" type="zip", and the body runs from
        // after ">" to the next "<".
        String lastXPathPart = xPathParts[xPathParts.length - 1];
        int openingTagRightAngleIndex = stringifiedPayload.indexOf(">", index);
        int closingTagIndex = stringifiedPayload.indexOf("<", index);

        String attributes = stringifiedPayload.substring(index + lastXPathPart.length(), openingTagRightAngleIndex).trim();
        Matcher matcher = INTERNAL_PAYLOAD_ATTRIBUTES.matcher(attributes);

        Map<String, String> attributesMap = new HashMap<>();
        while (matcher.find()) {
            attributesMap.put(matcher.group(1), matcher.group(2));
        }

        if (attributesMap.containsKey("zipped") && attributesMap.containsKey("type")) {
            boolean isZipped = Boolean.parseBoolean(attributesMap.get("zipped"));
            String payloadType = attributesMap.get("type");

            byte[] internalPayload = null;
            // The "!zip!" marker is five characters long, so decoding starts six characters after
            // ">"; for >!zip!QUJD< the decoded text is QUJD.
            if (stringifiedPayload.substring(openingTagRightAngleIndex + 1, openingTagRightAngleIndex + 6).equals("!zip!")) {
                internalPayload = Base64.getDecoder().decode(
                    stringifiedPayload.substring(openingTagRightAngleIndex + 6, closingTagIndex)
                );
            } else {
                internalPayload = Base64.getDecoder().decode(
                    stringifiedPayload.substring(openingTagRightAngleIndex + 1, closingTagIndex)
                );
            }

            // The two decompressions are independent, so an entry with zipped="true" and
            // type="zip" is decompressed twice.
            if (isZipped) {
                internalPayload = ZipUtils.decompress(internalPayload);
            }
            if (payloadType.equals("zip")) {
                internalPayload = ZipUtils.decompress(internalPayload);
            }

            // The entry is not stored here; the created path inserts it and the updated path
            // passes it to versioning.
            BlobStoreEntry internalPayloadEntry = new BlobStoreEntry();
            internalPayloadEntry.setOrganizationId(organizationId);
            internalPayloadEntry.setEntryType(BlobStoreEntryType.TRACKED_OBJECT_PAYLOAD);
            internalPayloadEntry.setPayload(internalPayload);
            internalPayloadEntry.setCreationDate(new Date());

            return internalPayloadEntry;
        } else {
            log.warn("Couldn't fetch internal payload attributes \"zipped\" and \"type\".");
            return null;
        }
    }

    /**
     * Only three mapping types carry an internal payload; the empty path makes getInternalPayload
     * return null for the rest.
     */
    private String getXPathForInternalPayload(TrackedObjectType objectType) {
        return switch (objectType) {
            case MESSAGE_MAPPING -> "/xiObj/content/XiTrafo/MetaData/blob";
            case FUNCTION_LIBRARY -> "/xiObj/content/FunctionLibrary/MetaData/blob";
            case MAPPING_TEMPLATE -> "/xiObj/content/MapTemplate/MetaData/blob";
            default -> "";
        };
    }

    /**
     * Reads integrated configurations through the 750 service when it is available, otherwise
     * through the older one, and converts either result into CommonIntegratedConfiguration so that
     * callers need not branch.
     */
    private List<CommonIntegratedConfiguration> readIntegratedConfigurations(
        ConnectionProperties properties, List<MessageHeaderID> messageHeaderIDs
    ) throws DirectoryOperationException {
        List<CommonIntegratedConfiguration> commonIntegratedConfigurations;
        if (integratedConfiguration750Client.isServiceAvailable(properties)) {
            List<IntegratedConfiguration750> integratedConfiguration750List = integratedConfiguration750Client.read(
                properties, messageHeaderIDs
            );
            commonIntegratedConfigurations =
                CommonIntegratedConfiguration.createFromListOfIntegratedConfiguration750(integratedConfiguration750List);
        } else {
            List<IntegratedConfiguration> integratedConfigurationList = integratedConfigurationClient.read(
                properties, messageHeaderIDs
            );
            commonIntegratedConfigurations =
                CommonIntegratedConfiguration.createFromListOfIntegratedConfiguration(integratedConfigurationList);
        }
        return commonIntegratedConfigurations;
    }

    /**
     * Extracts each ifmextmes key fragment by regular expression, strips its namespace prefix so
     * that the "/key" XPath matches, and parses it separately. For example "<ns1:key
     * ...>...</ns1:key>" becomes "<key ...>...</key>". The prefix is looked up only in the first
     * fragment; if none is found there, later fragments are parsed as they are.
     */
    private List<DefaultElement> getExternalMessageElementsFromPayload(byte[] payload) {
        String xml = new String(payload, StandardCharsets.UTF_8);
        Matcher payloadMatcher = PAYLOAD_PARSING_PATTERN.matcher(xml);
        Matcher namespaceMatcher = null;
        String prefix = null;
        List<DefaultElement> keyNodes = new ArrayList<>();

        while (payloadMatcher.find()) {
            String keyIfMextMesPart = payloadMatcher.group();

            if (namespaceMatcher == null) {
                namespaceMatcher = NAMESPACE_PATTERN.matcher(keyIfMextMesPart);
                if (namespaceMatcher.find()) {
                    prefix = namespaceMatcher.group(1);
                }
            }
            if (prefix != null) {
                keyIfMextMesPart = keyIfMextMesPart
                    .replace(String.format("<%s:", prefix), "<")
                    .replace(String.format("</%s:", prefix), "</");
            }

            Document document = XMLUtils.parseDocument(keyIfMextMesPart.getBytes(StandardCharsets.UTF_8));
            keyNodes.addAll(XMLUtils.selectNodes(document, "/key"));
        }

        return keyNodes;
    }

    private List<String> extractTrackedObjectLinksFromPayload(TrackedObject trackedObject) {
        String xPathForLinkKeyOids = "/xiObj/generic/lnks/lnkRole/lnk/key/@oid";
        String xPathForSoftwareComponentVersionId = "string(/xiObj/idInfo/vc/@swcGuid)";

        Set<String> objectExternalIds = new HashSet<>();
        String softwareComponentVersionId;
        List<Attribute> linkOids = new ArrayList<>();
        try {
            Document document = XMLUtils.parseDocument(trackedObject.getPayloadEntry().getPayload());
            linkOids = XMLUtils.selectNodes(document, xPathForLinkKeyOids);
            softwareComponentVersionId = (String) XMLUtils.selectNodes(document, xPathForSoftwareComponentVersionId).get(0);
        } catch (Exception ex) {
            log.error("Error occurred while extracting links for payload: " + trackedObject, ex);
            return new ArrayList<>();
        }

        for (Attribute linkOid : linkOids) {
            if (StringUtils.isNotBlank(linkOid.getValue())) {
                objectExternalIds.add(linkOid.getValue());
            }
        }

        return new ArrayList<>(objectExternalIds);
    }

    /**
     * Groups receiver interface rules by receiver, operation and interface list and reports
     * whether any group uses more than one distinct operation mapping. Two rules for the same
     * receiver, operation and interfaces with mappings M1 and M2 give true; the same mapping twice
     * gives a set of one and false.
     */
    private boolean hasReceiverInterfaceRulesWithTheSameInterfaceButDifferentOperationMappings(
        CommonIntegratedConfiguration integratedConfiguration
    ) {
        Map<ReceiverInterfaceRuleKey, Set<DesignObjectID>> receiverInterfaceRuleKeyToOperationMappingsMap = new HashMap<>();
        for (ReceiverInterfaces receiverInterface : integratedConfiguration.getReceiverInterfaces()) {
            for (IntegratedConfigurationReceiverInterfaceRule receiverInterfaceRule : receiverInterface.getReceiverInterfaceRule()) {
                ReceiverInterfaceRuleKey receiverInterfaceRuleKey = new ReceiverInterfaceRuleKey(
                    receiverInterface.getReceiver(),
                    receiverInterfaceRule.getOperation(),
                    receiverInterfaceRule.getInterface()
                );
                Set<DesignObjectID> operationMappings = receiverInterfaceRuleKeyToOperationMappingsMap.computeIfAbsent(
                    receiverInterfaceRuleKey,
                    (k) -> new HashSet<>()
                );
                operationMappings.add(receiverInterfaceRule.getMapping());
            }
        }

        for (Map.Entry<ReceiverInterfaceRuleKey, Set<DesignObjectID>> entry : receiverInterfaceRuleKeyToOperationMappingsMap.entrySet()) {
            Set<DesignObjectID> operationMappings = entry.getValue();
            if (CollectionUtils.size(operationMappings) > 1) {
                return true;
            }
        }

        return false;
    }

    /**
     * Map key for the rule grouping; Lombok generates equals and hashCode over all three fields,
     * so the interface list is compared element by element in order.
     */
    @Getter
    @AllArgsConstructor
    @EqualsAndHashCode
    private static class ReceiverInterfaceRuleKey {
        private CommunicationComponentID receiver;
        private String operation;
        private List<DesignObjectID> interfaces;
    }
}
