/*
 * Keeps an agent's integration objects in step with its tracked objects and fills them with
 * scenario data. syncWithAgent turns the latest non-deleted ICO, sender agreement, receiver
 * agreement and receiver determination tracked objects into integration objects, matched by header
 * hash: unknown hashes are inserted, known or deleted ones are updated or restored, and hashes no
 * longer produced are flagged deleted. fillIntegrationObjectsAdditionalParameters loads those
 * objects with their tracked objects, channels and flows, derives scenario ids, wildcard and
 * bridge correlations, runs the analyzer and writes back changed data. agreementsLinking turns
 * agreement correlations into tracked-object links.
 */
package com.garravan.irt.changetracking.synchronization;

import com.garravan.commons.Utils;
import com.garravan.integration.directory.BusinessComponentClient;
import com.garravan.integration.directory.ChangeListClient;
import com.garravan.integration.directory.CommunicationChannelClient;
import com.garravan.integration.directory.IntegratedConfiguration750Client;
import com.garravan.integration.directory.IntegratedConfigurationClient;
import com.garravan.integration.directory.ReceiverAgreementClient;
import com.garravan.integration.directory.SenderAgreementClient;
import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.integration.directory.dto.OutboundProcessing;
import com.garravan.integration.directory.dto.ReceiverInterfaces;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.ChannelInfo;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.TrackedObjectToTrackedObjectLink;
import com.garravan.irt.common.model.enumeration.AdapterType;
import com.garravan.irt.common.model.enumeration.ChannelDirection;
import com.garravan.irt.common.model.enumeration.ChannelModule;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.ProMessagesRetrievingWay;
import com.garravan.irt.common.model.enumeration.ProSystemVersion;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.util.Wrapper;
import com.garravan.irt.dao.AgentMapper;
import com.garravan.irt.dao.IntegrationObjectMapper;
import com.garravan.irt.dao.ProIntegrationObjectDataMapper;
import com.garravan.irt.dao.TrackedObjectsMapper;
import com.garravan.irt.dao.daowrapper.IntegrationObjectDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.pro.adaptermessagemonitor.AdapterMessageMonitorClient;
import com.garravan.irt.pro.adaptermessagemonitor.ws.IntegrationFlow;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;
import com.garravan.irt.service.IntegrationObjectAnalyzer;
import com.garravan.irt.service.IntegrationObjectService;
import com.garravan.irt.service.ProService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service whose three public methods each run in their own transaction. The fields are all
 * final injected collaborators, so per-run state travels only in method parameters and in the
 * loaded IntegrationObject graph that the private steps mutate in turn.
 */
@Service
public class ProIntegrationObjectsSynchronizationService extends ProService {

    private static final Logger log = LoggerFactory.getLogger(ProIntegrationObjectsSynchronizationService.class);

    private final IntegrationObjectService integrationObjectService;

    private final IntegrationObjectAnalyzer integrationObjectAnalyzer;

    /**
     * Mappers injected under their batch qualifiers. Every group of insert or update calls on the
     * data and integration object mappers in this class is followed by flush(), and the data
     * mapper is always flushed before the integration object mapper.
     */
    private final IntegrationObjectMapper batchIntegrationObjectMapper;
    private final ProIntegrationObjectDataMapper batchProIntegrationObjectDataMapper;
    private final TrackedObjectsMapper batchTrackedObjectsMapper;
    private final AgentMapper batchAgentMapper;

    /**
     * trackedObjectDao serves tracked-object searches and link lookups by parent or child ids;
     * integrationObjectDao serves the bulk deleted-flag changes keyed by agent id and a list of
     * hashes.
     */
    private final TrackedObjectDao trackedObjectDao;
    private final IntegrationObjectDao integrationObjectDao;

    /**
     * Source of integration flows read from an agent's connection; its failures are turned into an
     * empty list by getIntegrationFlowsSuppressingException.
     */
    private final AdapterMessageMonitorClient adapterMessageMonitorClient;

    public ProIntegrationObjectsSynchronizationService(
        IntegrationObjectService integrationObjectService,
        @Qualifier("batchIntegrationObjectMapper") IntegrationObjectMapper batchIntegrationObjectMapper,
        @Qualifier("batchProIntegrationObjectDataMapper") ProIntegrationObjectDataMapper batchProIntegrationObjectDataMapper,
        @Qualifier("batchTrackedObjectsMapper") TrackedObjectsMapper batchTrackedObjectsMapper,
        SenderAgreementClient senderAgreementClient,
        ReceiverAgreementClient receiverAgreementClient,
        IntegratedConfigurationClient integratedConfigurationClient,
        IntegratedConfiguration750Client integratedConfiguration750Client,
        CommunicationChannelClient communicationChannelClient,
        BusinessComponentClient businessComponentClient,
        ChangeListClient changeListClient,
        IntegrationObjectAnalyzer integrationObjectAnalyzer,
        @Qualifier("batchAgentMapper") AgentMapper batchAgentMapper,
        TrackedObjectDao trackedObjectDao,
        IntegrationObjectDao integrationObjectDao,
        AdapterMessageMonitorClient adapterMessageMonitorClient
    ) {
        // The directory clients are handed to ProService; no method shown here calls them
        // directly.
        super(
            integratedConfigurationClient,
            integratedConfiguration750Client,
            senderAgreementClient,
            receiverAgreementClient,
            communicationChannelClient,
            businessComponentClient,
            changeListClient
        );
        this.integrationObjectService = integrationObjectService;
        this.batchIntegrationObjectMapper = batchIntegrationObjectMapper;
        this.batchProIntegrationObjectDataMapper = batchProIntegrationObjectDataMapper;
        this.batchTrackedObjectsMapper = batchTrackedObjectsMapper;
        this.integrationObjectAnalyzer = integrationObjectAnalyzer;
        this.batchAgentMapper = batchAgentMapper;
        this.trackedObjectDao = trackedObjectDao;
        this.integrationObjectDao = integrationObjectDao;
        this.adapterMessageMonitorClient = adapterMessageMonitorClient;
    }

    /**
     * Creates, updates, restores or flags deleted the integration objects of one agent from its
     * latest tracked objects, all in one transaction. Virtual agents are rejected with
     * IllegalStateException before anything is read or written.
     */
    @Transactional
    public void syncWithAgent(Agent agent, CttSynchronizationResult synchronizationResult) {
        log.debug("#syncWithAgent(Agent agent, CttSynchronizationResult synchronizationResult): {}", agent);

        if (agent.isVirtual()) {
            throw new IllegalStateException("Synchronization is not supported for virtual agents. " +
                "You can change 'virtual' attribute on the Agents Configuration view.");
        }

        // Forced mode bypasses the change check below; the flag is switched off again only at the
        // end of fillIntegrationObjectsAdditionalParameters, so this method alone never clears it.
        boolean synchronizeIntegrationObjectsForcibly = agent.getDeserializedAdditionalData().isSynchronizeIntegrationObjectsForcibly();
        // Each flag is true when the synchronization result holds any created, updated or deleted
        // id for that tracked-object type. Unlike fillIntegrationObjectsAdditionalParameters,
        // CHANNEL and PRO_IFLOW changes are not looked at here, since only the four header-based
        // types produce integration objects.
        boolean icosWereChanged = CollectionUtils.isNotEmpty(synchronizationResult.getObjectInfoByObjectType(TrackedObjectType.ICO).getCreatedObjectIds())
            || CollectionUtils.isNotEmpty(synchronizationResult.getObjectInfoByObjectType(TrackedObjectType.ICO).getUpdatedObjectIds())
            || CollectionUtils.isNotEmpty(synchronizationResult.getObjectInfoByObjectType(TrackedObjectType.ICO).getDeletedObjectIds());
        boolean saWereChanged = CollectionUtils.isNotEmpty(synchronizationResult.getObjectInfoByObjectType(TrackedObjectType.SENDER_AGREEMENT).getCreatedObjectIds())
            || CollectionUtils.isNotEmpty(synchronizationResult.getObjectInfoByObjectType(TrackedObjectType.SENDER_AGREEMENT).getUpdatedObjectIds())
            || CollectionUtils.isNotEmpty(synchronizationResult.getObjectInfoByObjectType(TrackedObjectType.SENDER_AGREEMENT).getDeletedObjectIds());
        boolean raWereChanged = CollectionUtils.isNotEmpty(synchronizationResult.getObjectInfoByObjectType(TrackedObjectType.RECEIVER_AGREEMENT).getCreatedObjectIds())
            || CollectionUtils.isNotEmpty(synchronizationResult.getObjectInfoByObjectType(TrackedObjectType.RECEIVER_AGREEMENT).getUpdatedObjectIds())
            || CollectionUtils.isNotEmpty(synchronizationResult.getObjectInfoByObjectType(TrackedObjectType.RECEIVER_AGREEMENT).getDeletedObjectIds());
        boolean rdWereChanged = CollectionUtils.isNotEmpty(synchronizationResult.getObjectInfoByObjectType(TrackedObjectType.RECEIVER_DETERMINATION).getCreatedObjectIds())
            || CollectionUtils.isNotEmpty(synchronizationResult.getObjectInfoByObjectType(TrackedObjectType.RECEIVER_DETERMINATION).getUpdatedObjectIds())
            || CollectionUtils.isNotEmpty(synchronizationResult.getObjectInfoByObjectType(TrackedObjectType.RECEIVER_DETERMINATION).getDeletedObjectIds());

        // Not forced and none of the four types changed: the method returns without any database
        // access.
        if (!synchronizeIntegrationObjectsForcibly && !icosWereChanged && !saWereChanged && !raWereChanged && !rdWereChanged) {
            return;
        }

        // Both hash lists are loaded once and shared by the four processProIntegrationObjects
        // calls. The existed list is mutated: every hash matched by some header is removed, so
        // after all four calls it holds only hashes that no current tracked object produced.
        List<String> hashesOfExistedProIntegrationObjects = batchIntegrationObjectMapper.selectIntegrationObjectHashesByAgentId(agent.getId());
        List<String> hashesOfDeletedProIntegrationObjects = batchIntegrationObjectMapper.selectDeletedIntegrationObjectHashesByAgentId(agent.getId());

        // Only ICO headers pass through the TEST_MigrationHelper filter, so such ICOs are never
        // inserted here and their existing hashes are not consumed by this call.
        processProIntegrationObjects(
            filterTestIntegratedConfigurations(getIcoHeaderToTrackedObjectMap(agent)),
            hashesOfExistedProIntegrationObjects,
            hashesOfDeletedProIntegrationObjects,
            IntegrationObjectType.ICO,
            agent
        );

        processProIntegrationObjects(
            getSAHeaderToTrackedObjectMap(agent),
            hashesOfExistedProIntegrationObjects,
            hashesOfDeletedProIntegrationObjects,
            IntegrationObjectType.SENDER_AGREEMENT,
            agent
        );

        processProIntegrationObjects(
            getRAHeaderToTrackedObjectMap(agent),
            hashesOfExistedProIntegrationObjects,
            hashesOfDeletedProIntegrationObjects,
            IntegrationObjectType.RECEIVER_AGREEMENT,
            agent
        );

        processProIntegrationObjects(
            getReceiverDeterminationHeaderToTrackedObjectMap(agent),
            hashesOfExistedProIntegrationObjects,
            hashesOfDeletedProIntegrationObjects,
            IntegrationObjectType.RECEIVER_DETERMINATION,
            agent
        );

        // Example: existed holds h1 and h2, and the four types produce headers hashing to h1 and
        // h4 only. h1 is consumed as an update, h4 is inserted, and h2 remains in the list and is
        // flagged deleted here with the current date. An empty list skips the bulk update.
        if (!hashesOfExistedProIntegrationObjects.isEmpty()) {
            integrationObjectDao.setDeletedFlagTrueAndUpdateLastSyncDateByAgentIdAndByHashes(agent.getId(), hashesOfExistedProIntegrationObjects, new Date(), true);
        }
    }

    /**
     * Recomputes derived data of every non-deleted integration object of the agent and persists
     * the serialized additional data. The steps below run in a fixed order: scenario ids need the
     * loaded integration flows and iflow parents, the wildcard flags and receiver channels set in
     * updateScenarioSpecificIntegrationObjectData are read by both wildcard correlation steps and
     * by the bridge step, and the analyzer sees the finished state.
     */
    @Transactional
    public void fillIntegrationObjectsAdditionalParameters(Agent agent, CttSynchronizationResult synchronizationResult) {
        log.debug("#fillIntegrationObjectsAdditionalParameters(Agent agent, CttSynchronizationResult synchronizationResult): {}", agent);

        boolean synchronizeIntegrationObjectsForcibly = agent.getDeserializedAdditionalData().isSynchronizeIntegrationObjectsForcibly();
        boolean integratedConfigurationsWereChanged = CollectionUtils.isNotEmpty(synchronizationResult.getObjectInfoByObjectType(TrackedObjectType.ICO).getCreatedObjectIds())
            || CollectionUtils.isNotEmpty(synchronizationResult.getObjectInfoByObjectType(TrackedObjectType.ICO).getUpdatedObjectIds())
            || CollectionUtils.isNotEmpty(synchronizationResult.getObjectInfoByObjectType(TrackedObjectType.ICO).getDeletedObjectIds());
        boolean senderAgreementsWereChanged = CollectionUtils.isNotEmpty(synchronizationResult.getObjectInfoByObjectType(TrackedObjectType.SENDER_AGREEMENT).getCreatedObjectIds())
            || CollectionUtils.isNotEmpty(synchronizationResult.getObjectInfoByObjectType(TrackedObjectType.SENDER_AGREEMENT).getUpdatedObjectIds())
            || CollectionUtils.isNotEmpty(synchronizationResult.getObjectInfoByObjectType(TrackedObjectType.SENDER_AGREEMENT).getDeletedObjectIds());
        boolean receiverAgreementsWereChanged = CollectionUtils.isNotEmpty(synchronizationResult.getObjectInfoByObjectType(TrackedObjectType.RECEIVER_AGREEMENT).getCreatedObjectIds())
            || CollectionUtils.isNotEmpty(synchronizationResult.getObjectInfoByObjectType(TrackedObjectType.RECEIVER_AGREEMENT).getUpdatedObjectIds())
            || CollectionUtils.isNotEmpty(synchronizationResult.getObjectInfoByObjectType(TrackedObjectType.RECEIVER_AGREEMENT).getDeletedObjectIds());
        boolean receiverDeterminationsWereChanged = CollectionUtils.isNotEmpty(synchronizationResult.getObjectInfoByObjectType(TrackedObjectType.RECEIVER_DETERMINATION).getCreatedObjectIds())
            || CollectionUtils.isNotEmpty(synchronizationResult.getObjectInfoByObjectType(TrackedObjectType.RECEIVER_DETERMINATION).getUpdatedObjectIds())
            || CollectionUtils.isNotEmpty(synchronizationResult.getObjectInfoByObjectType(TrackedObjectType.RECEIVER_DETERMINATION).getDeletedObjectIds());
        // Channel and integration flow changes also trigger this pass, because channel children
        // and iflow parents feed the channel fields and scenario ids computed below.
        boolean channelsWereChanged = CollectionUtils.isNotEmpty(synchronizationResult.getObjectInfoByObjectType(TrackedObjectType.CHANNEL).getCreatedObjectIds())
            || CollectionUtils.isNotEmpty(synchronizationResult.getObjectInfoByObjectType(TrackedObjectType.CHANNEL).getUpdatedObjectIds())
            || CollectionUtils.isNotEmpty(synchronizationResult.getObjectInfoByObjectType(TrackedObjectType.CHANNEL).getDeletedObjectIds());
        boolean integrationFlowsWereChanged = CollectionUtils.isNotEmpty(synchronizationResult.getObjectInfoByObjectType(TrackedObjectType.PRO_IFLOW).getCreatedObjectIds())
            || CollectionUtils.isNotEmpty(synchronizationResult.getObjectInfoByObjectType(TrackedObjectType.PRO_IFLOW).getUpdatedObjectIds())
            || CollectionUtils.isNotEmpty(synchronizationResult.getObjectInfoByObjectType(TrackedObjectType.PRO_IFLOW).getDeletedObjectIds());

        if (!synchronizeIntegrationObjectsForcibly
            && !integratedConfigurationsWereChanged
            && !senderAgreementsWereChanged
            && !receiverAgreementsWereChanged
            && !receiverDeterminationsWereChanged
            && !channelsWereChanged && !integrationFlowsWereChanged) {
            return;
        }

        // The set holds the agent's non-deleted objects plus the objects their stored correlation
        // ids point to, each data object bound to its tracked object, which carries its channel
        // children and iflow parents.
        Set<IntegrationObject> integrationObjects = fetchIntegrationObjectsWithTrackedObjects(agent);
        initScenarioIdAndIFlowTitleForICOIntegrationObjects(agent, integrationObjects, synchronizeIntegrationObjectsForcibly);
        updateScenarioSpecificIntegrationObjectData(integrationObjects);
        updateCorrelationBetweenWildcardICOsAndSA(integrationObjects);
        updateCorrelationBetweenWildcardICOsAndRA(integrationObjects);
        updateCorrelationForBridges(integrationObjects);
        analyzeIntegrationObjects(integrationObjects);

        // Each object's additional data is reserialized and compared as a string with the value it
        // had when loaded. Only objects whose serialized form changed are written; in forced mode
        // every object is written regardless. Example: an object whose scenario id, channels and
        // correlations came out the same serializes to an equal string and causes no update.
        integrationObjects.forEach(integrationObject -> {
            ProIntegrationObjectData objectData = integrationObject.getConcreteObjectData(ProIntegrationObjectData.class);
            String previousAdditionalData = objectData.getAdditionalData();
            objectData.serializeAdditionalData();
            if (synchronizeIntegrationObjectsForcibly || !StringUtils.equals(previousAdditionalData, objectData.getAdditionalData())) {
                batchProIntegrationObjectDataMapper.update(objectData);
            }
        });

        // Sends the data updates issued in the loop above before the agent row is touched.
        batchProIntegrationObjectDataMapper.flush();

        // Forced mode is one-shot: the flag is cleared, the agent's additional data is
        // reserialized and the agent row updated, so the next run goes back to checking the
        // synchronization result.
        if (synchronizeIntegrationObjectsForcibly) {
            agent.getDeserializedAdditionalData().setSynchronizeIntegrationObjectsForcibly(false);
            agent.serializeAdditionalData();
            batchAgentMapper.update(agent);
        }

    }

    /**
     * Adds tracked-object links between each current sender or receiver agreement and the wildcard
     * ICOs its integration object is correlated with. It reads the relatedWildcardIco and
     * relatedWildcardIcos values stored by fillIntegrationObjectsAdditionalParameters, and it only
     * adds links; none are removed here.
     */
    @Transactional
    public void agreementsLinking(Agent agent) {
        log.debug("#agreementsLinking(Agent agent): {}", agent);
        List<TrackedObject> agreementTrackedObjects = getSaAndRaTrackedObjects(agent);

        // Agreements are keyed by the hash of the header parsed from their tracked-object name,
        // the same hash their integration object carries; if two tracked objects give one hash the
        // later one replaces the earlier. Every agreement id is collected for the existing-link
        // lookup, whether or not it ends up linked.
        Map<String, TrackedObject> hashToAgreementTrackedObjectMap = new HashMap<>();
        List<String> changedAgreementTrackedObjectIds = new ArrayList<>();
        for (TrackedObject agreementTrackedObject : agreementTrackedObjects) {
            changedAgreementTrackedObjectIds.add(agreementTrackedObject.getId());
            String hash = buildSaOrArHash(agreementTrackedObject);
            hashToAgreementTrackedObjectMap.put(hash, agreementTrackedObject);
        }

        List<IntegrationObject> agreementIntegrationObjects = getSaAndRaIntegrationObjects(agent, hashToAgreementTrackedObjectMap);

        Set<String> allWildcardIcoIds = new HashSet<>();
        Map<String, Set<String>> hashToWildcardIcoIds = new HashMap<>();
        // Fills both collections at once: the union of all referenced wildcard ICO ids, used for a
        // single load below, and the id set for each agreement hash.
        collectWildcardIcos(agreementIntegrationObjects, allWildcardIcoIds, hashToWildcardIcoIds);

        List<IntegrationObject> wildcardIntegrationObjects = getWildcardIntegrationObjects(agent, allWildcardIcoIds);
        Map<String, IntegrationObject> idToWildcardIntegrationObjectMap = Utils.buildIdToObjectMap(wildcardIntegrationObjects, AbstractEntity::getId);

        List<TrackedObjectToTrackedObjectLink> trackedObjectToTrackedObjectLinks = buildTrackedObjectLinks(hashToAgreementTrackedObjectMap, hashToWildcardIcoIds, idToWildcardIntegrationObjectMap);

        // Existing links are fetched with the agreement ids on either end, and whether a built
        // link already exists is decided by the link class's equals and hashCode.
        Set<TrackedObjectToTrackedObjectLink> existentTrackedObjectLinks = getExistentTrackedObjectLinks(changedAgreementTrackedObjectIds);

        insertNewTrackedObjectLinks(trackedObjectToTrackedObjectLinks, existentTrackedObjectLinks);
    }

    private void initScenarioIdAndIFlowTitleForICOIntegrationObjects(Agent agent, Set<IntegrationObject> integrationObjects, boolean synchronizeIntegrationObjectsForcibly) {
        // Loaded once for all ICOs. For PRO_7_1 agents it is empty, and those ICOs leave the loop
        // at the first check anyway.
        List<IntegrationFlow> integrationFlows = loadPiIntegrationFlows(agent);

        for (IntegrationObject integrationObject : integrationObjects) {
            try {
                if (!integrationObject.getObjectType().equals(IntegrationObjectType.ICO)) {
                    continue;
                }

                ProIntegrationObjectData proIntegrationObjectData = integrationObject.getConcreteObjectData(ProIntegrationObjectData.class);
                String scenarioId = proIntegrationObjectData.getDeserializedAdditionalData().getScenarioId();

                // By Java precedence this reads (stored id non-empty and not forced) or version is
                // PRO_7_1. For PRO_7_1 agents the stored id is copied to the data object even when
                // it is empty, so their ICOs never get a derived id here.
                if (StringUtils.isNotEmpty(scenarioId) && !synchronizeIntegrationObjectsForcibly || agent.getDeserializedAdditionalData().getProSystemVersion().equals(ProSystemVersion.PRO_7_1)) {
                    proIntegrationObjectData.setScenarioId(scenarioId);
                    continue;
                }

                MessageHeaderID header = proIntegrationObjectData.getHeader();
                TrackedObject icoTrackedObject = proIntegrationObjectData.getTrackedObject();
                // Without its tracked object there is no external id or parent to derive from, so
                // neither scenario id field is set for this object in this pass.
                if (icoTrackedObject == null) {
                    log.warn("Cannot find ICO tracked object for {}. scenarioId is not defined.", header);
                    continue;
                }
                if (CollectionUtils.isNotEmpty(icoTrackedObject.getParentObjects())) {
                    TrackedObject parentTrackedObject = icoTrackedObject.getParentObjects().get(0);
                    String possibleScenarioIdWithName = String.format("dir://IFLOW/%s", parentTrackedObject.getName());
                    String possibleScenarioIdWithIcoExternalId = String.format("dir://IFLOW/%s", icoTrackedObject.getExternalId());

                    for (IntegrationFlow integrationFlow : integrationFlows) {
                        if (integrationFlow.getId() != null
                            && Arrays.asList(possibleScenarioIdWithName, possibleScenarioIdWithIcoExternalId).contains(integrationFlow.getId().getValue())) {
                            scenarioId = integrationFlow.getId().getValue();
                            proIntegrationObjectData.getDeserializedAdditionalData().setScenarioId(scenarioId);
                            proIntegrationObjectData.getDeserializedAdditionalData().setIntegrationFlowTitle(parentTrackedObject.getName());
                            break;
                        }
                    }

                    if (StringUtils.isNotEmpty(scenarioId)) {
                        proIntegrationObjectData.setScenarioId(scenarioId);
                        continue;
                    }
                }

                scenarioId = String.format("dir://ICO/%s", icoTrackedObject.getExternalId());
                proIntegrationObjectData.setScenarioId(scenarioId);
                proIntegrationObjectData.getDeserializedAdditionalData().setScenarioId(scenarioId);

            } catch (Exception ex) {
                log.error(String.format("Error occurred during initializing scenario id and iflow title for integration object %s: %s", integrationObject.getObjectData().getTitle(), ex.getMessage()), ex);
            }
        }
    }

    /**
     * Rebuilds channel-derived fields for every integration object from the channel tracked
     * objects attached as children, then, for ICOs, copies wildcard and configuration data from
     * the ICO's tracked object. Each object runs in its own try block, so an exception leaves that
     * object partly updated, is logged, and the loop moves on.
     */
    private void updateScenarioSpecificIntegrationObjectData(Set<IntegrationObject> integrationObjects) {
        for (IntegrationObject integrationObject : integrationObjects) {
            try {
                ProIntegrationObjectData proIntegrationObjectData = integrationObject.getConcreteObjectData(ProIntegrationObjectData.class);

                TrackedObject trackedObject = proIntegrationObjectData.getTrackedObject();
                if (trackedObject == null) {
                    log.warn("Tracked object {} wasn't found for integration object {}.", proIntegrationObjectData.getHeader(), integrationObject);
                    continue;
                }

                // A missing processing type is defaulted to UNDEFINED in the additional data and
                // in the short name before channels are applied, so
                // updateScenarioProcessingTypeIfAllowed below never starts from null.
                if (proIntegrationObjectData.getDeserializedAdditionalData().getScenarioProcessingType() == null) {
                    proIntegrationObjectData.getDeserializedAdditionalData().setScenarioProcessingType(ProcessingType.UNDEFINED);
                    proIntegrationObjectData.setProcessingTypeShortName(ProcessingType.UNDEFINED.getTitle());
                }

                // Receiver determinations are expected to have no channel children, so only other
                // types log an error. In this branch the stored sender and receiver channels are
                // left as they were loaded.
                if (CollectionUtils.isEmpty(trackedObject.getChildObjects())) {
                    if (!TrackedObjectType.RECEIVER_DETERMINATION.equals(trackedObject.getObjectType())) {
                        log.error("Channel wasn't found for integration object {}!", integrationObject);
                    }
                } else {
                    // Channel fields are cleared first so that channels no longer linked since the
                    // last run do not linger; they are then rebuilt from the current children
                    // only.
                    proIntegrationObjectData.getDeserializedAdditionalData().setSenderChannel(null);
                    proIntegrationObjectData.getDeserializedAdditionalData().setReceiverChannels(null);

                    List<ChannelInfo> channelInfos = fetchChannelInfoFromTrackedObjects(trackedObject.getChildObjects());
                    // Wrapper holds the flag because a lambda may only capture effectively final
                    // locals. The OR across channels makes it true as soon as containsModules
                    // reports an IRT module for any one channel.
                    Wrapper<Boolean> hasIrtModules = new Wrapper<>(false);
                    channelInfos.forEach(channelInfo -> {
                        hasIrtModules.setItem(
                            hasIrtModules.getItem()
                                || ChannelModule.containsModules(
                                channelInfo.getConfiguredModules(),
                                ChannelModule.getIrtModules()
                            )
                        );
                        // With several sender channels the last one processed wins, because each
                        // overwrites the sender channel, adapter type and message protocol; each
                        // also offers its processing type.
                        switch (channelInfo.getDirection()) {
                            case SENDER:
                                proIntegrationObjectData.getDeserializedAdditionalData().setSenderChannel(channelInfo);
                                proIntegrationObjectData.setSenderChannelAdapterType(channelInfo.getAdapterType());
                                proIntegrationObjectData.setSenderChannelMessageProtocol(channelInfo.getMessageProtocol());
                                proIntegrationObjectData.updateScenarioProcessingTypeIfAllowed(channelInfo.getProcessingType());

                                // For an EDI_SEPARATOR sender channel the object is reloaded
                                // through the service to read its test configuration, and
                                // runOnSenderScenario is switched on and saved only when it was
                                // off, so repeated runs cause no further writes.
                                if (AdapterType.EDI_SEPARATOR.equals(channelInfo.getAdapterType())) {
                                    proIntegrationObjectData.getDeserializedAdditionalData().setHasExternalSender(true);
                                    IntegrationObject.TestConfiguration testConfiguration = integrationObjectService.getIntegrationObjectById(
                                        integrationObject.getId(),
                                        integrationObject.getOrganizationId(),
                                        true
                                    ).getTestConfiguration();
                                    if (!testConfiguration.isRunOnSenderScenario()) {
                                        testConfiguration.setRunOnSenderScenario(true);
                                        integrationObjectService.saveTestConfigurationAndUpdateIntegrationObjectIfNecessary(
                                            integrationObject,
                                            testConfiguration,
                                            true
                                        );
                                    }
                                }
                                break;
                            case RECEIVER:
                                // Receiver channels are collected in a TreeSet, created on the
                                // first receiver channel after the clearing above, so they are
                                // kept in ChannelInfo's natural order and channels that compare
                                // equal are kept once.
                                if (CollectionUtils.isEmpty(proIntegrationObjectData.getDeserializedAdditionalData().getReceiverChannels())) {
                                    proIntegrationObjectData.getDeserializedAdditionalData().setReceiverChannels(new TreeSet<>());
                                }
                                proIntegrationObjectData.getDeserializedAdditionalData().getReceiverChannels().add(channelInfo);
                                break;
                            default:
                                break;
                        }
                    });
                    proIntegrationObjectData.setHasIrtModules(hasIrtModules.getItem());

                    // Example: if one channel has custom or EDI modules, or the data object
                    // reports an async/sync bridge, the first of the two retrieving ways is
                    // chosen, otherwise PI_MESSAGE_LOG. The choice is only offered;
                    // updateProMessagesRetrievingWayIfAllowed decides whether it is applied.
                    boolean hasChannelWithCustomOrEdiModules = channelInfos.stream()
                        .anyMatch(ChannelInfo::isHasCustomOrEdiModules);
                    ProMessagesRetrievingWay defaultProMessagesRetrievingWay = (hasChannelWithCustomOrEdiModules
                        || proIntegrationObjectData.isAsyncSyncBridge()) ? ProMessagesRetrievingWay.SAP_LOG_MODULE :
                        ProMessagesRetrievingWay.PI_MESSAGE_LOG;
                    proIntegrationObjectData.getDeserializedAdditionalData().updateProMessagesRetrievingWayIfAllowed(
                        defaultProMessagesRetrievingWay
                    );
                }

                // ICO-only. A literal * sender component marks a sender-side wildcard and is
                // checked before the tracked object's wildcardReceiver flag; in the non-wildcard
                // branch only the wildcard flag is set, and wildcardSide keeps its previous value.
                switch (integrationObject.getObjectType()) {
                    case ICO:
                        if ("*".equals(proIntegrationObjectData.getHeader().getSenderComponentID())) {
                            proIntegrationObjectData.getDeserializedAdditionalData().setWildcard(true);
                            proIntegrationObjectData.getDeserializedAdditionalData().setWildcardSide(ChannelDirection.SENDER);
                        } else if (Boolean.TRUE.equals(trackedObject.getDeserializedAdditionalData().getWildcardReceiver())) {
                            proIntegrationObjectData.getDeserializedAdditionalData().setWildcard(true);
                            proIntegrationObjectData.getDeserializedAdditionalData().setWildcardSide(ChannelDirection.RECEIVER);
                        } else {
                            proIntegrationObjectData.getDeserializedAdditionalData().setWildcard(false);
                        }
                        // Staging, logging, receiver interfaces and outbound processing are copied
                        // from the ICO's tracked object; the receiver-agreement correlation and
                        // the bridge steps later read the receiver interfaces and outbound
                        // processing from these copies.
                        proIntegrationObjectData.getDeserializedAdditionalData().setUseGlobalStagingConfiguration(trackedObject.getDeserializedAdditionalData().getUseGlobalStagingConfiguration());
                        proIntegrationObjectData.getDeserializedAdditionalData().setUseGlobalLoggingConfiguration(trackedObject.getDeserializedAdditionalData().getUseGlobalLoggingConfiguration());
                        proIntegrationObjectData.getDeserializedAdditionalData().setStagingOptions(trackedObject.getDeserializedAdditionalData().getStagingOptions());
                        proIntegrationObjectData.getDeserializedAdditionalData().setLoggingOptions(trackedObject.getDeserializedAdditionalData().getLoggingOptions());
                        proIntegrationObjectData.getDeserializedAdditionalData().setReceiverInterfacesList(trackedObject.getDeserializedAdditionalData().getReceiverInterfaces());
                        proIntegrationObjectData.getDeserializedAdditionalData().setOutboundProcessingList(trackedObject.getDeserializedAdditionalData().getOutboundProcessingList());
                        proIntegrationObjectData.getDeserializedAdditionalData().setHasReceiverInterfaceRulesWithTheSameInterfaceButDifferentOperationMappings(
                            trackedObject.getDeserializedAdditionalData().isHasReceiverInterfaceRulesWithTheSameInterfaceButDifferentOperationMappings()
                        );
                        break;
                    default:
                        break;
                }
            } catch (Exception ex) {
                log.error("Error occurred while updating scenario specific integration object data for integration object " + integrationObject.getId() + ": " + ex.getMessage(), ex);
            }
        }
    }

    /**
     * Concatenates the flows of the agent and of each related decentral adapter engine, in that
     * order. For PRO_7_1 agents it returns an empty list without any remote call.
     */
    private List<IntegrationFlow> loadPiIntegrationFlows(Agent agent) {
        List<IntegrationFlow> integrationFlows = new ArrayList<>();
        if (!agent.getDeserializedAdditionalData().getProSystemVersion().equals(ProSystemVersion.PRO_7_1)) {
            integrationFlows.addAll(getIntegrationFlowsSuppressingException(agent));
            if (CollectionUtils.isNotEmpty(agent.getRelatedProDecentralAdapterEngines())) {
                for (Agent decentralAdapterEngine : agent.getRelatedProDecentralAdapterEngines()) {
                    integrationFlows.addAll(
                        getIntegrationFlowsSuppressingException(decentralAdapterEngine)
                    );
                }
            }
        }
        return integrationFlows;
    }

    /**
     * Any exception from the monitor call is logged as a warning and replaced by an empty list, so
     * an unreachable engine only removes its own flows from scenario id matching.
     */
    private List<IntegrationFlow> getIntegrationFlowsSuppressingException(Agent agent) {
        try {
            return adapterMessageMonitorClient.getIntegrationFlows(agent.toConnectionProperties());
        } catch (Exception ex) {
            log.warn(
                "Couldn't load pi integration flows from agent {}: {}",
                agent.getSystemId(),
                ExceptionUtils.getMessage(ex),
                ex
            );
            return new ArrayList<>();
        }
    }

    /**
     * Returns the ChannelInfo kept in each channel tracked object's additional data, one per
     * tracked object, in list order, with no filtering.
     */
    private List<ChannelInfo> fetchChannelInfoFromTrackedObjects(List<TrackedObject> channelTrackedObjects) {
        List<ChannelInfo> channelInfoResult = new ArrayList<>();

        for (TrackedObject trackedObject : channelTrackedObjects) {
            channelInfoResult.add(trackedObject.getDeserializedAdditionalData().getChannelInfo());
        }

        return channelInfoResult;
    }

    /**
     * Removes in place every entry whose sender component starts with TEST_MigrationHelper and
     * returns the same map instance, so the caller's map is changed too.
     */
    private Map<MessageHeaderID, TrackedObject> filterTestIntegratedConfigurations(Map<MessageHeaderID, TrackedObject> sourceMap) {
        sourceMap.keySet().removeIf(header -> header.getSenderComponentID().startsWith("TEST_MigrationHelper"));
        return sourceMap;
    }

    /**
     * Loads the agent's latest non-deleted ICO tracked objects and keys them by the header parsed
     * from their names. The sender agreement, receiver agreement and receiver determination
     * variants below differ only in the object type searched.
     */
    private Map<MessageHeaderID, TrackedObject> getIcoHeaderToTrackedObjectMap(Agent agent) {

        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.ICO));
        trackedObjectSearchCriteria.setAgentId(agent.getId());
        trackedObjectSearchCriteria.setIsLastObjects(true);
        trackedObjectSearchCriteria.setIsDeleted(false);

        List<TrackedObject> trackedObjects = batchTrackedObjectsMapper.searchByCriteria(trackedObjectSearchCriteria);

        return getMessageHeaderIDToTrackedObjectMap(trackedObjects);

    }

    private Map<MessageHeaderID, TrackedObject> getSAHeaderToTrackedObjectMap(Agent agent) {

        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.SENDER_AGREEMENT));
        trackedObjectSearchCriteria.setAgentId(agent.getId());
        trackedObjectSearchCriteria.setIsLastObjects(true);
        trackedObjectSearchCriteria.setIsDeleted(false);

        List<TrackedObject> trackedObjects = batchTrackedObjectsMapper.searchByCriteria(trackedObjectSearchCriteria);

        return getMessageHeaderIDToTrackedObjectMap(trackedObjects);
    }

    private Map<MessageHeaderID, TrackedObject> getRAHeaderToTrackedObjectMap(Agent agent) {

        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.RECEIVER_AGREEMENT));
        trackedObjectSearchCriteria.setAgentId(agent.getId());
        trackedObjectSearchCriteria.setIsLastObjects(true);
        trackedObjectSearchCriteria.setIsDeleted(false);

        List<TrackedObject> trackedObjects = batchTrackedObjectsMapper.searchByCriteria(trackedObjectSearchCriteria);

        return getMessageHeaderIDToTrackedObjectMap(trackedObjects);
    }

    private Map<MessageHeaderID, TrackedObject> getReceiverDeterminationHeaderToTrackedObjectMap(Agent agent) {

        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.RECEIVER_DETERMINATION));
        trackedObjectSearchCriteria.setAgentId(agent.getId());
        trackedObjectSearchCriteria.setIsLastObjects(true);
        trackedObjectSearchCriteria.setIsDeleted(false);

        List<TrackedObject> trackedObjects = batchTrackedObjectsMapper.searchByCriteria(trackedObjectSearchCriteria);

        return getMessageHeaderIDToTrackedObjectMap(trackedObjects);
    }

    /**
     * Tracked object names hold six |-separated fields: sender party, sender component, interface
     * name, interface namespace, receiver party, receiver component. splitPreserveAllTokens keeps
     * empty fields, so A||IF|ns|RP|RC yields an empty sender component instead of shifting the
     * rest left. A name with fewer than six fields throws ArrayIndexOutOfBoundsException, and
     * tracked objects with equal headers collapse to the last one.
     */
    private Map<MessageHeaderID, TrackedObject> getMessageHeaderIDToTrackedObjectMap(List<TrackedObject> trackedObjects) {
        Map<MessageHeaderID, TrackedObject> result = new HashMap<>();
        for (TrackedObject trackedObject : trackedObjects) {
            String[] splitedName = StringUtils.splitPreserveAllTokens(trackedObject.getName(), "|");
            MessageHeaderID messageHeaderID = MessageHeaderID.builder()
                .senderPartyID(splitedName[0])
                .senderComponentID(splitedName[1])
                .interfaceName(splitedName[2])
                .interfaceNamespace(splitedName[3])
                .receiverPartyID(splitedName[4])
                .receiverComponentID(splitedName[5])
                .build();
            result.put(messageHeaderID, trackedObject);
        }
        return result;
    }

    /**
     * Builds the working set for fillIntegrationObjectsAdditionalParameters: the agent's
     * non-deleted integration objects with object data and recording configuration, plus the
     * objects their stored correlations point to. Each data object is bound to its tracked object,
     * and each tracked object receives its latest CHANNEL children and PRO_IFLOW parents.
     */
    private Set<IntegrationObject> fetchIntegrationObjectsWithTrackedObjects(Agent agent) {
        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(agent.getOrganizationId());
        integrationObjectSearchCriteria.setAgentId(agent.getId());
        integrationObjectSearchCriteria.setInitObjectData(true);
        integrationObjectSearchCriteria.setDeleted(false);
        integrationObjectSearchCriteria.setInitRecordingConfiguration(true);

        Set<IntegrationObject> integrationObjects = new HashSet<>(
            integrationObjectService.searchByCriteria(integrationObjectSearchCriteria, true)
        );

        Set<String> linkedIntegrationObjectIds = new HashSet<>();

        for (IntegrationObject integrationObject : integrationObjects) {
            // The agent is set on objects of this first load only; objects merged in by the second
            // load below do not get it here.
            integrationObject.setAgent(agent);

            ProIntegrationObjectData integrationObjectData = integrationObject.getConcreteObjectData(ProIntegrationObjectData.class);
            // Collects ids referenced by stored correlations: a sender agreement's wildcard ICO,
            // an ICO's related agreements, and its bridge parent and children. Other types
            // contribute nothing.
            switch (integrationObject.getObjectType()) {
                case SENDER_AGREEMENT:
                    if (integrationObjectData.getDeserializedAdditionalData().getRelatedWildcardIco() != null) {
                        linkedIntegrationObjectIds.add(integrationObjectData.getDeserializedAdditionalData().getRelatedWildcardIco());
                    }
                    break;
                case ICO:
                    if (CollectionUtils.isNotEmpty(integrationObjectData.getDeserializedAdditionalData().getRelatedAgreementIds())) {
                        linkedIntegrationObjectIds.addAll(integrationObjectData.getDeserializedAdditionalData().getRelatedAgreementIds());
                    }
                    if (integrationObjectData.getDeserializedAdditionalData().getParentScenarioInTheBridge() != null) {
                        linkedIntegrationObjectIds.add(integrationObjectData.getDeserializedAdditionalData().getParentScenarioInTheBridge());
                    }
                    if (CollectionUtils.isNotEmpty(integrationObjectData.getDeserializedAdditionalData().getChildScenariosInTheBridge())) {
                        linkedIntegrationObjectIds.addAll(integrationObjectData.getDeserializedAdditionalData().getChildScenariosInTheBridge());
                    }
                    break;
                default:
                    break;
            }

        }

        // The referenced objects are loaded with the same criteria narrowed to these ids and
        // merged into the set, so duplicates with the first load collapse according to
        // IntegrationObject's equals and hashCode.
        if (CollectionUtils.isNotEmpty(linkedIntegrationObjectIds)) {
            integrationObjectSearchCriteria.setIntegrationObjectIds(new ArrayList<>(linkedIntegrationObjectIds));
            integrationObjects.addAll(
                integrationObjectService.searchByCriteria(integrationObjectSearchCriteria, true)
            );
        }

        // One tracked-object id per integration object, read from the additional data; this list
        // drives the tracked-object load and both link lookups below.
        List<String> trackedObjectIds = new ArrayList<>();
        List<ProIntegrationObjectData> proIntegrationObjectDataList = new ArrayList<>();
        integrationObjects.forEach(integrationObject -> {
            ProIntegrationObjectData proIntegrationObjectData = integrationObject.getConcreteObjectData(ProIntegrationObjectData.class);
            proIntegrationObjectDataList.add(proIntegrationObjectData);
            trackedObjectIds.add(proIntegrationObjectData.getDeserializedAdditionalData().getTrackedObjectId());
        });

        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        trackedObjectSearchCriteria.setTrackedObjectIds(new ArrayList<>(trackedObjectIds));
        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, true);

        // Binds each data object to its tracked object; the later steps reach the tracked object
        // through getTrackedObject() on the data object.
        ProIntegrationObjectData.fillTrackedObjects(proIntegrationObjectDataList, trackedObjects);

        // Link maps are built in both directions: parent id to child ids, used to find channel
        // children, and child id to parent ids, used to find iflow parents.
        List<TrackedObjectToTrackedObjectLink> childLinks = trackedObjectDao.getTrackedObjectToTrackedObjectLinksByParentIds(
            trackedObjectIds,
            true
        );

        Map<String, List<String>> intObjectTrackedObjectIdToChildTrackedObjectIdsMap = Utils.buildMultiValueMapFromList(
            childLinks,
            TrackedObjectToTrackedObjectLink::getParentId,
            TrackedObjectToTrackedObjectLink::getChildId
        );

        List<TrackedObjectToTrackedObjectLink> parentLinks = trackedObjectDao.getTrackedObjectToTrackedObjectLinksByChildIds(
            trackedObjectIds,
            true
        );

        Map<String, List<String>> intObjectTrackedObjectIdToParentTrackedObjectIdsMap = Utils.buildMultiValueMapFromList(
            parentLinks,
            TrackedObjectToTrackedObjectLink::getChildId,
            TrackedObjectToTrackedObjectLink::getParentId
        );

        // Only link ends that are latest CHANNEL tracked objects become children, and only latest
        // PRO_IFLOW ones become parents; links to any other object are ignored in the loop below.
        TrackedObjectSearchCriteria channelsTrackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        channelsTrackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.CHANNEL));
        channelsTrackedObjectSearchCriteria.setIsLastObjects(true);
        channelsTrackedObjectSearchCriteria.setTrackedObjectIds(
            Utils.getValuesList(childLinks, TrackedObjectToTrackedObjectLink::getChildId)
        );
        Map<String, TrackedObject> idToChannelTrackedObjectMap = Utils.buildMapFromList(
            trackedObjectDao.searchByCriteria(channelsTrackedObjectSearchCriteria, true),
            AbstractEntity::getId,
            TrackedObject::getSelf
        );

        TrackedObjectSearchCriteria iflowTrackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        iflowTrackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.PRO_IFLOW));
        iflowTrackedObjectSearchCriteria.setIsLastObjects(true);
        iflowTrackedObjectSearchCriteria.setTrackedObjectIds(
            Utils.getValuesList(parentLinks, TrackedObjectToTrackedObjectLink::getParentId)
        );
        Map<String, TrackedObject> idToIFlowTrackedObjectMap = Utils.buildMapFromList(
            trackedObjectDao.searchByCriteria(iflowTrackedObjectSearchCriteria, true),
            AbstractEntity::getId,
            TrackedObject::getSelf
        );

        // Children and parents are appended to the lists of the tracked objects loaded above in
        // link order; the first parent appended is the one
        // initScenarioIdAndIFlowTitleForICOIntegrationObjects tries.
        for (TrackedObject trackedObject : trackedObjects) {

            if (intObjectTrackedObjectIdToChildTrackedObjectIdsMap.containsKey(trackedObject.getId())) {
                intObjectTrackedObjectIdToChildTrackedObjectIdsMap.get(trackedObject.getId()).forEach(childTrackedObjectId -> {
                    if (idToChannelTrackedObjectMap.containsKey(childTrackedObjectId)) {
                        trackedObject.getChildObjects().add(idToChannelTrackedObjectMap.get(childTrackedObjectId));
                    }
                });
            }

            if (intObjectTrackedObjectIdToParentTrackedObjectIdsMap.containsKey(trackedObject.getId())) {
                intObjectTrackedObjectIdToParentTrackedObjectIdsMap.get(trackedObject.getId()).forEach(parentTrackedObjectId -> {
                    if (idToIFlowTrackedObjectMap.containsKey(parentTrackedObjectId)) {
                        trackedObject.getParentObjects().add(idToIFlowTrackedObjectMap.get(parentTrackedObjectId));
                    }
                });
            }
        }

        return integrationObjects;
    }

    private String buildIcoNameWithoutInterface(MessageHeaderID header) {
        return String.format(
            "%s|%s|%s|%s|%s",
            StringUtils.defaultIfBlank(header.getSenderPartyID(), ""),
            StringUtils.defaultIfBlank(header.getSenderComponentID(), ""),
            StringUtils.defaultIfBlank(header.getInterfaceName(), ""),
            StringUtils.defaultIfBlank(header.getReceiverPartyID(), ""),
            StringUtils.defaultIfBlank(header.getReceiverComponentID(), "")
        );
    }

    /**
     * Builds the six-field party|component|interface|namespace|party|component form used in debug
     * logs; blank fields become empty strings, e.g. a null receiver party gives P|C|IF|ns||RC.
     */
    private String buildIcoNameWithInterface(MessageHeaderID header) {
        return String.format(
            "%s|%s|%s|%s|%s|%s",
            StringUtils.defaultIfBlank(header.getSenderPartyID(), ""),
            StringUtils.defaultIfBlank(header.getSenderComponentID(), ""),
            StringUtils.defaultIfBlank(header.getInterfaceName(), ""),
            StringUtils.defaultIfBlank(header.getInterfaceNamespace(), ""),
            StringUtils.defaultIfBlank(header.getReceiverPartyID(), ""),
            StringUtils.defaultIfBlank(header.getReceiverComponentID(), "")
        );
    }

    /**
     * Creates integration objects for headers whose hash is neither existing nor deleted. Each
     * gets a new data object holding the header and tracked-object id, and takes its hash and
     * title from that data object and its group id from the tracked object. The caller does not
     * use the returned list.
     */
    private List<IntegrationObject> init(List<MessageHeaderID> objectHeaders, Agent agent, IntegrationObjectType objectType, Map<MessageHeaderID, TrackedObject> objectHeaderToTrackedObject) {
        List<IntegrationObject> preparedProIntegrationObjects = new ArrayList<>();
        Map<IntegrationObject, ProIntegrationObjectData> preparedProObjectsToDataMap = new HashMap<>();

        for (MessageHeaderID objectHeader : objectHeaders) {
            // Headers come from the keys of this same map, so each lookup finds its tracked
            // object.
            TrackedObject relatedTrackedObject = objectHeaderToTrackedObject.get(objectHeader);

            ProIntegrationObjectData proIntegrationObjectData = new ProIntegrationObjectData();
            proIntegrationObjectData.setHeader(objectHeader);
            proIntegrationObjectData.getDeserializedAdditionalData().setTrackedObjectId(relatedTrackedObject.getId());
            // Serialized before insert so the stored data row already carries the tracked-object
            // id.
            proIntegrationObjectData.serializeAdditionalData();

            IntegrationObject proIntegrationObject = new IntegrationObject();
            proIntegrationObject.setOrganizationId(agent.getOrganizationId());
            proIntegrationObject.setAgentId(agent.getId());
            proIntegrationObject.setHash(proIntegrationObjectData.getHash());
            proIntegrationObject.setTitle(proIntegrationObjectData.getTitle());
            proIntegrationObject.setTrackedObjectGroupId(relatedTrackedObject.getGroupId());
            proIntegrationObject.setLastSynchronizationDate(new Date());
            proIntegrationObject.setObjectData(proIntegrationObjectData);
            proIntegrationObject.setObjectType(objectType);

            preparedProIntegrationObjects.add(proIntegrationObject);
            preparedProObjectsToDataMap.put(proIntegrationObject, proIntegrationObjectData);
        }

        // Data rows are inserted and flushed before the integration object rows, which carry the
        // proObjectDataId read from each data object right after its insert.
        for (Entry<IntegrationObject, ProIntegrationObjectData> entry : preparedProObjectsToDataMap.entrySet()) {
            batchProIntegrationObjectDataMapper.insert(entry.getValue());
            entry.getKey().setProObjectDataId(entry.getValue().getId());
        }

        batchProIntegrationObjectDataMapper.flush();

        for (Entry<IntegrationObject, ProIntegrationObjectData> entry : preparedProObjectsToDataMap.entrySet()) {
            batchIntegrationObjectMapper.insert(entry.getKey());
        }

        batchIntegrationObjectMapper.flush();

        return preparedProIntegrationObjects;
    }

    /**
     * Sorts one type's headers into new, existing and restored by header hash. Example: existed
     * holds h1 and h2, deleted holds h3, and headers hash to h1, h3 and h4: h1 is removed from
     * existed and updated, h3 is updated and then has its deleted flag cleared, h4 is inserted.
     */
    private void processProIntegrationObjects(
        Map<MessageHeaderID, TrackedObject> objectHeaderToTrackedObject, List<String> hashesOfExistedProIntegrationObjects,
        List<String> hashesOfDeletedProIntegrationObjects, IntegrationObjectType integrationObjectType, Agent agent
    ) {
        int newCount = 0;
        int restoredCount = 0;

        List<MessageHeaderID> objectsHeadersOfNewIntegrationObjects = new ArrayList<>();
        List<MessageHeaderID> objectHeadersOfIntegrationObjectsForUpdate = new ArrayList<>();
        List<String> restoredObjectsHeadersHashes = new ArrayList<>();

        for (MessageHeaderID objectHeader : objectHeaderToTrackedObject.keySet()) {

            // The hash is computed from the header alone, so an object of another type with an
            // equal header matches here too; updateProIntegrationObjects then sets it to the type
            // being processed.
            String hash = objectHeader.hash();

            // A hash found in both lists counts as existing and never as restored, because the
            // existed list is checked first.
            if (hashesOfExistedProIntegrationObjects.contains(hash)) {
                hashesOfExistedProIntegrationObjects.remove(hash);
                objectHeadersOfIntegrationObjectsForUpdate.add(objectHeader);
            } else if (hashesOfDeletedProIntegrationObjects.contains(hash)) {
                restoredCount++;
                restoredObjectsHeadersHashes.add(hash);
                objectHeadersOfIntegrationObjectsForUpdate.add(objectHeader);
            } else {
                newCount++;
                objectsHeadersOfNewIntegrationObjects.add(objectHeader);
            }

        }

        if (!objectsHeadersOfNewIntegrationObjects.isEmpty()) {
            init(objectsHeadersOfNewIntegrationObjects, agent, integrationObjectType, objectHeaderToTrackedObject);
        }

        if (!objectHeadersOfIntegrationObjectsForUpdate.isEmpty()) {
            updateProIntegrationObjects(objectHeadersOfIntegrationObjectsForUpdate, agent, integrationObjectType, objectHeaderToTrackedObject);
        }

        // Restored objects have already been updated above; here their deleted flag is cleared and
        // the sync date refreshed in one bulk call.
        if (!restoredObjectsHeadersHashes.isEmpty()) {
            integrationObjectDao.setDeletedFlagFalseAndUpdateLastSyncDateByAgentIdAndByHashes(agent.getId(), restoredObjectsHeadersHashes, new Date(), true);
        }
    }

    /**
     * Reloads the matched objects by hash, then rebinds each to the type being processed, its
     * current tracked-object id and group, and refreshes its sync date. Data rows are written and
     * flushed before the integration object rows, as in init.
     */
    private void updateProIntegrationObjects(
        List<MessageHeaderID> objectHeadersOfIntegrationObjectsForUpdate, Agent agent,
        IntegrationObjectType integrationObjectType, Map<MessageHeaderID, TrackedObject> objectHeaderToTrackedObject
    ) {
        IntegrationObjectSearchCriteria searchCriteria = new IntegrationObjectSearchCriteria(agent.getOrganizationId());
        searchCriteria.setAgentId(agent.getId());
        searchCriteria.setIntegrationObjectHashes(
            Utils.getValuesList(objectHeadersOfIntegrationObjectsForUpdate, MessageHeaderID::hash)
        );
        searchCriteria.setInitObjectData(true);

        List<IntegrationObject> proIntegrationObjects = integrationObjectService.searchByCriteria(searchCriteria, true);

        for (IntegrationObject preparedProIntegrationObject : proIntegrationObjects) {
            preparedProIntegrationObject.setLastSynchronizationDate(new Date());
            preparedProIntegrationObject.setObjectType(integrationObjectType);
            ProIntegrationObjectData proIntegrationObjectData = preparedProIntegrationObject.getConcreteObjectData(ProIntegrationObjectData.class);
            // The lookup uses the header stored on the loaded data object as a HashMap key, so it
            // depends on MessageHeaderID equals and hashCode matching the header parsed from the
            // tracked-object name.
            TrackedObject relatedTrackedObject = objectHeaderToTrackedObject.get(proIntegrationObjectData.getHeader());
            proIntegrationObjectData.getDeserializedAdditionalData().setTrackedObjectId(relatedTrackedObject.getId());
            preparedProIntegrationObject.setTrackedObjectGroupId(relatedTrackedObject.getGroupId());
            proIntegrationObjectData.serializeAdditionalData();
            batchProIntegrationObjectDataMapper.update(proIntegrationObjectData);
        }

        batchProIntegrationObjectDataMapper.flush();

        for (IntegrationObject preparedProIntegrationObject : proIntegrationObjects) {
            batchIntegrationObjectMapper.update(preparedProIntegrationObject);
        }

        batchIntegrationObjectMapper.flush();
    }

    /**
     * Links each sender agreement to a sender-side wildcard ICO whose header equals the
     * agreement's header with some fields replaced by *. Six patterns are tried from most to least
     * specific and the first hit wins; an agreement with no hit has its relatedWildcardIco
     * cleared. Exceptions are logged per object.
     */
    private void updateCorrelationBetweenWildcardICOsAndSA(Set<IntegrationObject> integrationObjects) {
        Map<MessageHeaderID, IntegrationObject> messageHeaderIdToWildcardIcoIntegrationObjectMap = new HashMap<>();
        List<IntegrationObject> relevantSAs = new ArrayList<>();

        integrationObjects.forEach(integrationObject -> {
            try {
                switch (integrationObject.getObjectType()) {
                    case SENDER_AGREEMENT:
                        relevantSAs.add(integrationObject);
                        break;
                    case ICO:
                        ProIntegrationObjectData icoProIntegrationObjectData = integrationObject.getConcreteObjectData(ProIntegrationObjectData.class);
                        MessageHeaderID messageHeaderID = icoProIntegrationObjectData.getHeader();
                        // Only sender-side wildcard ICOs are candidates. Their related agreement
                        // ids are reset to an empty set, so agreements that no longer match
                        // disappear, and setCorrelationBetweenSAandICO refills the set.
                        if (icoProIntegrationObjectData.getDeserializedAdditionalData().getWildcard()
                            && icoProIntegrationObjectData.getDeserializedAdditionalData().getWildcardSide().equals(ChannelDirection.SENDER)) {
                            icoProIntegrationObjectData.getDeserializedAdditionalData().setRelatedAgreementIds(new TreeSet<>());
                            messageHeaderIdToWildcardIcoIntegrationObjectMap.put(messageHeaderID, integrationObject);
                        }
                        break;
                    default:
                        break;
                }
            } catch (Exception ex1) {
                log.error(String.format("Error occurred during initialization stage of updating correlation between wildcard ICOs and Sender agreements for integration object %s: %s", integrationObject.getObjectData().getTitle(), ex1.getMessage()), ex1);
            }
        });

        for (IntegrationObject senderAgreementIntegrationObject : relevantSAs) {
            try {
                ProIntegrationObjectData senderAgreementProIntegrationObjectData = senderAgreementIntegrationObject.getConcreteObjectData(ProIntegrationObjectData.class);
                MessageHeaderID messageHeaderID = senderAgreementProIntegrationObjectData.getHeader();
                // Example for header P|C|IF|ns|RP|RC, in try order: P|*|IF|ns|RP|RC,
                // *|*|IF|ns|RP|RC, P|*|IF|ns|RP|*, *|*|IF|ns|RP|*, P|*|IF|ns|*|*, *|*|IF|ns|*|*.
                // Interface name and namespace are never replaced, and the sender component is
                // always *.
                MessageHeaderID wildcardMessageHeader = buildWildcardWithAnySenderComponent(messageHeaderID);
                IntegrationObject icoIntegrationObject = messageHeaderIdToWildcardIcoIntegrationObjectMap.get(wildcardMessageHeader);
                if (icoIntegrationObject != null) {
                    setCorrelationBetweenSAandICO(
                        senderAgreementIntegrationObject,
                        icoIntegrationObject
                    );
                    continue;
                }
                wildcardMessageHeader = buildWildcardWithAnySenderPartyAndSenderComponent(messageHeaderID);
                icoIntegrationObject = messageHeaderIdToWildcardIcoIntegrationObjectMap.get(wildcardMessageHeader);
                if (icoIntegrationObject != null) {
                    setCorrelationBetweenSAandICO(
                        senderAgreementIntegrationObject,
                        icoIntegrationObject
                    );
                    continue;
                }
                wildcardMessageHeader = buildWildcardWithAnySenderComponentAndReceiverComponent(messageHeaderID);
                icoIntegrationObject = messageHeaderIdToWildcardIcoIntegrationObjectMap.get(wildcardMessageHeader);
                if (icoIntegrationObject != null) {
                    setCorrelationBetweenSAandICO(
                        senderAgreementIntegrationObject,
                        icoIntegrationObject
                    );
                    continue;
                }
                wildcardMessageHeader = buildWildcardWithAnySenderPartyAndSenderComponentAndReceiverComponent(messageHeaderID);
                icoIntegrationObject = messageHeaderIdToWildcardIcoIntegrationObjectMap.get(wildcardMessageHeader);
                if (icoIntegrationObject != null) {
                    setCorrelationBetweenSAandICO(
                        senderAgreementIntegrationObject,
                        icoIntegrationObject
                    );
                    continue;
                }
                wildcardMessageHeader = buildWildcardWithAnySenderComponentAndReceiverPartyAndReceiverComponent(messageHeaderID);
                icoIntegrationObject = messageHeaderIdToWildcardIcoIntegrationObjectMap.get(wildcardMessageHeader);
                if (icoIntegrationObject != null) {
                    setCorrelationBetweenSAandICO(
                        senderAgreementIntegrationObject,
                        icoIntegrationObject
                    );
                    continue;
                }
                wildcardMessageHeader = buildWildcardWithAnySenderPartyAndSenderComponentAndReceiverPartyAndReceiverComponent(messageHeaderID);
                icoIntegrationObject = messageHeaderIdToWildcardIcoIntegrationObjectMap.get(wildcardMessageHeader);
                if (icoIntegrationObject != null) {
                    setCorrelationBetweenSAandICO(
                        senderAgreementIntegrationObject,
                        icoIntegrationObject
                    );
                    continue;
                }
                log.debug("Sender Agreement {} doesn't have any correlation", buildIcoNameWithInterface(messageHeaderID));
                // No pattern matched, so a wildcard ICO id stored by an earlier run is dropped.
                senderAgreementProIntegrationObjectData.getDeserializedAdditionalData().setRelatedWildcardIco(null);
            } catch (Exception ex) {
                log.error(String.format("Error occurred during updating correlation between wildcard ICOs and Sender agreements for sender agreement %s: %s", senderAgreementIntegrationObject.getObjectData().getTitle(), ex.getMessage()), ex);
            }
        }
    }

    /**
     * Links receiver-side wildcard ICOs to receiver agreements whose sender party and component
     * equal the ICO's and whose interface is one of the ICO's receiver interfaces. One agreement
     * can end up linked to several ICOs and one ICO to several agreements.
     */
    private void updateCorrelationBetweenWildcardICOsAndRA(Set<IntegrationObject> integrationObjects) {
        List<IntegrationObject> wildcardIcoIntegrationObjects = new ArrayList<>();
        List<IntegrationObject> raIntegrationObjects = new ArrayList<>();

        integrationObjects.forEach(integrationObject -> {
            try {
                switch (integrationObject.getObjectType()) {
                    case RECEIVER_AGREEMENT:
                        ProIntegrationObjectData raProIntegrationObjectData = integrationObject.getConcreteObjectData(ProIntegrationObjectData.class);
                        // Every receiver agreement's related wildcard ICO set is emptied before
                        // matching, so only correlations found in this run remain.
                        raProIntegrationObjectData.getDeserializedAdditionalData().setRelatedWildcardIcos(new TreeSet<>());
                        raIntegrationObjects.add(integrationObject);
                        break;
                    case ICO:
                        ProIntegrationObjectData icoProIntegrationObjectData = integrationObject.getConcreteObjectData(ProIntegrationObjectData.class);
                        // Non-wildcard ICOs lose their related agreement ids; sender-side wildcard
                        // ICOs are left alone, keeping the agreement ids just filled by the
                        // sender-agreement step.
                        if (!icoProIntegrationObjectData.getDeserializedAdditionalData().getWildcard()) {
                            icoProIntegrationObjectData.getDeserializedAdditionalData().setRelatedAgreementIds(null);
                        }
                        if (icoProIntegrationObjectData.getDeserializedAdditionalData().getWildcard()
                            && icoProIntegrationObjectData.getDeserializedAdditionalData().getWildcardSide().equals(ChannelDirection.RECEIVER)) {
                            icoProIntegrationObjectData.getDeserializedAdditionalData().setRelatedAgreementIds(new TreeSet<>());
                            wildcardIcoIntegrationObjects.add(integrationObject);
                        }
                        break;
                    default:
                        break;
                }
            } catch (Exception ex1) {
                log.error(String.format("Error occurred during initialization stage of updating correlation between wildcard ICOs and Receiver agreements for integration object %s: %s", integrationObject.getObjectData().getTitle(), ex1.getMessage()), ex1);
            }
        });

        for (IntegrationObject icoIntegrationObject : wildcardIcoIntegrationObjects) {
            try {

                ProIntegrationObjectData icoProIntegrationObjectData = icoIntegrationObject.getConcreteObjectData(ProIntegrationObjectData.class);
                MessageHeaderID icoMessageHeaderID = icoProIntegrationObjectData.getHeader();

                TrackedObject icoTrackedObject = icoProIntegrationObjectData.getTrackedObject();
                if (icoTrackedObject == null) {
                    log.warn("Tracked object {} wasn't found for integration object {}.", icoMessageHeaderID, icoIntegrationObject);
                    continue;
                }

                // The ICO must also list receiver interfaces; IntegrationDirectoryUtils flattens
                // that list into name and namespace pairs, each compared against every receiver
                // agreement.
                if (icoProIntegrationObjectData.getDeserializedAdditionalData().getWildcard()
                    && icoProIntegrationObjectData.getDeserializedAdditionalData().getWildcardSide().equals(ChannelDirection.RECEIVER)
                    && CollectionUtils.isNotEmpty(icoProIntegrationObjectData.getDeserializedAdditionalData().getReceiverInterfacesList())) {

                    for (DesignObjectID receiverDesignObjectID : IntegrationDirectoryUtils.getInterfacesListFromReceiverInterfacesListDto(
                        icoProIntegrationObjectData.getDeserializedAdditionalData().getReceiverInterfacesList()
                    )) {

                        log.debug("receiverDesignObjectID = {}", receiverDesignObjectID);

                        for (IntegrationObject raIntegrationObject : raIntegrationObjects) {

                            ProIntegrationObjectData raProIntegrationObjectData = raIntegrationObject.getConcreteObjectData(ProIntegrationObjectData.class);
                            MessageHeaderID raMessageHeaderID = raProIntegrationObjectData.getHeader();

                            // Example: an ICO with sender P|C and receiver interface IF in
                            // namespace ns matches a receiver agreement with header
                            // P|C|IF|ns|RP|RC for any RP and RC, since the agreement's receiver
                            // fields are not compared.
                            if (raMessageHeaderID.getSenderPartyID().equals(icoProIntegrationObjectData.getHeader().getSenderPartyID())
                                && raMessageHeaderID.getSenderComponentID().equals(icoProIntegrationObjectData.getHeader().getSenderComponentID())
                                && raMessageHeaderID.getInterfaceName().equals(receiverDesignObjectID.getName())
                                && raMessageHeaderID.getInterfaceNamespace().equals(receiverDesignObjectID.getNamespace())) {
                                setCorrelationBetweenRAandICO(
                                    raIntegrationObject,
                                    icoIntegrationObject
                                );
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                log.error(String.format("Error occurred during updating correlation between wildcard ICOs and Receiver agreements for wildcard ico %s: %s", icoIntegrationObject.getObjectData().getTitle(), ex.getMessage()), ex);
            }
        }

        // Receiver agreements still without a processing type after matching are offered
        // UNDEFINED.
        for (IntegrationObject raIntegrationObject : raIntegrationObjects) {
            if (raIntegrationObject.getProIntegrationObjectData().getDeserializedAdditionalData().getScenarioProcessingType() == null) {
                raIntegrationObject.getProIntegrationObjectData().updateScenarioProcessingTypeIfAllowed(ProcessingType.UNDEFINED);
            }
        }
    }

    /**
     * Detects bridge scenarios among non-wildcard ICOs from their receiver-channel modules and
     * links each first stage to the ICOs that carry its response back. Async/sync first stages
     * have a receiver channel with both REQUEST_RESPONSE_BEAN_MODULE and
     * RESPONSE_ONE_WAY_BEAN_MODULE; sync/async ones have REQUEST_ONE_WAY_BEAN_MODULE and
     * WAIT_RESPONSE_BEAN_MODULE.
     */
    private void updateCorrelationForBridges(Set<IntegrationObject> integrationObjects) {
        Map<MessageHeaderID, IntegrationObject> headerToIntegrationObjectMap = new HashMap<>();
        List<IntegrationObject> firstStageOfAsyncSyncBridgeScenarios = new ArrayList<>();
        List<IntegrationObject> firstStageOfSyncAsyncBridgeScenarios = new ArrayList<>();

        integrationObjects.forEach(integrationObject -> {
            try {
                ProIntegrationObjectData objectData = integrationObject.getConcreteObjectData(ProIntegrationObjectData.class);
                if (!integrationObject.getObjectType().equals(IntegrationObjectType.ICO)
                    || objectData.getDeserializedAdditionalData().getWildcard()) {
                    return;
                }
                // The body runs once per receiver channel, so an ICO with several bridge channels
                // is added to a first-stage list once per such channel, and an ICO with an empty
                // receiver channel set never enters the header map and cannot be found as a second
                // stage.
                for (ChannelInfo receiverChannelInfo : objectData.getDeserializedAdditionalData().getReceiverChannels()) {
                    if (receiverChannelInfo.getConfiguredModules().contains(ChannelModule.REQUEST_RESPONSE_BEAN_MODULE)
                        && receiverChannelInfo.getConfiguredModules().contains(ChannelModule.RESPONSE_ONE_WAY_BEAN_MODULE)) {
                        log.debug("Integration object {} (id: {}) has been determined as a first stage in the Async/Sync bridge.", objectData.getHeader(), integrationObject.getId());
                        ProcessingType scenarioProcessingType = integrationObject.getConcreteObjectData(ProIntegrationObjectData.class).getDeserializedAdditionalData().getScenarioProcessingType();
                        // Example: EXACTLY_ONCE_IN_ORDER becomes ASYNC_SYNC_BRIDGE_EOIO and any
                        // other defined type ASYNC_SYNC_BRIDGE_EO; UNDEFINED is only logged and
                        // left as it is, though the ICO is still listed as a first stage.
                        if (ProcessingType.UNDEFINED.equals(scenarioProcessingType)) {
                            log.warn("processingType of {} is undefined", objectData.getHeader());
                        } else {
                            integrationObject.getConcreteObjectData(ProIntegrationObjectData.class).updateScenarioProcessingTypeIfAllowed(
                                ProcessingType.EXACTLY_ONCE_IN_ORDER.equals(scenarioProcessingType) ?
                                    ProcessingType.ASYNC_SYNC_BRIDGE_EOIO : ProcessingType.ASYNC_SYNC_BRIDGE_EO
                            );
                        }
                        firstStageOfAsyncSyncBridgeScenarios.add(integrationObject);
                    } else if (receiverChannelInfo.getConfiguredModules().contains(ChannelModule.REQUEST_ONE_WAY_BEAN_MODULE)
                        && receiverChannelInfo.getConfiguredModules().contains(ChannelModule.WAIT_RESPONSE_BEAN_MODULE)) {
                        log.debug("Integration object {} (id: {}) has been determined as a first stage in the Sync/Async bridge.", objectData.getHeader(), integrationObject.getId());
                        integrationObject.getConcreteObjectData(ProIntegrationObjectData.class).updateScenarioProcessingTypeIfAllowed(ProcessingType.SYNC_ASYNC_BRIDGE);
                        firstStageOfSyncAsyncBridgeScenarios.add(integrationObject);
                    }
                    // Bridge links are reset for every candidate ICO inside this first loop,
                    // before any second stage is searched, so links from an earlier run are
                    // replaced rather than added to.
                    objectData.getDeserializedAdditionalData().setParentScenarioInTheBridge(null);
                    objectData.getDeserializedAdditionalData().setChildScenariosInTheBridge(null);
                    headerToIntegrationObjectMap.put(
                        objectData.getHeader(),
                        integrationObject
                    );
                }
            } catch (Exception ex) {
                log.error(String.format("Error occurred during preparation stage of updating correlation between bridges for ico %s: %s", integrationObject.getObjectData().getTitle(), ex.getMessage()), ex);
            }
        });

        // Second stages are searched only after the loop above has filled the header map, so a
        // first stage can link to an ICO that comes later in the set.
        firstStageOfAsyncSyncBridgeScenarios.forEach(firstStageOfAsyncSyncBridge -> {
            try {
                findAndInitSecondStageBridgeScenarios(firstStageOfAsyncSyncBridge, headerToIntegrationObjectMap);
            } catch (Exception ex) {
                log.error(String.format("Error occurred during updating correlation between async/sync bridges for a first stage of async/sync bridge %s: %s", firstStageOfAsyncSyncBridge.getObjectData().getTitle(), ex.getMessage()), ex);
            }
        });

        firstStageOfSyncAsyncBridgeScenarios.forEach(firstStageOfSyncAsyncBridge -> {
            try {
                findAndInitSecondStageBridgeScenarios(firstStageOfSyncAsyncBridge, headerToIntegrationObjectMap);
            } catch (Exception ex) {
                log.error(String.format("Error occurred during updating correlation between sync/async bridges for a first stage of sync/async bridge %s: %s", firstStageOfSyncAsyncBridge.getObjectData().getTitle(), ex.getMessage()), ex);
            }
        });
    }

    /**
     * The analyzer runs last, on fully correlated objects; its exceptions are logged per object
     * and do not stop the loop.
     */
    private void analyzeIntegrationObjects(Set<IntegrationObject> integrationObjects) {
        for (IntegrationObject integrationObject : integrationObjects) {
            try {
                integrationObjectAnalyzer.analyze(integrationObject);
            } catch (Exception ex) {
                log.error(String.format("Can't analyze integration object %s. Error: ", integrationObject), ex);
            }
        }
    }

    /**
     * For each receiver and interface of the first stage, finds the channel in its outbound
     * processing and builds the header a response scenario would have: sender is the first stage's
     * receiver, receiver is the first stage's sender, interface is the channel's replacement
     * interface if set, else the original. Example: first stage P|C sending IF/ns to RP|RC gives
     * RP|RC|IF|ns|P|C.
     */
    private void findAndInitSecondStageBridgeScenarios(IntegrationObject firstStageOfBridgeScenario, Map<MessageHeaderID, IntegrationObject> headerToIntegrationObjectMap) {
        ProIntegrationObjectData firstStageOfBridgeScenarioObjectData = firstStageOfBridgeScenario.getConcreteObjectData(ProIntegrationObjectData.class);
        List<OutboundProcessing> outboundProcessingList = firstStageOfBridgeScenarioObjectData.getDeserializedAdditionalData().getOutboundProcessingList();
        Map<CommunicationChannelID, DesignObjectID> communicationChannelIDToReplacedInterface = buildCommunicationChannelIdToReplacedInterface(firstStageOfBridgeScenarioObjectData);
        for (ReceiverInterfaces receiverInterfacesOfTheFirstStage : firstStageOfBridgeScenarioObjectData.getDeserializedAdditionalData().getReceiverInterfacesList()) {
            CommunicationComponentID receiver = receiverInterfacesOfTheFirstStage.getReceiver();
            List<DesignObjectID> interfacesList = IntegrationDirectoryUtils.getInterfacesListFromReceiverInterfacesDto(receiverInterfacesOfTheFirstStage);
            for (DesignObjectID currentInterfaceMetadata : interfacesList) {
                CommunicationChannelID communicationChannelID = findCommunicationChannelID(outboundProcessingList, receiver, currentInterfaceMetadata);
                if (communicationChannelID == null) {
                    log.error("communicationChannelID is not found. outboundProcessingList: {}, receiver: {}, currentInterfaceMetadata: {}", outboundProcessingList, receiver, currentInterfaceMetadata);
                    continue;
                }
                // Without a replaceInterface entry for this channel, the interface of the first
                // stage is used unchanged.
                DesignObjectID interfaceMetadataToUse = communicationChannelIDToReplacedInterface.get(communicationChannelID);
                if (interfaceMetadataToUse == null) {
                    interfaceMetadataToUse = currentInterfaceMetadata;
                }
                MessageHeaderID possibleSecondStageHeader = MessageHeaderID.builder()
                    .senderPartyID(receiver.getPartyID())
                    .senderComponentID(receiver.getComponentID())
                    .interfaceName(interfaceMetadataToUse.getName())
                    .interfaceNamespace(interfaceMetadataToUse.getNamespace())
                    .receiverPartyID(firstStageOfBridgeScenarioObjectData.getHeader().getSenderPartyID())
                    .receiverComponentID(firstStageOfBridgeScenarioObjectData.getHeader().getSenderComponentID())
                    .build();
                // Only ICOs placed in the map qualify, that is non-wildcard ICOs with at least one
                // receiver channel.
                if (!headerToIntegrationObjectMap.containsKey(possibleSecondStageHeader)) {
                    continue;
                }
                IntegrationObject secondStageOfBridgeScenario = headerToIntegrationObjectMap.get(possibleSecondStageHeader);
                ProIntegrationObjectData secondStageOfBridgeScenarioObjectData = secondStageOfBridgeScenario.getConcreteObjectData(ProIntegrationObjectData.class);
                // The second stage inherits the first stage's processing type and is offered the
                // same retrieving way that channels with custom or EDI modules select. The link is
                // stored on both ends by id, the child ids in a TreeSet created on first use.
                secondStageOfBridgeScenarioObjectData.updateScenarioProcessingTypeIfAllowed(firstStageOfBridgeScenarioObjectData.getDeserializedAdditionalData().getScenarioProcessingType());
                secondStageOfBridgeScenarioObjectData.getDeserializedAdditionalData().updateProMessagesRetrievingWayIfAllowed(ProMessagesRetrievingWay.SAP_LOG_MODULE);
                secondStageOfBridgeScenarioObjectData.getDeserializedAdditionalData().setParentScenarioInTheBridge(firstStageOfBridgeScenario.getId());
                if (firstStageOfBridgeScenarioObjectData.getDeserializedAdditionalData().getChildScenariosInTheBridge() == null) {
                    firstStageOfBridgeScenarioObjectData.getDeserializedAdditionalData().setChildScenariosInTheBridge(new TreeSet<>());
                }
                firstStageOfBridgeScenarioObjectData.getDeserializedAdditionalData().getChildScenariosInTheBridge().add(secondStageOfBridgeScenario.getId());
            }
        }
    }

    /**
     * Maps each receiver channel whose response one-way bean parameters set replaceInterface to
     * exactly the string true to the interface named by its interface and interfaceNamespace
     * parameters; channels without parameters or with any other value are skipped.
     */
    private Map<CommunicationChannelID, DesignObjectID> buildCommunicationChannelIdToReplacedInterface(ProIntegrationObjectData firstStageOfBridgeScenarioObjectData) {
        Map<CommunicationChannelID, DesignObjectID> communicationChannelIDToReplacedInterface = new HashMap<>();
        for (ChannelInfo receiverChannel : firstStageOfBridgeScenarioObjectData.getDeserializedAdditionalData().getReceiverChannels()) {
            Map<String, String> responseOneWayBeanParameters = receiverChannel.getResponseOneWayBeanParameters();
            if (MapUtils.isEmpty(responseOneWayBeanParameters)) {
                continue;
            }
            String replaceInterface = responseOneWayBeanParameters.get("replaceInterface");
            if (!"true".equals(replaceInterface)) {
                continue;
            }
            communicationChannelIDToReplacedInterface.put(
                receiverChannel.getChannelID(),
                DesignObjectID.builder()
                    .name(responseOneWayBeanParameters.get("interface"))
                    .namespace(responseOneWayBeanParameters.get("interfaceNamespace"))
                    .build()
            );
        }
        return communicationChannelIDToReplacedInterface;
    }

    /**
     * Returns the channel of the first outbound processing entry whose receiver and receiver
     * interface are equal by equals to the given ones, or null when none is.
     */
    private CommunicationChannelID findCommunicationChannelID(List<OutboundProcessing> outboundProcessingList, CommunicationComponentID receiver, DesignObjectID receiverInterface) {
        CommunicationChannelID communicationChannelID = null;
        for (OutboundProcessing outboundProcessing : outboundProcessingList) {
            if (outboundProcessing.getReceiver().equals(receiver) && outboundProcessing.getReceiverInterface().equals(receiverInterface)) {
                communicationChannelID = outboundProcessing.getCommunicationChannel();
                break;
            }
        }
        return communicationChannelID;
    }

    /**
     * Copies the header with only the sender component replaced by *; the five builders below do
     * the same for the fields in their names, always keeping interface name and namespace.
     */
    private MessageHeaderID buildWildcardWithAnySenderComponent(MessageHeaderID messageHeaderID) {
        MessageHeaderID wildcardMessageHeaderID = new MessageHeaderID();
        wildcardMessageHeaderID.setSenderPartyID(messageHeaderID.getSenderPartyID());
        wildcardMessageHeaderID.setSenderComponentID("*");
        wildcardMessageHeaderID.setInterfaceName(messageHeaderID.getInterfaceName());
        wildcardMessageHeaderID.setInterfaceNamespace(messageHeaderID.getInterfaceNamespace());
        wildcardMessageHeaderID.setReceiverPartyID(messageHeaderID.getReceiverPartyID());
        wildcardMessageHeaderID.setReceiverComponentID(messageHeaderID.getReceiverComponentID());
        return wildcardMessageHeaderID;
    }

    private MessageHeaderID buildWildcardWithAnySenderPartyAndSenderComponent(MessageHeaderID messageHeaderID) {
        MessageHeaderID wildcardMessageHeaderID = new MessageHeaderID();
        wildcardMessageHeaderID.setSenderPartyID("*");
        wildcardMessageHeaderID.setSenderComponentID("*");
        wildcardMessageHeaderID.setInterfaceName(messageHeaderID.getInterfaceName());
        wildcardMessageHeaderID.setInterfaceNamespace(messageHeaderID.getInterfaceNamespace());
        wildcardMessageHeaderID.setReceiverPartyID(messageHeaderID.getReceiverPartyID());
        wildcardMessageHeaderID.setReceiverComponentID(messageHeaderID.getReceiverComponentID());
        return wildcardMessageHeaderID;
    }

    private MessageHeaderID buildWildcardWithAnySenderComponentAndReceiverComponent(MessageHeaderID messageHeaderID) {
        MessageHeaderID wildcardMessageHeaderID = new MessageHeaderID();
        wildcardMessageHeaderID.setSenderPartyID(messageHeaderID.getSenderPartyID());
        wildcardMessageHeaderID.setSenderComponentID("*");
        wildcardMessageHeaderID.setInterfaceName(messageHeaderID.getInterfaceName());
        wildcardMessageHeaderID.setInterfaceNamespace(messageHeaderID.getInterfaceNamespace());
        wildcardMessageHeaderID.setReceiverPartyID(messageHeaderID.getReceiverPartyID());
        wildcardMessageHeaderID.setReceiverComponentID("*");
        return wildcardMessageHeaderID;
    }

    private MessageHeaderID buildWildcardWithAnySenderPartyAndSenderComponentAndReceiverComponent(MessageHeaderID messageHeaderID) {
        MessageHeaderID wildcardMessageHeaderID = new MessageHeaderID();
        wildcardMessageHeaderID.setSenderPartyID("*");
        wildcardMessageHeaderID.setSenderComponentID("*");
        wildcardMessageHeaderID.setInterfaceName(messageHeaderID.getInterfaceName());
        wildcardMessageHeaderID.setInterfaceNamespace(messageHeaderID.getInterfaceNamespace());
        wildcardMessageHeaderID.setReceiverPartyID(messageHeaderID.getReceiverPartyID());
        wildcardMessageHeaderID.setReceiverComponentID("*");
        return wildcardMessageHeaderID;
    }

    private MessageHeaderID buildWildcardWithAnySenderComponentAndReceiverPartyAndReceiverComponent(MessageHeaderID messageHeaderID) {
        MessageHeaderID wildcardMessageHeaderID = new MessageHeaderID();
        wildcardMessageHeaderID.setSenderPartyID(messageHeaderID.getSenderPartyID());
        wildcardMessageHeaderID.setSenderComponentID("*");
        wildcardMessageHeaderID.setInterfaceName(messageHeaderID.getInterfaceName());
        wildcardMessageHeaderID.setInterfaceNamespace(messageHeaderID.getInterfaceNamespace());
        wildcardMessageHeaderID.setReceiverPartyID("*");
        wildcardMessageHeaderID.setReceiverComponentID("*");
        return wildcardMessageHeaderID;
    }

    private MessageHeaderID buildWildcardWithAnySenderPartyAndSenderComponentAndReceiverPartyAndReceiverComponent(MessageHeaderID messageHeaderID) {
        MessageHeaderID wildcardMessageHeaderID = new MessageHeaderID();
        wildcardMessageHeaderID.setSenderPartyID("*");
        wildcardMessageHeaderID.setSenderComponentID("*");
        wildcardMessageHeaderID.setInterfaceName(messageHeaderID.getInterfaceName());
        wildcardMessageHeaderID.setInterfaceNamespace(messageHeaderID.getInterfaceNamespace());
        wildcardMessageHeaderID.setReceiverPartyID("*");
        wildcardMessageHeaderID.setReceiverComponentID("*");
        return wildcardMessageHeaderID;
    }

    /**
     * Writes the link on both sides: the agreement stores the ICO id and takes over the ICO's
     * scenario id in both places, and the ICO records the agreement id and is offered the
     * agreement's processing type. The ICO's related agreement set exists because
     * updateCorrelationBetweenWildcardICOsAndSA reset it for every sender-side wildcard ICO.
     */
    private void setCorrelationBetweenSAandICO(IntegrationObject saIntegrationObject, IntegrationObject icoIntegrationObject) {
        ProIntegrationObjectData saProIntegrationObjectData = saIntegrationObject.getConcreteObjectData(ProIntegrationObjectData.class);
        ProIntegrationObjectData icoProIntegrationObjectData = icoIntegrationObject.getConcreteObjectData(ProIntegrationObjectData.class);

        saProIntegrationObjectData.getDeserializedAdditionalData().setRelatedWildcardIco(icoIntegrationObject.getId());
        saProIntegrationObjectData.setScenarioId(icoProIntegrationObjectData.getDeserializedAdditionalData().getScenarioId());
        saProIntegrationObjectData.getDeserializedAdditionalData().setScenarioId(icoProIntegrationObjectData.getDeserializedAdditionalData().getScenarioId());

        ProIntegrationObjectData.AdditionalData icoDeserializedAdditionalData = icoProIntegrationObjectData.getDeserializedAdditionalData();
        icoDeserializedAdditionalData.getRelatedAgreementIds().add(saIntegrationObject.getId());

        icoProIntegrationObjectData.updateScenarioProcessingTypeIfAllowed(saProIntegrationObjectData.getDeserializedAdditionalData().getScenarioProcessingType());

        log.debug("SA <-> ICO correlation (headers): {} <-> {}", buildIcoNameWithInterface(saProIntegrationObjectData.getHeader()), buildIcoNameWithInterface(icoProIntegrationObjectData.getHeader()));
        log.debug("SA <-> ICO correlation (ids): {} <-> {}", saIntegrationObject.getId(), icoIntegrationObject.getId());
    }

    /**
     * Adds the ICO id to the agreement's related set and the agreement id to the ICO's; here the
     * processing type flows from ICO to agreement, the reverse of the sender agreement case.
     */
    private void setCorrelationBetweenRAandICO(IntegrationObject raIntegrationObject, IntegrationObject icoIntegrationObject) {
        ProIntegrationObjectData raProIntegrationObjectData = raIntegrationObject.getConcreteObjectData(ProIntegrationObjectData.class);
        ProIntegrationObjectData icoProIntegrationObjectData = icoIntegrationObject.getConcreteObjectData(ProIntegrationObjectData.class);

        raProIntegrationObjectData.getDeserializedAdditionalData().getRelatedWildcardIcos().add(icoIntegrationObject.getId());

        raProIntegrationObjectData.updateScenarioProcessingTypeIfAllowed(icoProIntegrationObjectData.getDeserializedAdditionalData().getScenarioProcessingType());
        ProIntegrationObjectData.AdditionalData icoDeserializedAdditionalData = icoProIntegrationObjectData.getDeserializedAdditionalData();
        icoDeserializedAdditionalData.getRelatedAgreementIds().add(raIntegrationObject.getId());

        log.debug("RA <-> ICO correlation (headers): {} <-> {}", buildIcoNameWithInterface(raProIntegrationObjectData.getHeader()), buildIcoNameWithInterface(icoProIntegrationObjectData.getHeader()));
        log.debug("RA <-> ICO correlation (ids): {} <-> {}", raIntegrationObject.getId(), icoIntegrationObject.getId());
    }

    /**
     * Latest non-deleted sender and receiver agreement tracked objects of the agent, fetched in
     * one query.
     */
    private List<TrackedObject> getSaAndRaTrackedObjects(Agent agent) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        trackedObjectSearchCriteria.setAgentId(agent.getId());
        trackedObjectSearchCriteria.setObjectTypes(
            Arrays.asList(TrackedObjectType.SENDER_AGREEMENT, TrackedObjectType.RECEIVER_AGREEMENT)
        );
        trackedObjectSearchCriteria.setIsLastObjects(true);
        trackedObjectSearchCriteria.setIsDeleted(false);

        return trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, true);
    }

    /**
     * Parses the six-field name as getMessageHeaderIDToTrackedObjectMap does and returns the
     * header hash, which equals the hash stored on the integration object created from the same
     * header.
     */
    private String buildSaOrArHash(TrackedObject trackedObject) {
        String[] headerParts = StringUtils.splitPreserveAllTokens(trackedObject.getName(), "|");
        MessageHeaderID messageHeaderID = MessageHeaderID.builder()
            .senderPartyID(headerParts[0])
            .senderComponentID(headerParts[1])
            .interfaceName(headerParts[2])
            .interfaceNamespace(headerParts[3])
            .receiverPartyID(headerParts[4])
            .receiverComponentID(headerParts[5])
            .build();
        return messageHeaderID.hash();
    }

    /**
     * Non-deleted integration objects of the agent whose hash is one of the agreement hashes, with
     * object data loaded.
     */
    private List<IntegrationObject> getSaAndRaIntegrationObjects(Agent agent, Map<String, TrackedObject> hashToTrackedObjectMap) {
        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(agent.getOrganizationId());
        integrationObjectSearchCriteria.setAgentId(agent.getId());
        integrationObjectSearchCriteria.setIntegrationObjectHashes(new ArrayList<>(hashToTrackedObjectMap.keySet()));
        integrationObjectSearchCriteria.setDeleted(false);
        integrationObjectSearchCriteria.setInitObjectData(true);

        return integrationObjectService.searchByCriteria(integrationObjectSearchCriteria, true);
    }

    /**
     * An agreement contributes its single relatedWildcardIco when set, otherwise its
     * relatedWildcardIcos set, stored in the map by reference. Agreements with neither get no
     * entry and produce no links.
     */
    private void collectWildcardIcos(
        List<IntegrationObject> agreementIntegrationObjects,
        Set<String> allWildcardIcoIds,
        Map<String, Set<String>> hashToWildcardIcoIds
    ) {
        for (IntegrationObject agreementIntegrationObject : agreementIntegrationObjects) {
            ProIntegrationObjectData proIntegrationObjectData = agreementIntegrationObject.getConcreteObjectData(ProIntegrationObjectData.class);
            String relatedWildcardIco = proIntegrationObjectData.getDeserializedAdditionalData().getRelatedWildcardIco();
            if (relatedWildcardIco != null) {
                allWildcardIcoIds.add(relatedWildcardIco);
                hashToWildcardIcoIds.put(agreementIntegrationObject.getHash(), new HashSet<>(Collections.singletonList(relatedWildcardIco)));
            } else {
                Set<String> relatedWildcardIcos = proIntegrationObjectData.getDeserializedAdditionalData().getRelatedWildcardIcos();
                if (CollectionUtils.isNotEmpty(relatedWildcardIcos)) {
                    allWildcardIcoIds.addAll(relatedWildcardIcos);
                    hashToWildcardIcoIds.put(agreementIntegrationObject.getHash(), relatedWildcardIcos);
                }
            }
        }
    }

    /**
     * Loads all referenced wildcard ICOs in one query, limited to the agent and to non-deleted
     * objects, so ids of deleted ICOs produce no link.
     */
    private List<IntegrationObject> getWildcardIntegrationObjects(Agent agent, Set<String> allWildcardIcoIds) {
        IntegrationObjectSearchCriteria wildcardIcosIntegrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(agent.getOrganizationId());
        wildcardIcosIntegrationObjectSearchCriteria.setAgentId(agent.getId());
        wildcardIcosIntegrationObjectSearchCriteria.setIntegrationObjectIds(new ArrayList<>(allWildcardIcoIds));
        wildcardIcosIntegrationObjectSearchCriteria.setDeleted(false);
        wildcardIcosIntegrationObjectSearchCriteria.setInitObjectData(true);

        return integrationObjectService.searchByCriteria(wildcardIcosIntegrationObjectSearchCriteria, true);
    }

    /**
     * Creates one link per agreement and correlated wildcard ICO found in the loaded map, built
     * from the ICO's tracked-object id and the agreement's tracked-object id; ids missing from the
     * map are skipped.
     */
    private List<TrackedObjectToTrackedObjectLink> buildTrackedObjectLinks(
        Map<String, TrackedObject> hashToTrackedObjectMap,
        Map<String, Set<String>> hashToWildcardIcoIds,
        Map<String, IntegrationObject> idToWildcardIntegrationObjectMap
    ) {
        List<TrackedObjectToTrackedObjectLink> trackedObjectToTrackedObjectLinks = new ArrayList<>();
        for (Entry<String, TrackedObject> entry : hashToTrackedObjectMap.entrySet()) {
            String hash = entry.getKey();
            TrackedObject agreementTrackedObject = entry.getValue();
            Set<String> wildcardIcoIds = hashToWildcardIcoIds.get(hash);
            if (CollectionUtils.isEmpty(wildcardIcoIds)) {
                continue;
            }
            for (String wildcardIcoId : wildcardIcoIds) {
                IntegrationObject wildcardIntegrationObject = idToWildcardIntegrationObjectMap.get(wildcardIcoId);
                if (wildcardIntegrationObject == null) {
                    continue;
                }
                ProIntegrationObjectData wildcardProIntegrationObjectData = wildcardIntegrationObject.getConcreteObjectData(ProIntegrationObjectData.class);
                TrackedObjectToTrackedObjectLink trackedObjectToTrackedObjectLink = new TrackedObjectToTrackedObjectLink(
                    wildcardProIntegrationObjectData.getDeserializedAdditionalData().getTrackedObjectId(),
                    agreementTrackedObject.getId()
                );
                trackedObjectToTrackedObjectLinks.add(trackedObjectToTrackedObjectLink);
            }
        }
        return trackedObjectToTrackedObjectLinks;
    }

    /**
     * Collects stored links that have any of the given agreement ids on either end.
     */
    private Set<TrackedObjectToTrackedObjectLink> getExistentTrackedObjectLinks(List<String> changedTrackedObjectIds) {
        Set<TrackedObjectToTrackedObjectLink> existentTrackedObjectLinks = new HashSet<>();
        existentTrackedObjectLinks.addAll(
            trackedObjectDao.getTrackedObjectToTrackedObjectLinksByParentIds(changedTrackedObjectIds, true)
        );
        existentTrackedObjectLinks.addAll(
            trackedObjectDao.getTrackedObjectToTrackedObjectLinksByChildIds(changedTrackedObjectIds, true)
        );
        return existentTrackedObjectLinks;
    }

    /**
     * Inserts each built link not already stored, as judged by equals on the link class, and logs
     * how many were added.
     */
    private void insertNewTrackedObjectLinks(
        List<TrackedObjectToTrackedObjectLink> trackedObjectToTrackedObjectLinks,
        Set<TrackedObjectToTrackedObjectLink> existentTrackedObjectLinks
    ) {
        int newAgreementLinksCount = 0;
        for (TrackedObjectToTrackedObjectLink trackedObjectToTrackedObjectLink : trackedObjectToTrackedObjectLinks) {
            if (!existentTrackedObjectLinks.contains(trackedObjectToTrackedObjectLink)) {
                batchTrackedObjectsMapper.addLinkToTrackedObject(trackedObjectToTrackedObjectLink);
                newAgreementLinksCount++;
            }
        }
        log.debug("{} new links between agreements and wildcard ICOs were added", newAgreementLinksCount);
    }
}
