/*
 * Loads the staged message payloads for one message tree and registers each loaded node as a
 * message entry. downloadMessagePayloads first loads the inbound 1st-stage message. It then picks
 * one of six tree walkers by retrieval way (PI message log or log module) and by scenario
 * processing type. Each walker reads AdapterFrameworkDataWrapper nodes level by level, obtains an
 * entry per chosen node from MessageEntriesCache, and asks PiMessagePayloadPollingProcessor to
 * load stage 2, 3 or 4 into it. The entries come back as a list that is appended to the caller's
 * list. The class keeps no state apart from the two injected collaborators.
 */
package com.garravan.irt.service.polling.pi;

import com.garravan.irt.common.dto.wspolling.IntegrationObjectPollingRequest;
import com.garravan.irt.common.dto.wspolling.MessageEntryPollingRequest;
import com.garravan.irt.common.dto.wspolling.MessagePollingResult;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.dto.ReceivedMessage;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.MessageProcessingStage;
import com.garravan.irt.common.model.enumeration.ProMessagesRetrievingWay;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.pro.adaptermessagemonitor.ws.AdapterFrameworkData;
import com.garravan.irt.pro.dto.prodcomponent.AdapterFrameworkDataWrapper;
import com.garravan.irt.pro.integration.jms.ProReceivedMessage;
import com.garravan.irt.pro.integration.util.PollingHttpClient;
import com.garravan.irt.service.polling.MessageEntriesCache;
import com.garravan.irt.util.ProMessagesRetrievingWayResolver;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class PiMessagePayloadsLoader {

    /**
     * Receives every load call made here: the inbound message, the 2nd, 3rd and 4th stage loads,
     * and the outbound message building and loading for aggregator tests. This class only decides
     * which tree node feeds which call and which entry receives the result.
     */
    private final PiMessagePayloadPollingProcessor piMessagePayloadPollingProcessor;
    /**
     * Source of the MessageEntryPollingRequest objects attached to tree nodes. Every walker
     * obtains its entries through getOrCreateMessageEntryPollingRequest, and load1stStageIfNeeds
     * writes its entry back with save.
     */
    private final MessageEntriesCache messageEntriesCache;

    /**
     * Constructor injection; Spring supplies both beans, and because the fields are final they are
     * set once here and never replaced.
     */
    public PiMessagePayloadsLoader(PiMessagePayloadPollingProcessor piMessagePayloadPollingProcessor,
                                   MessageEntriesCache messageEntriesCache) {
        this.piMessagePayloadPollingProcessor = piMessagePayloadPollingProcessor;
        this.messageEntriesCache = messageEntriesCache;
    }

    /**
     * Entry point for one tree. Results are appended to messageEntryPollingRequestList, which the
     * caller owns and which must be mutable; nothing is returned. needToDownload3rdStageMessages
     * reaches only the walkers for BEST_EFFORT and SYNC_ASYNC_BRIDGE; the other branches do not
     * receive it. inboundMessageId and testRunId pass through unchanged to every stage load.
     */
    public void downloadMessagePayloads(AdapterFrameworkDataWrapper adapterFrameworkDataWrapper,
                                        Agent agent,
                                        List<MessageEntryPollingRequest> messageEntryPollingRequestList,
                                        ReceivedMessage.Type messageType,
                                        ProcessingType scenarioProcessingType,
                                        IntegrationObjectPollingRequest integrationObjectPollingRequest,
                                        String ownerEntityId,
                                        String inboundMessageId,
                                        String testRunId,
                                        boolean needToDownload3rdStageMessages,
                                        String groupId,
                                        PollingHttpClient pollingHttpClient) {

        // The integration object is read once here, both for the resolver and, in the log-module
        // exactly-once case, for its test configuration.
        IntegrationObject integrationObject = integrationObjectPollingRequest.getIntegrationObject();
        // Selects the walker family. The flag is true only when the resolver returns
        // PI_MESSAGE_LOG for this agent and object; any other result, including null, takes the
        // log-module branch because equals on the constant returns false.
        boolean isPiMessageLog = ProMessagesRetrievingWay.PI_MESSAGE_LOG.equals(ProMessagesRetrievingWayResolver.resolve(agent, integrationObject));

        // The 1st-stage load runs before any walker. The inbound message is therefore loaded even
        // if a walker later throws, for example when an async sync bridge walker meets a root
        // without children. It returns null for TESTING_RESULT messages.
        MessageEntryPollingRequest messageEntryPollingRequestFor1stStage = load1stStageIfNeeds(
            adapterFrameworkDataWrapper,
            agent,
            messageType,
            integrationObjectPollingRequest,
            ownerEntityId,
            groupId,
            pollingHttpClient
        );

        // Both switches use arrow cases without a default. A processing type not named in any case
        // adds no entries, and a null scenarioProcessingType throws NullPointerException, as any
        // switch on a null enum does.
        if (isPiMessageLog) {
            switch (scenarioProcessingType) {
                case EXACTLY_ONCE, EXACTLY_ONCE_IN_ORDER -> {
                    List<MessageEntryPollingRequest> currentMessageEntryPollingRequestList = pollMessagesStages234UsingPiMessageLogForEOAndEOIO(
                        agent,
                        integrationObjectPollingRequest,
                        ownerEntityId,
                        adapterFrameworkDataWrapper,
                        messageType,
                        inboundMessageId,
                        testRunId,
                        groupId,
                        pollingHttpClient
                    );
                    // The walker builds its own list. addAll keeps the entries in walker order,
                    // after whatever the caller's list already held.
                    messageEntryPollingRequestList.addAll(currentMessageEntryPollingRequestList);
                }
                case ASYNC_SYNC_BRIDGE_EO, ASYNC_SYNC_BRIDGE_EOIO -> {
                    List<MessageEntryPollingRequest> currentMessageEntryPollingRequestList = pollMessagesStages234UsingPiMessageLogForAsyncSyncBridges(
                        agent,
                        integrationObjectPollingRequest,
                        ownerEntityId,
                        adapterFrameworkDataWrapper,
                        messageType,
                        inboundMessageId,
                        testRunId,
                        false,
                        groupId,
                        pollingHttpClient
                    );
                    messageEntryPollingRequestList.addAll(currentMessageEntryPollingRequestList);
                }
                case BEST_EFFORT, SYNC_ASYNC_BRIDGE -> {
                    List<MessageEntryPollingRequest> currentMessageEntryPollingRequestList = pollMessagesStages234UsingPiMessageLogForBE(
                        agent,
                        integrationObjectPollingRequest,
                        ownerEntityId,
                        adapterFrameworkDataWrapper,
                        messageType,
                        inboundMessageId,
                        testRunId,
                        needToDownload3rdStageMessages,
                        groupId,
                        pollingHttpClient
                    );
                    messageEntryPollingRequestList.addAll(currentMessageEntryPollingRequestList);
                }
            }
        } else {
            // The log-module branch mirrors the PI branch case by case. It calls the walkers that
            // pass the irtLogStage labels instead of AM and BI.
            switch (scenarioProcessingType) {
                case EXACTLY_ONCE, EXACTLY_ONCE_IN_ORDER -> {
                    // splitterScenarioIsUsed is true only when a test configuration exists and has
                    // runOnSenderScenario set. The null check keeps objects without a test
                    // configuration on the false path.
                    List<MessageEntryPollingRequest> currentMessageEntryPollingRequestList = pollMessagesStages234UsingLogModuleForEOAndEOIO(
                        agent,
                        integrationObjectPollingRequest,
                        ownerEntityId,
                        adapterFrameworkDataWrapper,
                        messageType,
                        inboundMessageId,
                        testRunId,
                        false,
                        groupId,
                        integrationObject.getTestConfiguration() != null && integrationObject.getTestConfiguration().isRunOnSenderScenario(),
                        pollingHttpClient
                    );
                    messageEntryPollingRequestList.addAll(currentMessageEntryPollingRequestList);
                }
                case ASYNC_SYNC_BRIDGE_EO, ASYNC_SYNC_BRIDGE_EOIO -> {
                    List<MessageEntryPollingRequest> currentMessageEntryPollingRequestList = pollMessagesStages234UsingLogModuleForAsyncSyncBridges(
                        agent,
                        integrationObjectPollingRequest,
                        ownerEntityId,
                        adapterFrameworkDataWrapper,
                        messageType,
                        inboundMessageId,
                        testRunId,
                        false,
                        groupId,
                        pollingHttpClient
                    );
                    messageEntryPollingRequestList.addAll(currentMessageEntryPollingRequestList);
                }
                case BEST_EFFORT, SYNC_ASYNC_BRIDGE -> {
                    List<MessageEntryPollingRequest> currentMessageEntryPollingRequestList = pollMessagesStages234UsingLogModuleForBE(
                        agent,
                        integrationObjectPollingRequest,
                        ownerEntityId,
                        adapterFrameworkDataWrapper,
                        messageType,
                        inboundMessageId,
                        testRunId,
                        needToDownload3rdStageMessages,
                        groupId,
                        pollingHttpClient
                    );
                    messageEntryPollingRequestList.addAll(currentMessageEntryPollingRequestList);
                }
            }
        }
        // Appends the 1st-stage entry last, unless an entry with the same messageEntryId is
        // already in the list; the scan also covers entries the caller placed there before this
        // call. Example: if the walker returned an entry whose id equals the 1st-stage id, the
        // list stays as the walker built it; otherwise the 1st-stage entry becomes the final
        // element. getMessageEntryId is called on each listed entry, so each needs a non-null id.
        if (messageEntryPollingRequestFor1stStage != null) {
            boolean addedMessageEntryPollingRequestFor1stStage = false;
            for (MessageEntryPollingRequest messageEntryPollingRequest : messageEntryPollingRequestList) {
                if (messageEntryPollingRequest.getMessageEntryId().equals(messageEntryPollingRequestFor1stStage.getMessageEntryId())) {
                    addedMessageEntryPollingRequestFor1stStage = true;
                    break;
                }
            }
            if (!addedMessageEntryPollingRequestFor1stStage) {
                messageEntryPollingRequestList.add(messageEntryPollingRequestFor1stStage);
            }
        }
    }

    /**
     * Loads the inbound message for the tree root unless the message type is TESTING_RESULT. In
     * that case it does nothing and returns null. The method is package-private, so other classes
     * in this package can trigger the 1st-stage load on its own.
     */
    MessageEntryPollingRequest load1stStageIfNeeds(AdapterFrameworkDataWrapper adapterFrameworkDataWrapper,
                                                   Agent agent,
                                                   ReceivedMessage.Type messageType,
                                                   IntegrationObjectPollingRequest integrationObjectPollingRequest,
                                                   String ownerEntityId,
                                                   String groupId,
                                                   PollingHttpClient pollingHttpClient) {
        // TESTING_RESULT messages skip both the inbound load and the cache. Because equals is
        // called on the constant, a null messageType takes the load path.
        if (ReceivedMessage.Type.TESTING_RESULT.equals(messageType)) {
            return null;
        }
        // The entry is requested with the root's AdapterFrameworkData, the integration object id
        // and the owner, the same arguments the walkers use for the root node.
        MessageEntryPollingRequest messageEntryPollingRequestFor1stStage = messageEntriesCache.getOrCreateMessageEntryPollingRequest(
            adapterFrameworkDataWrapper.getAdapterFrameworkData(), integrationObjectPollingRequest.getIntegrationObject().getId(), ownerEntityId);

        piMessagePayloadPollingProcessor.loadInboundMessage(
            integrationObjectPollingRequest,
            ownerEntityId,
            adapterFrameworkDataWrapper.getAdapterFrameworkData(),
            groupId,
            agent,
            messageType,
            messageEntryPollingRequestFor1stStage,
            pollingHttpClient
        );
        // The save happens after loadInboundMessage returns, so the cache is written after the
        // processor has worked on the entry. If the load throws, no save happens and the caller
        // sees the exception.
        messageEntriesCache.save(messageEntryPollingRequestFor1stStage);
        return messageEntryPollingRequestFor1stStage;
    }

    /**
     * Walker for exactly-once scenarios read from the PI message log. It loads only stage 2, on
     * one or two levels of the tree. The root counts when it has no children, or when none of its
     * children has children; every direct child always counts. Example: root R with leaf children
     * C1 and C2 yields [R, C1, C2] and three 2nd-stage loads. If C1 had a child, R is skipped and
     * the result is [C1, C2]. Grandchildren are never visited.
     */
    private List<MessageEntryPollingRequest> pollMessagesStages234UsingPiMessageLogForEOAndEOIO(Agent agent,
                                                                                                 IntegrationObjectPollingRequest integrationObjectPollingRequest,
                                                                                                 String ownerEntityId,
                                                                                                 AdapterFrameworkDataWrapper adapterFrameworkDataWrapper,
                                                                                                 ReceivedMessage.Type proReceivedMessageType,
                                                                                                 String inboundMessageId,
                                                                                                 String testRunId,
                                                                                                 String groupId,
                                                                                                 PollingHttpClient pollingHttpClient) {
        String integrationObjectId = integrationObjectPollingRequest.getIntegrationObject().getId();
        // A fresh list per call. The caller's list receives these entries only through the addAll
        // in downloadMessagePayloads.
        List<MessageEntryPollingRequest> messageEntryPollingRequestList = new ArrayList<>();

        List<AdapterFrameworkDataWrapper> adapterFrameworkDataWrapperChildren = adapterFrameworkDataWrapper.getChildren();

        // CollectionUtils.isEmpty treats a null children list like an empty one, so a leaf root
        // takes this branch either way.
        if (CollectionUtils.isEmpty(adapterFrameworkDataWrapperChildren)) {
            MessageEntryPollingRequest messageEntryPollingRequest = messageEntriesCache.getOrCreateMessageEntryPollingRequest(adapterFrameworkDataWrapper.getAdapterFrameworkData(),
                integrationObjectId, ownerEntityId);
            messageEntryPollingRequestList.add(messageEntryPollingRequest);

            // Every load2ndStageMessage, load3dStageMessage and load4thStageMessage call in this
            // class receives a freshly generated UUID.randomUUID string, so no two calls share
            // that argument.
            piMessagePayloadPollingProcessor.load2ndStageMessage(
                integrationObjectPollingRequest,
                ownerEntityId,
                adapterFrameworkDataWrapper.getAdapterFrameworkData(),
                groupId,
                agent,
                "AM",
                UUID.randomUUID().toString(),
                proReceivedMessageType,
                inboundMessageId,
                testRunId,
                messageEntryPollingRequest,
                pollingHttpClient
            );
        } else {
            // The root is loaded alongside its children only when the tree is exactly two levels
            // deep.
            if (!checkIfAdapterFrameworkDataWrapperHas3rdLevel(adapterFrameworkDataWrapper)) {
                MessageEntryPollingRequest messageEntryPollingRequest = messageEntriesCache.getOrCreateMessageEntryPollingRequest(adapterFrameworkDataWrapper.getAdapterFrameworkData(),
                    integrationObjectId, ownerEntityId);
                messageEntryPollingRequestList.add(messageEntryPollingRequest);

                piMessagePayloadPollingProcessor.load2ndStageMessage(
                    integrationObjectPollingRequest,
                    ownerEntityId,
                    adapterFrameworkDataWrapper.getAdapterFrameworkData(),
                    groupId,
                    agent,
                    "AM",
                    UUID.randomUUID().toString(),
                    proReceivedMessageType,
                    inboundMessageId,
                    testRunId,
                    messageEntryPollingRequest,
                    pollingHttpClient
                );
            }
            // Children are visited in list order, so the result order follows the wrapper's
            // children order, after the root when the root was included.
            for (AdapterFrameworkDataWrapper childAdapterFrameworkDataWrapper : adapterFrameworkDataWrapperChildren) {
                MessageEntryPollingRequest childMessageEntryPollingRequest = messageEntriesCache.getOrCreateMessageEntryPollingRequest(childAdapterFrameworkDataWrapper.getAdapterFrameworkData(),
                    integrationObjectId, ownerEntityId);
                messageEntryPollingRequestList.add(childMessageEntryPollingRequest);

                piMessagePayloadPollingProcessor.load2ndStageMessage(
                    integrationObjectPollingRequest,
                    ownerEntityId,
                    childAdapterFrameworkDataWrapper.getAdapterFrameworkData(),
                    groupId,
                    agent,
                    "AM",
                    UUID.randomUUID().toString(),
                    proReceivedMessageType,
                    inboundMessageId,
                    testRunId,
                    childMessageEntryPollingRequest,
                    pollingHttpClient
                );
            }
        }
        return messageEntryPollingRequestList;
    }

    /**
     * Walker for async/sync bridge scenarios read from the PI message log. The root must have
     * children; otherwise ApplicationException is thrown before any entry is created. The shape of
     * the tree decides the rest. testSeparately hands the level-2 nodes to the generic handler.
     * Otherwise there are three paths: one level-2 node, several receiver-split level-2 nodes, or
     * several level-2 nodes sharing one receiver. needToDownload3dStageMessages gates only the
     * load3dStageMessage calls.
     */
    private List<MessageEntryPollingRequest> pollMessagesStages234UsingPiMessageLogForAsyncSyncBridges(Agent agent,
                                                                                                       IntegrationObjectPollingRequest integrationObjectPollingRequest,
                                                                                                       String ownerEntityId,
                                                                                                       AdapterFrameworkDataWrapper afdwLevel1,
                                                                                                       ReceivedMessage.Type proReceivedMessageType,
                                                                                                       String inboundMessageId,
                                                                                                       String testRunId,
                                                                                                       boolean needToDownload3dStageMessages,
                                                                                                       String groupId,
                                                                                                       PollingHttpClient pollingHttpClient) {

        String integrationObjectId = integrationObjectPollingRequest.getIntegrationObject().getId();

        List<MessageEntryPollingRequest> messageEntryPollingRequestList = new ArrayList<>();

        List<AdapterFrameworkDataWrapper> afdwLevel2List = afdwLevel1.getChildren();
        if (CollectionUtils.isEmpty(afdwLevel2List)) {
            throw new ApplicationException("Unexpected configuration of async sync bridge!");
        }

        // The root entry is added before the branch is chosen. It is therefore in the result on
        // every path, including testSeparately, even where it receives no stage load.
        MessageEntryPollingRequest meprLevel1 = messageEntriesCache.getOrCreateMessageEntryPollingRequest(afdwLevel1.getAdapterFrameworkData(),
            integrationObjectId, ownerEntityId);
        messageEntryPollingRequestList.add(meprLevel1);

        // testSeparately comes from the additional data of the object's ProIntegrationObjectData.
        // The chain dereferences each step without a null check, so that data must be present for
        // this object.
        boolean testSeparately = integrationObjectPollingRequest.getIntegrationObject().getConcreteObjectData(ProIntegrationObjectData.class)
                .getDeserializedAdditionalData().isTestSeparately();

        if (testSeparately) {
            // In this mode the root gets no 2nd-stage load. The handler treats the root as parent
            // and the level-2 nodes as its children, so stage 4 lands either on the root or on
            // each level-2 node.
            handleAfdwLevel3ListForPiMessageLog(agent, integrationObjectPollingRequest, ownerEntityId, proReceivedMessageType, inboundMessageId,
                    testRunId, groupId, pollingHttpClient, integrationObjectId, messageEntryPollingRequestList, afdwLevel1,
                    meprLevel1, afdwLevel2List);
        } else {
            // Single level-2 node: the root loads stage 2, and the level-2 node carries stage 3
            // and, unless its own children are split across receivers, stage 4.
            if (afdwLevel2List.size() == 1) {
                piMessagePayloadPollingProcessor.load2ndStageMessage(
                        integrationObjectPollingRequest,
                        ownerEntityId,
                        afdwLevel1.getAdapterFrameworkData(),
                        groupId,
                        agent,
                        "AM",
                        UUID.randomUUID().toString(),
                        proReceivedMessageType,
                        inboundMessageId,
                        testRunId,
                        meprLevel1,
                        pollingHttpClient
                );

                // get(0) cannot fail here because this branch requires exactly one level-2 node.
                AdapterFrameworkDataWrapper afdwLevel2 = afdwLevel2List.get(0);
                MessageEntryPollingRequest meprLevel2 = messageEntriesCache.getOrCreateMessageEntryPollingRequest(afdwLevel2.getAdapterFrameworkData(),
                        integrationObjectId, ownerEntityId);
                messageEntryPollingRequestList.add(meprLevel2);

                // The optional stage 3 lands on the same entry that stage 4 may use later, and it
                // is always loaded before that.
                if (needToDownload3dStageMessages) {
                    piMessagePayloadPollingProcessor.load3dStageMessage(
                            integrationObjectPollingRequest,
                            ownerEntityId,
                            afdwLevel2.getAdapterFrameworkData(),
                            groupId,
                            agent,
                            "BI",
                            UUID.randomUUID().toString(),
                            proReceivedMessageType,
                            inboundMessageId,
                            testRunId,
                            meprLevel2,
                            pollingHttpClient
                    );
                }

                // The level-3 children decide which node holds stage 4. With no children, it is
                // the level-2 node. With a receiver split and one child, it is that child. With a
                // receiver split and several children, each child goes through the handler with
                // its own children. With a shared receiver, it is the level-2 node again, and the
                // level-3 nodes get no entries.
                List<AdapterFrameworkDataWrapper> afdwLevel3List = afdwLevel2.getChildren();
                if (CollectionUtils.isEmpty(afdwLevel3List)) {
                    piMessagePayloadPollingProcessor.load4thStageMessage(
                            integrationObjectPollingRequest,
                            ownerEntityId,
                            afdwLevel2.getAdapterFrameworkData(),
                            groupId,
                            agent,
                            "AM",
                            UUID.randomUUID().toString(),
                            proReceivedMessageType,
                            inboundMessageId,
                            testRunId,
                            meprLevel2,
                            pollingHttpClient
                    );
                } else {
                    // isItReceiverSplit returns true for a one-element list, since one key equals
                    // one node. That is why the size check follows inside this branch rather than
                    // before it.
                    if (isItReceiverSplit(afdwLevel3List)) {
                        if (afdwLevel3List.size() == 1) {
                            AdapterFrameworkDataWrapper afdwLevel3 = afdwLevel3List.get(0);
                            MessageEntryPollingRequest meprLevel3 = messageEntriesCache.getOrCreateMessageEntryPollingRequest(afdwLevel3.getAdapterFrameworkData(),
                                    integrationObjectId, ownerEntityId);
                            messageEntryPollingRequestList.add(meprLevel3);

                            piMessagePayloadPollingProcessor.load4thStageMessage(
                                    integrationObjectPollingRequest,
                                    ownerEntityId,
                                    afdwLevel3.getAdapterFrameworkData(),
                                    groupId,
                                    agent,
                                    "AM",
                                    UUID.randomUUID().toString(),
                                    proReceivedMessageType,
                                    inboundMessageId,
                                    testRunId,
                                    meprLevel3,
                                    pollingHttpClient
                            );
                        } else {
                            // Each level-3 node gets an entry first; the handler then decides
                            // whether stage 4 lands on it or on its own children.
                            for (AdapterFrameworkDataWrapper afdwLevel3 : afdwLevel3List) {
                                MessageEntryPollingRequest meprLevel3 = messageEntriesCache.getOrCreateMessageEntryPollingRequest(afdwLevel3.getAdapterFrameworkData(),
                                        integrationObjectId, ownerEntityId);
                                messageEntryPollingRequestList.add(meprLevel3);

                                List<AdapterFrameworkDataWrapper> afdwLevel4List = afdwLevel3.getChildren();
                                handleAfdwLevel3ListForPiMessageLog(agent, integrationObjectPollingRequest, ownerEntityId, proReceivedMessageType,
                                        inboundMessageId, testRunId, groupId, pollingHttpClient, integrationObjectId, messageEntryPollingRequestList,
                                        afdwLevel3, meprLevel3, afdwLevel4List);
                            }
                        }
                    } else {
                        piMessagePayloadPollingProcessor.load4thStageMessage(
                                integrationObjectPollingRequest,
                                ownerEntityId,
                                afdwLevel2.getAdapterFrameworkData(),
                                groupId,
                                agent,
                                "AM",
                                UUID.randomUUID().toString(),
                                proReceivedMessageType,
                                inboundMessageId,
                                testRunId,
                                meprLevel2,
                                pollingHttpClient
                        );
                    }
                }
            } else if (isItReceiverSplit(afdwLevel2List)) {
                // Several level-2 nodes with distinct receivers: each gets an entry and its own
                // 2nd-stage load. Its children are read without an emptiness check, so each
                // level-2 node here needs a non-null children list.
                for (AdapterFrameworkDataWrapper afdwLevel2 : afdwLevel2List) {
                    MessageEntryPollingRequest meprLevel2 = messageEntriesCache.getOrCreateMessageEntryPollingRequest(afdwLevel2.getAdapterFrameworkData(),
                            integrationObjectId, ownerEntityId);
                    messageEntryPollingRequestList.add(meprLevel2);

                    piMessagePayloadPollingProcessor.load2ndStageMessage(
                            integrationObjectPollingRequest,
                            ownerEntityId,
                            afdwLevel2.getAdapterFrameworkData(),
                            groupId,
                            agent,
                            "AM",
                            UUID.randomUUID().toString(),
                            proReceivedMessageType,
                            inboundMessageId,
                            testRunId,
                            meprLevel2,
                            pollingHttpClient
                    );

                    List<AdapterFrameworkDataWrapper> afdwLevel3List = afdwLevel2.getChildren();

                    // With one level-3 child, that child carries the optional stage 3, and the
                    // handler places stage 4 on it or on its children. With several, each level-3
                    // node is only passed through and gets no entry.
                    if (afdwLevel3List.size() == 1) {
                        AdapterFrameworkDataWrapper afdwLevel3 = afdwLevel3List.get(0);
                        MessageEntryPollingRequest meprLevel3 = messageEntriesCache.getOrCreateMessageEntryPollingRequest(afdwLevel3.getAdapterFrameworkData(),
                                integrationObjectId, ownerEntityId);
                        messageEntryPollingRequestList.add(meprLevel3);
                        if (needToDownload3dStageMessages) {
                            piMessagePayloadPollingProcessor.load3dStageMessage(
                                    integrationObjectPollingRequest,
                                    ownerEntityId,
                                    afdwLevel3.getAdapterFrameworkData(),
                                    groupId,
                                    agent,
                                    "BI",
                                    UUID.randomUUID().toString(),
                                    proReceivedMessageType,
                                    inboundMessageId,
                                    testRunId,
                                    meprLevel3,
                                    pollingHttpClient
                            );
                        }
                        List<AdapterFrameworkDataWrapper> afdwLevel4List = afdwLevel3.getChildren();
                        handleAfdwLevel3ListForPiMessageLog(agent, integrationObjectPollingRequest, ownerEntityId, proReceivedMessageType,
                                inboundMessageId, testRunId, groupId, pollingHttpClient, integrationObjectId, messageEntryPollingRequestList,
                                afdwLevel3, meprLevel3, afdwLevel4List);
                    } else {
                        for (AdapterFrameworkDataWrapper afdwLevel3 : afdwLevel3List) {
                            List<AdapterFrameworkDataWrapper> afdwLevel4List = afdwLevel3.getChildren();

                            // Only the first level-4 child of each level-3 node is read, so each
                            // level-3 node here must have at least one child; further siblings are
                            // not visited.
                            AdapterFrameworkDataWrapper afdwLevel4 = afdwLevel4List.get(0);
                            MessageEntryPollingRequest meprLevel4 = messageEntriesCache.getOrCreateMessageEntryPollingRequest(afdwLevel4.getAdapterFrameworkData(),
                                    integrationObjectId, ownerEntityId);
                            messageEntryPollingRequestList.add(meprLevel4);
                            if (needToDownload3dStageMessages) {
                                piMessagePayloadPollingProcessor.load3dStageMessage(
                                        integrationObjectPollingRequest,
                                        ownerEntityId,
                                        afdwLevel4.getAdapterFrameworkData(),
                                        groupId,
                                        agent,
                                        "BI",
                                        UUID.randomUUID().toString(),
                                        proReceivedMessageType,
                                        inboundMessageId,
                                        testRunId,
                                        meprLevel4,
                                        pollingHttpClient
                                );
                            }
                            List<AdapterFrameworkDataWrapper> afdwLevel5List = afdwLevel4.getChildren();
                            // Stage 4 goes to the level-4 node when it is a leaf. Otherwise each
                            // of its level-5 children gets its own entry and the load.
                            if (CollectionUtils.isEmpty(afdwLevel5List)) {
                                piMessagePayloadPollingProcessor.load4thStageMessage(
                                        integrationObjectPollingRequest,
                                        ownerEntityId,
                                        afdwLevel4.getAdapterFrameworkData(),
                                        groupId,
                                        agent,
                                        "AM",
                                        UUID.randomUUID().toString(),
                                        proReceivedMessageType,
                                        inboundMessageId,
                                        testRunId,
                                        meprLevel4,
                                        pollingHttpClient
                                );
                            } else {
                                for (AdapterFrameworkDataWrapper afdwLevel5 : afdwLevel5List) {
                                    MessageEntryPollingRequest meprLevel5 = messageEntriesCache.getOrCreateMessageEntryPollingRequest(afdwLevel5.getAdapterFrameworkData(),
                                            integrationObjectId, ownerEntityId);
                                    messageEntryPollingRequestList.add(meprLevel5);
                                    piMessagePayloadPollingProcessor.load4thStageMessage(
                                            integrationObjectPollingRequest,
                                            ownerEntityId,
                                            afdwLevel5.getAdapterFrameworkData(),
                                            groupId,
                                            agent,
                                            "AM",
                                            UUID.randomUUID().toString(),
                                            proReceivedMessageType,
                                            inboundMessageId,
                                            testRunId,
                                            meprLevel5,
                                            pollingHttpClient
                                    );
                                }
                            }
                        }
                    }
                }
            } else {
                // Several level-2 nodes sharing one receiver: the root, not the level-2 nodes,
                // gets the 2nd-stage load, and the level-2 nodes get no entries.
                piMessagePayloadPollingProcessor.load2ndStageMessage(
                        integrationObjectPollingRequest,
                        ownerEntityId,
                        afdwLevel1.getAdapterFrameworkData(),
                        groupId,
                        agent,
                        "AM",
                        UUID.randomUUID().toString(),
                        proReceivedMessageType,
                        inboundMessageId,
                        testRunId,
                        meprLevel1,
                        pollingHttpClient
                );
                for (AdapterFrameworkDataWrapper afdwLevel2 : afdwLevel2List) {
                    List<AdapterFrameworkDataWrapper> afdwLevel3List = afdwLevel2.getChildren();

                    // As in the split branch, only the first child of each level-2 node is used,
                    // and that child must exist.
                    AdapterFrameworkDataWrapper afdwLevel3 = afdwLevel3List.get(0);
                    MessageEntryPollingRequest meprLevel3 = messageEntriesCache.getOrCreateMessageEntryPollingRequest(afdwLevel3.getAdapterFrameworkData(),
                            integrationObjectId, ownerEntityId);
                    messageEntryPollingRequestList.add(meprLevel3);
                    if (needToDownload3dStageMessages) {
                        piMessagePayloadPollingProcessor.load3dStageMessage(
                                integrationObjectPollingRequest,
                                ownerEntityId,
                                afdwLevel3.getAdapterFrameworkData(),
                                groupId,
                                agent,
                                "BI",
                                UUID.randomUUID().toString(),
                                proReceivedMessageType,
                                inboundMessageId,
                                testRunId,
                                meprLevel3,
                                pollingHttpClient
                        );
                    }
                    List<AdapterFrameworkDataWrapper> afdwLevel4List = afdwLevel3.getChildren();
                    handleAfdwLevel3ListForPiMessageLog(agent, integrationObjectPollingRequest, ownerEntityId, proReceivedMessageType,
                            inboundMessageId, testRunId, groupId, pollingHttpClient, integrationObjectId, messageEntryPollingRequestList,
                            afdwLevel3, meprLevel3, afdwLevel4List);
                }
            }
        }

        return messageEntryPollingRequestList;
    }

    /**
     * Places stage 4 for one parent node and its child list, at whatever depth the caller is
     * working; the parameter names show only the level-2 case. An empty or null child list loads
     * stage 4 on the parent's entry. Receiver-split children each get an entry and their own
     * 4th-stage load. Children sharing one receiver leave stage 4 on the parent and add no
     * entries. Example: parent P with children X and Y on different receiver services yields two
     * new entries and two loads; if X and Y share party and service, there is one load on P.
     */
    private void handleAfdwLevel3ListForPiMessageLog(
            Agent agent, IntegrationObjectPollingRequest integrationObjectPollingRequest, String ownerEntityId,
            ReceivedMessage.Type proReceivedMessageType, String inboundMessageId, String testRunId,
            String groupId, PollingHttpClient pollingHttpClient, String integrationObjectId,
            List<MessageEntryPollingRequest> messageEntryPollingRequestList, AdapterFrameworkDataWrapper afdwLevel2,
            MessageEntryPollingRequest meprLevel2, List<AdapterFrameworkDataWrapper> afdwLevel3List) {
        if (CollectionUtils.isEmpty(afdwLevel3List)) {
            piMessagePayloadPollingProcessor.load4thStageMessage(
                    integrationObjectPollingRequest,
                    ownerEntityId,
                    afdwLevel2.getAdapterFrameworkData(),
                    groupId,
                    agent,
                    "AM",
                    UUID.randomUUID().toString(),
                    proReceivedMessageType,
                    inboundMessageId,
                    testRunId,
                    meprLevel2,
                    pollingHttpClient
            );
        } else if (isItReceiverSplit(afdwLevel3List)) {
            // A single child also lands here, because isItReceiverSplit returns true for one node.
            for (AdapterFrameworkDataWrapper afdwLevel3 : afdwLevel3List) {
                MessageEntryPollingRequest meprLevel3 = messageEntriesCache.getOrCreateMessageEntryPollingRequest(afdwLevel3.getAdapterFrameworkData(),
                        integrationObjectId, ownerEntityId);
                messageEntryPollingRequestList.add(meprLevel3);
                piMessagePayloadPollingProcessor.load4thStageMessage(
                        integrationObjectPollingRequest,
                        ownerEntityId,
                        afdwLevel3.getAdapterFrameworkData(),
                        groupId,
                        agent,
                        "AM",
                        UUID.randomUUID().toString(),
                        proReceivedMessageType,
                        inboundMessageId,
                        testRunId,
                        meprLevel3,
                        pollingHttpClient
                );
            }
        } else {
            // Shared receiver: the children get no entries, and the parent's entry takes the one
            // 4th-stage load.
            piMessagePayloadPollingProcessor.load4thStageMessage(
                    integrationObjectPollingRequest,
                    ownerEntityId,
                    afdwLevel2.getAdapterFrameworkData(),
                    groupId,
                    agent,
                    "AM",
                    UUID.randomUUID().toString(),
                    proReceivedMessageType,
                    inboundMessageId,
                    testRunId,
                    meprLevel2,
                    pollingHttpClient
            );
        }
    }

    /**
     * Log-module counterpart of the PI exactly-once walker. It passes irtLogStage2, loads stage 2
     * only, and reaches one level deeper. The root is skipped when any child has children or when
     * splitterScenarioIsUsed is true. A leaf child gets an entry; a child with children is
     * replaced by its children. Example: root R with leaf child A and child B that has children B1
     * and B2 gives [A, B1, B2], and R is skipped because B has children. With all leaves and no
     * splitter flag, the result is [R, A, B].
     */
    private List<MessageEntryPollingRequest> pollMessagesStages234UsingLogModuleForEOAndEOIO(Agent agent,
                                                                                             IntegrationObjectPollingRequest integrationObjectPollingRequest,
                                                                                             String ownerEntityId,
                                                                                             AdapterFrameworkDataWrapper adapterFrameworkDataWrapper,
                                                                                             ReceivedMessage.Type proReceivedMessageType,
                                                                                             String inboundMessageId,
                                                                                             String testRunId,
                                                                                             boolean needToDownload3dStageMessages,
                                                                                             String groupId,
                                                                                             boolean splitterScenarioIsUsed,
                                                                                             PollingHttpClient pollingHttpClient) {
        String integrationObjectId = integrationObjectPollingRequest.getIntegrationObject().getId();
        List<MessageEntryPollingRequest> messageEntryPollingRequestList = new ArrayList<>();
        List<AdapterFrameworkDataWrapper> adapterFrameworkDataWrapperChildren = adapterFrameworkDataWrapper.getChildren();

        if (CollectionUtils.isEmpty(adapterFrameworkDataWrapperChildren)) {
            MessageEntryPollingRequest messageEntryPollingRequest = messageEntriesCache.getOrCreateMessageEntryPollingRequest(adapterFrameworkDataWrapper.getAdapterFrameworkData(),
                integrationObjectId, ownerEntityId);
            messageEntryPollingRequestList.add(messageEntryPollingRequest);

            piMessagePayloadPollingProcessor.load2ndStageMessage(
                integrationObjectPollingRequest,
                ownerEntityId,
                adapterFrameworkDataWrapper.getAdapterFrameworkData(),
                groupId,
                agent,
                "irtLogStage2",
                UUID.randomUUID().toString(),
                proReceivedMessageType,
                inboundMessageId,
                testRunId,
                messageEntryPollingRequest,
                pollingHttpClient
            );
        } else {

            // Both conditions must hold for the root to be loaded, so the splitter flag skips the
            // root even in a two-level tree.
            if (!checkIfAdapterFrameworkDataWrapperHas3rdLevel(adapterFrameworkDataWrapper) && !splitterScenarioIsUsed) {
                MessageEntryPollingRequest messageEntryPollingRequest = messageEntriesCache.getOrCreateMessageEntryPollingRequest(adapterFrameworkDataWrapper.getAdapterFrameworkData(),
                    integrationObjectId, ownerEntityId);
                messageEntryPollingRequestList.add(messageEntryPollingRequest);

                piMessagePayloadPollingProcessor.load2ndStageMessage(
                    integrationObjectPollingRequest,
                    ownerEntityId,
                    adapterFrameworkDataWrapper.getAdapterFrameworkData(),
                    groupId,
                    agent,
                    "irtLogStage2",
                    UUID.randomUUID().toString(),
                    proReceivedMessageType,
                    inboundMessageId,
                    testRunId,
                    messageEntryPollingRequest,
                    pollingHttpClient
                );
            }
            for (AdapterFrameworkDataWrapper childAdapterFrameworkDataWrapper : adapterFrameworkDataWrapperChildren) {
                List<AdapterFrameworkDataWrapper> adapterFrameworkDataWrapperGrandsons = childAdapterFrameworkDataWrapper.getChildren();
                // Grandchildren stand in for their parent, which then gets no entry. The method
                // goes no deeper, so great-grandchildren are not visited.
                if (CollectionUtils.isEmpty(adapterFrameworkDataWrapperGrandsons)) {
                    MessageEntryPollingRequest childMessageEntryPollingRequest = messageEntriesCache.getOrCreateMessageEntryPollingRequest(childAdapterFrameworkDataWrapper.getAdapterFrameworkData(),
                        integrationObjectId, ownerEntityId);
                    messageEntryPollingRequestList.add(childMessageEntryPollingRequest);

                    piMessagePayloadPollingProcessor.load2ndStageMessage(
                        integrationObjectPollingRequest,
                        ownerEntityId,
                        childAdapterFrameworkDataWrapper.getAdapterFrameworkData(),
                        groupId,
                        agent,
                        "irtLogStage2",
                        UUID.randomUUID().toString(),
                        proReceivedMessageType,
                        inboundMessageId,
                        testRunId,
                        childMessageEntryPollingRequest,
                        pollingHttpClient
                    );
                } else {
                    for (AdapterFrameworkDataWrapper grandsonAdapterFrameworkDataWrapper : adapterFrameworkDataWrapperGrandsons) {
                        MessageEntryPollingRequest grandsonMessageEntryPollingRequest = messageEntriesCache.getOrCreateMessageEntryPollingRequest(grandsonAdapterFrameworkDataWrapper.getAdapterFrameworkData(),
                            integrationObjectId, ownerEntityId);
                        messageEntryPollingRequestList.add(grandsonMessageEntryPollingRequest);

                        piMessagePayloadPollingProcessor.load2ndStageMessage(
                            integrationObjectPollingRequest,
                            ownerEntityId,
                            grandsonAdapterFrameworkDataWrapper.getAdapterFrameworkData(),
                            groupId,
                            agent,
                            "irtLogStage2",
                            UUID.randomUUID().toString(),
                            proReceivedMessageType,
                            inboundMessageId,
                            testRunId,
                            grandsonMessageEntryPollingRequest,
                            pollingHttpClient
                        );
                    }
                }
            }
        }
        return messageEntryPollingRequestList;
    }

    /**
     * Loads one outbound payload for an aggregator test and files it under the entry for
     * adapterFrameworkData, without walking any tree. It builds an outbound received-message
     * description and attaches the correlation regex and a fresh group id. It then loads the
     * payload through loadMessagePayload, links the result to the entry, and reports it to the
     * integration object polling request. The entry is returned to the caller.
     */
    public MessageEntryPollingRequest pollMessagesTestedWithAggregatorUsingLogModuleForEOAndEOIO(Agent agent,
                                                                                                 String outboundMessageCorrelationIdRegex,
                                                                                                 IntegrationObjectPollingRequest integrationObjectPollingRequest,
                                                                                                 AdapterFrameworkData adapterFrameworkData,
                                                                                                 ReceivedMessage.Type proReceivedMessageType,
                                                                                                 PollingHttpClient pollingHttpClient) {
        IntegrationObject integrationObject = integrationObjectPollingRequest.getIntegrationObject();

        // Direction is OUTBOUND and the stage is AFTER_SENDER_MAPPING. The label is irtLogStage2
        // when the resolver returns SAP_LOG_MODULE, and AM for any other way, including null.
        ProReceivedMessage proReceivedMessageOutbound = piMessagePayloadPollingProcessor.fillFieldsForProReceivedMessage(
            integrationObject.getObjectType(),
            null,
            adapterFrameworkData,
            null,
            proReceivedMessageType,
            Direction.OUTBOUND,
            ProMessagesRetrievingWay.SAP_LOG_MODULE.equals(ProMessagesRetrievingWayResolver.resolve(agent, integrationObject)) ? "irtLogStage2" : "AM",
            MessageProcessingStage.AFTER_SENDER_MAPPING,
            null,
            null
        );
        // A new random outbound group id is set on each call, so repeated calls never share one.
        proReceivedMessageOutbound.setOutboundGroupId(UUID.randomUUID().toString());
        proReceivedMessageOutbound.setOutboundMessageCorrelationIdRegex(outboundMessageCorrelationIdRegex);

        // The owner argument is null here, unlike in the tree walkers, which pass ownerEntityId;
        // the owner is set afterwards from the received message.
        MessageEntryPollingRequest messageEntryPollingRequest = messageEntriesCache.getOrCreateMessageEntryPollingRequest(adapterFrameworkData, integrationObject.getId(), null);

        // The processing type is read from the object's own data rather than passed in, and the
        // chain dereferences that data without null checks.
        ProcessingType scenarioProcessingType = integrationObjectPollingRequest.getIntegrationObject().getConcreteObjectData(ProIntegrationObjectData.class)
                .getDeserializedAdditionalData().getScenarioProcessingType();

        MessagePollingResult messagePollingResult = piMessagePayloadPollingProcessor.loadMessagePayload(
            agent,
            proReceivedMessageOutbound,
            scenarioProcessingType,
            pollingHttpClient
        );

        // The result is stamped with the entry id before it is added, so every result in the
        // entry's list points back to that entry.
        messagePollingResult.setMessageEntryId(messageEntryPollingRequest.getMessageEntryId());
        messageEntryPollingRequest.getMessagePollingResults().add(messagePollingResult);
        // The owner becomes the test run id held on the received message. The update call below
        // receives this value through getOwnerEntityId, so it must run after this line.
        messageEntryPollingRequest.setOwnerEntityId(proReceivedMessageOutbound.getTestRunId());
        integrationObjectPollingRequest.updateIntegrationPollingRequest(
            messageEntryPollingRequest,
            messageEntryPollingRequest.getOwnerEntityId(),
            proReceivedMessageType,
            messagePollingResult,
            null
        );
        return messageEntryPollingRequest;
    }

    /**
     * Log-module counterpart of the PI async/sync bridge walker, with the irtLogStage labels and
     * several structural differences. With one level-2 node, a single level-3 child holds stage 4
     * directly, and several level-3 children each go through the handler, with no receiver-split
     * test at that level. Receiver-split level-2 nodes reach down to level 6. When level-2 nodes
     * share one receiver, each level-2 node gets an entry and its own 2nd-stage load; the PI
     * variant gives that load to the root instead.
     */
    private List<MessageEntryPollingRequest> pollMessagesStages234UsingLogModuleForAsyncSyncBridges(Agent agent,
                                                                                                    IntegrationObjectPollingRequest integrationObjectPollingRequest,
                                                                                                    String ownerEntityId,
                                                                                                    AdapterFrameworkDataWrapper afdwLevel1,
                                                                                                    ReceivedMessage.Type proReceivedMessageType,
                                                                                                    String inboundMessageId,
                                                                                                    String testRunId,
                                                                                                    boolean needToDownload3dStageMessages,
                                                                                                    String groupId,
                                                                                                    PollingHttpClient pollingHttpClient) {

        String integrationObjectId = integrationObjectPollingRequest.getIntegrationObject().getId();

        List<MessageEntryPollingRequest> messageEntryPollingRequestList = new ArrayList<>();

        List<AdapterFrameworkDataWrapper> afdwLevel2List = afdwLevel1.getChildren();
        if (CollectionUtils.isEmpty(afdwLevel2List)) {
            throw new ApplicationException("Unexpected configuration of async sync bridge!");
        }

        // As in the PI variant, the root entry is created before branching and stays first in the
        // result.
        MessageEntryPollingRequest meprLevel1 = messageEntriesCache.getOrCreateMessageEntryPollingRequest(
                afdwLevel1.getAdapterFrameworkData(),
                integrationObjectId,
                ownerEntityId
        );
        messageEntryPollingRequestList.add(meprLevel1);

        boolean testSeparately = integrationObjectPollingRequest.getIntegrationObject().getConcreteObjectData(ProIntegrationObjectData.class)
                .getDeserializedAdditionalData().isTestSeparately();

        if (testSeparately) {
            // As in the PI walker, the root gets no 2nd-stage load here. The log-module handler
            // treats the level-2 nodes as children of the root, and unlike the PI handler it
            // records children even when they share a receiver.
            handleAfdwLevel4ListForSapLogModule(agent, integrationObjectPollingRequest, ownerEntityId, proReceivedMessageType, inboundMessageId,
                    testRunId, groupId, pollingHttpClient, integrationObjectId, messageEntryPollingRequestList, afdwLevel1, meprLevel1,
                    afdwLevel2List);
        } else {
            if (afdwLevel2List.size() == 1) {
                piMessagePayloadPollingProcessor.load2ndStageMessage(
                        integrationObjectPollingRequest,
                        ownerEntityId,
                        afdwLevel1.getAdapterFrameworkData(),
                        groupId,
                        agent,
                        "irtLogStage2",
                        UUID.randomUUID().toString(),
                        proReceivedMessageType,
                        inboundMessageId,
                        testRunId,
                        meprLevel1,
                        pollingHttpClient
                );

                // Exactly one level-2 node exists on this path, so index 0 is its only element.
                AdapterFrameworkDataWrapper afdwLevel2 = afdwLevel2List.get(0);
                MessageEntryPollingRequest meprLevel2 = messageEntriesCache.getOrCreateMessageEntryPollingRequest(
                        afdwLevel2.getAdapterFrameworkData(),
                        integrationObjectId,
                        ownerEntityId
                );
                messageEntryPollingRequestList.add(meprLevel2);

                if (needToDownload3dStageMessages) {
                    piMessagePayloadPollingProcessor.load3dStageMessage(
                            integrationObjectPollingRequest,
                            ownerEntityId,
                            afdwLevel2.getAdapterFrameworkData(),
                            groupId,
                            agent,
                            "irtLogStage3",
                            UUID.randomUUID().toString(),
                            proReceivedMessageType,
                            inboundMessageId,
                            testRunId,
                            meprLevel2,
                            pollingHttpClient
                    );
                }

                List<AdapterFrameworkDataWrapper> afdwLevel3List = afdwLevel2.getChildren();
                // With no children, stage 4 goes on the level-2 node. With one child, it goes on
                // that child. With several, each child gets an entry and the handler, and the
                // level-3 list itself is not checked for a receiver split.
                if (CollectionUtils.isEmpty(afdwLevel3List)) {
                    piMessagePayloadPollingProcessor.load4thStageMessage(
                            integrationObjectPollingRequest,
                            ownerEntityId,
                            afdwLevel2.getAdapterFrameworkData(),
                            groupId,
                            agent,
                            "irtLogStage4",
                            UUID.randomUUID().toString(),
                            proReceivedMessageType,
                            inboundMessageId,
                            testRunId,
                            meprLevel2,
                            pollingHttpClient
                    );
                } else if (afdwLevel3List.size() == 1) {
                    // A single level-3 child holds stage 4 directly; its own children, if any, are
                    // not visited.
                    AdapterFrameworkDataWrapper afdwLevel3 = afdwLevel3List.get(0);
                    MessageEntryPollingRequest meprLevel3 = messageEntriesCache.getOrCreateMessageEntryPollingRequest(
                            afdwLevel3.getAdapterFrameworkData(),
                            integrationObjectId,
                            ownerEntityId
                    );
                    messageEntryPollingRequestList.add(meprLevel3);

                    piMessagePayloadPollingProcessor.load4thStageMessage(
                            integrationObjectPollingRequest,
                            ownerEntityId,
                            afdwLevel3.getAdapterFrameworkData(),
                            groupId,
                            agent,
                            "irtLogStage4",
                            UUID.randomUUID().toString(),
                            proReceivedMessageType,
                            inboundMessageId,
                            testRunId,
                            meprLevel3,
                            pollingHttpClient
                    );
                } else {
                    // Several level-3 children: each gets an entry, and the log-module handler
                    // spreads stage 4 over them or their children.
                    for (AdapterFrameworkDataWrapper afdwLevel3 : afdwLevel3List) {
                        MessageEntryPollingRequest meprLevel3 = messageEntriesCache.getOrCreateMessageEntryPollingRequest(afdwLevel3.getAdapterFrameworkData(),
                                integrationObjectId, ownerEntityId);
                        messageEntryPollingRequestList.add(meprLevel3);

                        List<AdapterFrameworkDataWrapper> afdwLevel4List = afdwLevel3.getChildren();
                        handleAfdwLevel4ListForSapLogModule(agent, integrationObjectPollingRequest, ownerEntityId, proReceivedMessageType,
                                inboundMessageId, testRunId, groupId, pollingHttpClient, integrationObjectId, messageEntryPollingRequestList,
                                afdwLevel3, meprLevel3, afdwLevel4List);
                    }
                }
            } else if (isItReceiverSplit(afdwLevel2List)) {
                // Each level-2 node's children are read without an emptiness check, so each
                // level-2 node needs a non-null children list here.
                for (AdapterFrameworkDataWrapper afdwLevel2 : afdwLevel2List) {
                    List<AdapterFrameworkDataWrapper> afdwLevel3List = afdwLevel2.getChildren();
                    // With one level-3 child, the level-2 node gets an entry and stage 2, and the
                    // child gets an entry, the optional stage 3 and the handler. With several, the
                    // level-2 node is skipped and each level-3 node takes the 2nd-stage load
                    // instead.
                    if (afdwLevel3List.size() == 1) {
                        MessageEntryPollingRequest meprLevel2 = messageEntriesCache.getOrCreateMessageEntryPollingRequest(
                                afdwLevel2.getAdapterFrameworkData(),
                                integrationObjectId,
                                ownerEntityId
                        );
                        messageEntryPollingRequestList.add(meprLevel2);

                        piMessagePayloadPollingProcessor.load2ndStageMessage(
                                integrationObjectPollingRequest,
                                ownerEntityId,
                                afdwLevel2.getAdapterFrameworkData(),
                                groupId,
                                agent,
                                "irtLogStage2",
                                UUID.randomUUID().toString(),
                                proReceivedMessageType,
                                inboundMessageId,
                                testRunId,
                                meprLevel2,
                                pollingHttpClient
                        );

                        AdapterFrameworkDataWrapper afdwLevel3 = afdwLevel3List.get(0);
                        MessageEntryPollingRequest meprLevel3 = messageEntriesCache.getOrCreateMessageEntryPollingRequest(
                                afdwLevel3.getAdapterFrameworkData(),
                                integrationObjectId,
                                ownerEntityId
                        );
                        messageEntryPollingRequestList.add(meprLevel3);

                        if (needToDownload3dStageMessages) {
                            piMessagePayloadPollingProcessor.load3dStageMessage(
                                    integrationObjectPollingRequest,
                                    ownerEntityId,
                                    afdwLevel3.getAdapterFrameworkData(),
                                    groupId,
                                    agent,
                                    "irtLogStage3",
                                    UUID.randomUUID().toString(),
                                    proReceivedMessageType,
                                    inboundMessageId,
                                    testRunId,
                                    meprLevel3,
                                    pollingHttpClient
                            );
                        }
                        List<AdapterFrameworkDataWrapper> afdwLevel4List = afdwLevel3.getChildren();
                        handleAfdwLevel4ListForSapLogModule(agent, integrationObjectPollingRequest, ownerEntityId, proReceivedMessageType,
                                inboundMessageId, testRunId, groupId, pollingHttpClient, integrationObjectId, messageEntryPollingRequestList,
                                afdwLevel3, meprLevel3, afdwLevel4List);
                    } else {
                        for (AdapterFrameworkDataWrapper afdwLevel3 : afdwLevel3List) {
                            MessageEntryPollingRequest meprLevel3 = messageEntriesCache.getOrCreateMessageEntryPollingRequest(
                                    afdwLevel3.getAdapterFrameworkData(),
                                    integrationObjectId,
                                    ownerEntityId
                            );
                            messageEntryPollingRequestList.add(meprLevel3);

                            piMessagePayloadPollingProcessor.load2ndStageMessage(
                                    integrationObjectPollingRequest,
                                    ownerEntityId,
                                    afdwLevel3.getAdapterFrameworkData(),
                                    groupId,
                                    agent,
                                    "irtLogStage2",
                                    UUID.randomUUID().toString(),
                                    proReceivedMessageType,
                                    inboundMessageId,
                                    testRunId,
                                    meprLevel3,
                                    pollingHttpClient
                            );

                            List<AdapterFrameworkDataWrapper> afdwLevel4List = afdwLevel3.getChildren();
                            // Only the first level-4 child of each level-3 node is used, so at
                            // least one must exist.
                            AdapterFrameworkDataWrapper afdwLevel4 = afdwLevel4List.get(0);
                            MessageEntryPollingRequest meprLevel4 = messageEntriesCache.getOrCreateMessageEntryPollingRequest(
                                    afdwLevel4.getAdapterFrameworkData(),
                                    integrationObjectId,
                                    ownerEntityId
                            );
                            messageEntryPollingRequestList.add(meprLevel4);
                            if (needToDownload3dStageMessages) {
                                piMessagePayloadPollingProcessor.load3dStageMessage(
                                        integrationObjectPollingRequest,
                                        ownerEntityId,
                                        afdwLevel4.getAdapterFrameworkData(),
                                        groupId,
                                        agent,
                                        "irtLogStage3",
                                        UUID.randomUUID().toString(),
                                        proReceivedMessageType,
                                        inboundMessageId,
                                        testRunId,
                                        meprLevel4,
                                        pollingHttpClient
                                );
                            }
                            List<AdapterFrameworkDataWrapper> afdwLevel5List = afdwLevel4.getChildren();
                            // Stage 4 lands on the deepest node present, which may be the level-4
                            // node, a level-5 node or a level-6 node. Example: level-4 node D with
                            // children E1 (a leaf) and E2 (children F1, F2) yields entries D, E1,
                            // F1 and F2, and three 4th-stage loads, on E1, F1 and F2.
                            if (CollectionUtils.isEmpty(afdwLevel5List)) {
                                piMessagePayloadPollingProcessor.load4thStageMessage(
                                        integrationObjectPollingRequest,
                                        ownerEntityId,
                                        afdwLevel4.getAdapterFrameworkData(),
                                        groupId,
                                        agent,
                                        "irtLogStage4",
                                        UUID.randomUUID().toString(),
                                        proReceivedMessageType,
                                        inboundMessageId,
                                        testRunId,
                                        meprLevel4,
                                        pollingHttpClient
                                );
                            } else {
                                for (AdapterFrameworkDataWrapper afdwLevel5 : afdwLevel5List) {
                                    // Level-6 nodes replace their level-5 parent for stage 4, and
                                    // that parent then gets no entry.
                                    List<AdapterFrameworkDataWrapper> afdwLevel6List = afdwLevel5.getChildren();
                                    if (CollectionUtils.isEmpty(afdwLevel6List)) {
                                        MessageEntryPollingRequest meprLevel5 = messageEntriesCache.getOrCreateMessageEntryPollingRequest(
                                                afdwLevel5.getAdapterFrameworkData(),
                                                integrationObjectId,
                                                ownerEntityId
                                        );
                                        messageEntryPollingRequestList.add(meprLevel5);
                                        piMessagePayloadPollingProcessor.load4thStageMessage(
                                                integrationObjectPollingRequest,
                                                ownerEntityId,
                                                afdwLevel5.getAdapterFrameworkData(),
                                                groupId,
                                                agent,
                                                "irtLogStage4",
                                                UUID.randomUUID().toString(),
                                                proReceivedMessageType,
                                                inboundMessageId,
                                                testRunId,
                                                meprLevel5,
                                                pollingHttpClient
                                        );
                                    } else {
                                        for (AdapterFrameworkDataWrapper afdwLevel6 : afdwLevel6List) {
                                            MessageEntryPollingRequest meprLevel6 = messageEntriesCache.getOrCreateMessageEntryPollingRequest(
                                                    afdwLevel6.getAdapterFrameworkData(),
                                                    integrationObjectId,
                                                    ownerEntityId
                                            );
                                            messageEntryPollingRequestList.add(meprLevel6);
                                            piMessagePayloadPollingProcessor.load4thStageMessage(
                                                    integrationObjectPollingRequest,
                                                    ownerEntityId,
                                                    afdwLevel6.getAdapterFrameworkData(),
                                                    groupId,
                                                    agent,
                                                    "irtLogStage4",
                                                    UUID.randomUUID().toString(),
                                                    proReceivedMessageType,
                                                    inboundMessageId,
                                                    testRunId,
                                                    meprLevel6,
                                                    pollingHttpClient
                                            );
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // Shared-receiver level-2 nodes: each gets an entry and stage 2, and its first
                // level-3 child carries the optional stage 3.
                for (AdapterFrameworkDataWrapper afdwLevel2 : afdwLevel2List) {
                    MessageEntryPollingRequest meprLevel2 = messageEntriesCache.getOrCreateMessageEntryPollingRequest(
                            afdwLevel2.getAdapterFrameworkData(),
                            integrationObjectId,
                            ownerEntityId
                    );
                    messageEntryPollingRequestList.add(meprLevel2);

                    piMessagePayloadPollingProcessor.load2ndStageMessage(
                            integrationObjectPollingRequest,
                            ownerEntityId,
                            afdwLevel2.getAdapterFrameworkData(),
                            groupId,
                            agent,
                            "irtLogStage2",
                            UUID.randomUUID().toString(),
                            proReceivedMessageType,
                            inboundMessageId,
                            testRunId,
                            meprLevel2,
                            pollingHttpClient
                    );
                    List<AdapterFrameworkDataWrapper> afdwLevel3List = afdwLevel2.getChildren();

                    // Only the first level-3 child is read, and it must exist.
                    AdapterFrameworkDataWrapper afdwLevel3 = afdwLevel3List.get(0);
                    MessageEntryPollingRequest meprLevel3 = messageEntriesCache.getOrCreateMessageEntryPollingRequest(
                            afdwLevel3.getAdapterFrameworkData(),
                            integrationObjectId,
                            ownerEntityId
                    );
                    messageEntryPollingRequestList.add(meprLevel3);

                    if (needToDownload3dStageMessages) {
                        piMessagePayloadPollingProcessor.load3dStageMessage(
                                integrationObjectPollingRequest,
                                ownerEntityId,
                                afdwLevel3.getAdapterFrameworkData(),
                                groupId,
                                agent,
                                "irtLogStage3",
                                UUID.randomUUID().toString(),
                                proReceivedMessageType,
                                inboundMessageId,
                                testRunId,
                                meprLevel3,
                                pollingHttpClient
                        );
                    }
                    List<AdapterFrameworkDataWrapper> afdwLevel4List = afdwLevel3.getChildren();
                    handleAfdwLevel4ListForSapLogModule(agent, integrationObjectPollingRequest, ownerEntityId, proReceivedMessageType,
                            inboundMessageId, testRunId, groupId, pollingHttpClient, integrationObjectId, messageEntryPollingRequestList,
                            afdwLevel3, meprLevel3, afdwLevel4List);

                    // The level-3 record receives this 4th-stage load when it has children. Without
                    // children the handler call above has already loaded it.
                    if (CollectionUtils.isNotEmpty(afdwLevel4List)) {
                        piMessagePayloadPollingProcessor.load4thStageMessage(
                                integrationObjectPollingRequest,
                                ownerEntityId,
                                afdwLevel3.getAdapterFrameworkData(),
                                groupId,
                                agent,
                                "irtLogStage4",
                                UUID.randomUUID().toString(),
                                proReceivedMessageType,
                                inboundMessageId,
                                testRunId,
                                meprLevel3,
                                pollingHttpClient
                        );
                    }
                }
            }
        }

        return messageEntryPollingRequestList;
    }

    /**
     * Log-module counterpart of the PI stage-4 handler for a parent node and its children. An
     * empty or null child list loads stage 4 on the parent. A receiver-split child is replaced by
     * its own children when it has any, and each node chosen gets an entry and a 4th-stage load.
     * Children sharing one receiver each get an entry and a load too, so the parent never holds
     * stage 4 when it has children. Example: two children on the same receiver yield two entries
     * and two loads here, but one load on the parent in the PI handler.
     */
    private void handleAfdwLevel4ListForSapLogModule(
            Agent agent, IntegrationObjectPollingRequest integrationObjectPollingRequest, String ownerEntityId,
            ReceivedMessage.Type proReceivedMessageType, String inboundMessageId, String testRunId, String groupId,
            PollingHttpClient pollingHttpClient, String integrationObjectId,
            List<MessageEntryPollingRequest> messageEntryPollingRequestList, AdapterFrameworkDataWrapper afdwLevel3,
            MessageEntryPollingRequest meprLevel3, List<AdapterFrameworkDataWrapper> afdwLevel4List) {
        if (CollectionUtils.isEmpty(afdwLevel4List)) {
            piMessagePayloadPollingProcessor.load4thStageMessage(
                    integrationObjectPollingRequest,
                    ownerEntityId,
                    afdwLevel3.getAdapterFrameworkData(),
                    groupId,
                    agent,
                    "irtLogStage4",
                    UUID.randomUUID().toString(),
                    proReceivedMessageType,
                    inboundMessageId,
                    testRunId,
                    meprLevel3,
                    pollingHttpClient
            );
        } else if (isItReceiverSplit(afdwLevel4List)) {
            // Two levels are examined below the parent for each split child: the child itself, or
            // its children in its place.
            for (AdapterFrameworkDataWrapper afdwLevel4 : afdwLevel4List) {
                List<AdapterFrameworkDataWrapper> afdwLevel5List = afdwLevel4.getChildren();
                // A split child with no children holds stage 4 itself; otherwise its children hold
                // it, and the child gets no entry.
                if (CollectionUtils.isEmpty(afdwLevel5List)) {
                    MessageEntryPollingRequest meprLevel4 = messageEntriesCache.getOrCreateMessageEntryPollingRequest(
                            afdwLevel4.getAdapterFrameworkData(),
                            integrationObjectId,
                            ownerEntityId
                    );
                    messageEntryPollingRequestList.add(meprLevel4);
                    piMessagePayloadPollingProcessor.load4thStageMessage(
                            integrationObjectPollingRequest,
                            ownerEntityId,
                            afdwLevel4.getAdapterFrameworkData(),
                            groupId,
                            agent,
                            "irtLogStage4",
                            UUID.randomUUID().toString(),
                            proReceivedMessageType,
                            inboundMessageId,
                            testRunId,
                            meprLevel4,
                            pollingHttpClient
                    );
                } else {
                    for (AdapterFrameworkDataWrapper afdwLevel5 : afdwLevel5List) {
                        MessageEntryPollingRequest meprLevel5 = messageEntriesCache.getOrCreateMessageEntryPollingRequest(
                                afdwLevel5.getAdapterFrameworkData(),
                                integrationObjectId,
                                ownerEntityId
                        );
                        messageEntryPollingRequestList.add(meprLevel5);
                        piMessagePayloadPollingProcessor.load4thStageMessage(
                                integrationObjectPollingRequest,
                                ownerEntityId,
                                afdwLevel5.getAdapterFrameworkData(),
                                groupId,
                                agent,
                                "irtLogStage4",
                                UUID.randomUUID().toString(),
                                proReceivedMessageType,
                                inboundMessageId,
                                testRunId,
                                meprLevel5,
                                pollingHttpClient
                        );
                    }
                }
            }
        } else {
            for (AdapterFrameworkDataWrapper afdwLevel4 : afdwLevel4List) {
                MessageEntryPollingRequest meprLevel4 = messageEntriesCache.getOrCreateMessageEntryPollingRequest(
                        afdwLevel4.getAdapterFrameworkData(),
                        integrationObjectId,
                        ownerEntityId
                );
                messageEntryPollingRequestList.add(meprLevel4);
                piMessagePayloadPollingProcessor.load4thStageMessage(
                        integrationObjectPollingRequest,
                        ownerEntityId,
                        afdwLevel4.getAdapterFrameworkData(),
                        groupId,
                        agent,
                        "irtLogStage4",
                        UUID.randomUUID().toString(),
                        proReceivedMessageType,
                        inboundMessageId,
                        testRunId,
                        meprLevel4,
                        pollingHttpClient
                );
            }
        }
    }

    /**
     * Walker for best-effort and sync/async bridge scenarios read from the PI message log. The
     * root always gets an entry and a 2nd-stage load. Every direct child gets an entry, an
     * optional 3rd-stage load and a 4th-stage load. Example: root R with one child C and the flag
     * set gives [R, C] and calls for stages 2, 3 and 4; with the flag clear, stage 3 is skipped.
     * Deeper levels are not visited.
     */
    private List<MessageEntryPollingRequest> pollMessagesStages234UsingPiMessageLogForBE(Agent agent,
                                                                                         IntegrationObjectPollingRequest integrationObjectPollingRequest,
                                                                                         String ownerEntityId,
                                                                                         AdapterFrameworkDataWrapper adapterFrameworkDataWrapper,
                                                                                         ReceivedMessage.Type proReceivedMessageType,
                                                                                         String inboundMessageId,
                                                                                         String testRunId,
                                                                                         boolean needToDownload3dStageMessages,
                                                                                         String groupId,
                                                                                         PollingHttpClient pollingHttpClient) {
        IntegrationObject integrationObject = integrationObjectPollingRequest.getIntegrationObject();
        String integrationObjectId = integrationObject.getId();

        List<MessageEntryPollingRequest> messageEntryPollingRequestList = new ArrayList<>();

        // The root entry and its 2nd-stage load come first, before the child-count check, so they
        // happen even when the children look unexpected.
        MessageEntryPollingRequest messageEntryPollingRequest = messageEntriesCache.getOrCreateMessageEntryPollingRequest(
            adapterFrameworkDataWrapper.getAdapterFrameworkData(), integrationObjectId, ownerEntityId);
        messageEntryPollingRequestList.add(messageEntryPollingRequest);

        piMessagePayloadPollingProcessor.load2ndStageMessage(
            integrationObjectPollingRequest,
            ownerEntityId,
            adapterFrameworkDataWrapper.getAdapterFrameworkData(),
            groupId,
            agent,
            "AM",
            UUID.randomUUID().toString(),
            proReceivedMessageType,
            inboundMessageId,
            testRunId,
            messageEntryPollingRequest,
            pollingHttpClient
        );

        // A child count other than one is only logged at debug level. The loop below still
        // processes whatever children there are, so zero children leaves only the root.
        // getChildren is dereferenced directly, so it must not return null here.
        if (adapterFrameworkDataWrapper.getChildren().size() != 1) {
            log.debug(
                "BE or Sync/Async bridge scenarios are expected to have only one node on the second level, something unexpected happened: {}, {}",
                integrationObject, adapterFrameworkDataWrapper.getChildren());
        }

        // Children are visited in list order and appended after the root.
        for (AdapterFrameworkDataWrapper childAdapterFrameworkDataWrapper : adapterFrameworkDataWrapper.getChildren()) {
            MessageEntryPollingRequest childMessageEntryPollingRequest = messageEntriesCache.getOrCreateMessageEntryPollingRequest(
                childAdapterFrameworkDataWrapper.getAdapterFrameworkData(),
                integrationObjectId,
                ownerEntityId
            );
            messageEntryPollingRequestList.add(childMessageEntryPollingRequest);
            // Where a node gets both, stage 3 is loaded before stage 4 on the same entry, here and
            // in the bridge walkers.
            if (needToDownload3dStageMessages) {
                piMessagePayloadPollingProcessor.load3dStageMessage(
                    integrationObjectPollingRequest,
                    ownerEntityId,
                    childAdapterFrameworkDataWrapper.getAdapterFrameworkData(),
                    groupId,
                    agent,
                    "AM",
                    UUID.randomUUID().toString(),
                    proReceivedMessageType,
                    inboundMessageId,
                    testRunId,
                    childMessageEntryPollingRequest,
                    pollingHttpClient
                );
            }
            piMessagePayloadPollingProcessor.load4thStageMessage(
                integrationObjectPollingRequest,
                ownerEntityId,
                childAdapterFrameworkDataWrapper.getAdapterFrameworkData(),
                groupId,
                agent,
                "BI",
                UUID.randomUUID().toString(),
                proReceivedMessageType,
                inboundMessageId,
                testRunId,
                childMessageEntryPollingRequest,
                pollingHttpClient
            );
        }
        return messageEntryPollingRequestList;
    }

    /**
     * Log-module counterpart of the PI best-effort walker, with the same shape. The root gets an
     * entry and stage 2. Each direct child then gets an entry, an optional stage 3 and stage 4,
     * using the irtLogStage2, irtLogStage3 and irtLogStage4 labels.
     */
    private List<MessageEntryPollingRequest> pollMessagesStages234UsingLogModuleForBE(Agent agent,
                                                                                      IntegrationObjectPollingRequest integrationObjectPollingRequest,
                                                                                      String ownerEntityId,
                                                                                      AdapterFrameworkDataWrapper adapterFrameworkDataWrapper,
                                                                                      ReceivedMessage.Type proReceivedMessageType,
                                                                                      String inboundMessageId,
                                                                                      String testRunId,
                                                                                      boolean needToDownload3dStageMessages,
                                                                                      String groupId,
                                                                                      PollingHttpClient pollingHttpClient) {
        IntegrationObject integrationObject = integrationObjectPollingRequest.getIntegrationObject();
        String integrationObjectId = integrationObject.getId();

        List<MessageEntryPollingRequest> messageEntryPollingRequestList = new ArrayList<>();

        MessageEntryPollingRequest messageEntryPollingRequest = messageEntriesCache.getOrCreateMessageEntryPollingRequest(
            adapterFrameworkDataWrapper.getAdapterFrameworkData(), integrationObjectId, ownerEntityId);
        messageEntryPollingRequestList.add(messageEntryPollingRequest);

        piMessagePayloadPollingProcessor.load2ndStageMessage(
            integrationObjectPollingRequest,
            ownerEntityId,
            adapterFrameworkDataWrapper.getAdapterFrameworkData(),
            groupId,
            agent,
            "irtLogStage2",
            UUID.randomUUID().toString(),
            proReceivedMessageType,
            inboundMessageId,
            testRunId,
            messageEntryPollingRequest,
            pollingHttpClient
        );

        // As in the PI variant, an unexpected child count is logged at debug level rather than
        // rejected. The children list is read directly, so it must not be null.
        if (adapterFrameworkDataWrapper.getChildren().size() != 1) {
            log.debug(
                "BE scenarios are expected to have only one node on the second level, something unexpected happened: {}, {}",
                integrationObject,
                adapterFrameworkDataWrapper.getChildren()
            );
        }

        for (AdapterFrameworkDataWrapper childAdapterFrameworkDataWrapper : adapterFrameworkDataWrapper.getChildren()) {
            MessageEntryPollingRequest childMessageEntryPollingRequest = messageEntriesCache.getOrCreateMessageEntryPollingRequest(
                childAdapterFrameworkDataWrapper.getAdapterFrameworkData(),
                integrationObjectId,
                ownerEntityId
            );
            messageEntryPollingRequestList.add(childMessageEntryPollingRequest);
            if (needToDownload3dStageMessages) {
                piMessagePayloadPollingProcessor.load3dStageMessage(
                    integrationObjectPollingRequest,
                    ownerEntityId,
                    childAdapterFrameworkDataWrapper.getAdapterFrameworkData(),
                    groupId,
                    agent,
                    "irtLogStage3",
                    UUID.randomUUID().toString(),
                    proReceivedMessageType,
                    inboundMessageId,
                    testRunId,
                    childMessageEntryPollingRequest,
                    pollingHttpClient
                );
            }
            piMessagePayloadPollingProcessor.load4thStageMessage(
                integrationObjectPollingRequest,
                ownerEntityId,
                childAdapterFrameworkDataWrapper.getAdapterFrameworkData(),
                groupId,
                agent,
                "irtLogStage4",
                UUID.randomUUID().toString(),
                proReceivedMessageType,
                inboundMessageId,
                testRunId,
                childMessageEntryPollingRequest,
                pollingHttpClient
            );
        }
        return messageEntryPollingRequestList;
    }

    /**
     * Returns true as soon as one direct child has a non-empty children list, that is, when the
     * tree reaches at least a third level, and false for an empty children list. The shown walkers
     * call it only after confirming the root has children, because the loop needs a non-null list.
     */
    private boolean checkIfAdapterFrameworkDataWrapperHas3rdLevel(AdapterFrameworkDataWrapper adapterFrameworkDataWrapper) {
        for (AdapterFrameworkDataWrapper childWrapper : adapterFrameworkDataWrapper.getChildren()) {
            if (CollectionUtils.isNotEmpty(childWrapper.getChildren())) {
                return true;
            }
        }
        return false;
    }

    // Treats the nodes as a receiver split unless they all share one receiver party and service
    private boolean isItReceiverSplit(List<AdapterFrameworkDataWrapper> afdwList) {
        // A set, so duplicate receiver keys collapse, and its size counts the distinct receivers.
        Set<String> receiverPartyAndService = new HashSet<>();
        for (AdapterFrameworkDataWrapper afdw : afdwList) {
            AdapterFrameworkData afd = afdw.getAdapterFrameworkData();
            // Each node contributes a key made of the receiver party name and the receiver name,
            // joined by a bar. String.format writes a missing piece as null, so nodes lacking both
            // pieces still produce one shared key.
            receiverPartyAndService.add(String.format("%s|%s",
                    afd.getReceiverParty() != null &&
                            afd.getReceiverParty().getValue() != null &&
                            (afd.getReceiverParty().getValue()).getName() != null ? (afd.getReceiverParty().getValue()).getName().getValue() : null,
                    afd.getReceiverName() != null ? afd.getReceiverName().getValue() : null));
        }

        // The outcome depends on the distinct-key count k over n nodes. When k equals n (all keys
        // distinct, including n of 1 and n of 0), the result is split. When k is 1 and n is above
        // 1, the receiver is shared. Anything between is logged and treated as split. Example:
        // keys A|S1, A|S2 and A|S1 give k 2 and n 3, so a warning and true; two nodes both keyed
        // A|S give k 1 and n 2, so false.
        if (receiverPartyAndService.size() == afdwList.size()) {
            return true;
        } else if (receiverPartyAndService.size() == 1) {
            return false;
        } else {
            // The warning logs both counts. The result is still true, so the callers take their
            // split paths.
            log.warn("afdwList.size = {}, receiverPartyAndService.size = {}", afdwList.size(), receiverPartyAndService.size());
            return true;
        }
    }
}
