/*
 * Finds the group of related messages for a polling run, in two ways. The pollMessageGroup
 * overloads fetch the starting message record from the adapter message monitor when only an id is
 * given, keeping the first OUTBOUND match. They then pick one of four polling strategies from the
 * integration object's processing type and its EDI-splitter setting, and hand the polling to that
 * strategy. loadMessageGroupOld instead builds a tree itself. It walks up through reference or
 * parent ids, then down through successor and reference/correlation searches. It records every
 * visited message id in one shared map so no message is linked twice, and finally moves children
 * under a sibling named by their ParentID.
 */
package com.garravan.irt.service.polling.pi;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.irt.common.dto.wspolling.IntegrationObjectPollingRequest;
import com.garravan.irt.common.exception.WsPollingGettingPayloadException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.MessageRun;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.pro.adaptermessagemonitor.AdapterMessageMonitorClient;
import com.garravan.irt.pro.adaptermessagemonitor.dto.AdapterFrameworkIrtData;
import com.garravan.irt.pro.adaptermessagemonitor.ws.AdapterFrameworkData;
import com.garravan.irt.pro.adaptermessagemonitor.ws.ArrayOfAdapterFrameworkData;
import com.garravan.irt.pro.adaptermessagemonitor.ws.data.MessageParty;
import com.garravan.irt.pro.adaptermessagemonitor.ws.defaultnamespace.MessageSearchReturnValue;
import com.garravan.irt.pro.dto.prodcomponent.AdapterFrameworkDataWrapper;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;
import com.garravan.irt.pro.integration.util.PollingHttpClient;
import com.garravan.irt.service.polling.pi.dto.MessageGroupLookupOptions;
import com.garravan.irt.service.polling.pi.dto.PiMessageGroup;
import com.garravan.irt.service.polling.pi.exception.AfdNotFoundException;
import com.garravan.irt.service.polling.pi.strategy.AsyncScenarioWithEdiSplitterMessageGroupPollingStrategy;
import com.garravan.irt.service.polling.pi.strategy.AsyncScenarioWithoutEdiSplitterMessageGroupPollingStrategy;
import com.garravan.irt.service.polling.pi.strategy.AsyncSyncBridgeScenarioMessageGroupPollingStrategy;
import com.garravan.irt.service.polling.pi.strategy.MessageGroupPollingStrategy;
import com.garravan.irt.service.polling.pi.strategy.SyncScenarioMessageGroupPollingStrategy;
import com.garravan.irt.util.ConnectionPropertiesUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Spring keeps one shared instance. Its only fields are the two injected collaborators, and each
 * hierarchy walk keeps its state in locals and in the map passed down the recursion, so the
 * processor itself holds no per-call state.
 */
@SuppressWarnings("rawtypes")
@Service
public class PiMessageGroupPollingProcessor {

    private static final Logger log = LoggerFactory.getLogger(PiMessageGroupPollingProcessor.class);

    /**
     * Used for every monitor lookup in this class, and also handed to each strategy it creates.
     */
    private final AdapterMessageMonitorClient adapterMessageMonitorClient;
    /**
     * Not called in this class; it is only passed into the strategies.
     */
    private final PiMessagePayloadPollingProcessor piMessagePayloadPollingProcessor;

    /**
     * Entry point when only the message id is known. It resolves the id to the OUTBOUND monitor
     * record, converts that record, and delegates to the overload below. AfdNotFoundException from
     * the lookup reaches the caller unchanged.
     */
    public PiMessageGroup pollMessageGroup(
        String afdIdToStartLookup,
        MessageRun messageRun,
        RecordingRequest recordingRequest,
        Agent agent,
        IntegrationObjectPollingRequest integrationObjectPollingRequest,
        PollingHttpClient pollingHttpClient) {
        log.trace("Polling message group for AFD {}", afdIdToStartLookup);

        AdapterFrameworkData afdToStartLookup = getAfdToStartLookup(afdIdToStartLookup, agent);
        return pollMessageGroup(AdapterFrameworkIrtData.buildFromAdapterFrameworkData(afdToStartLookup), messageRun, recordingRequest, agent, integrationObjectPollingRequest, pollingHttpClient);
    }

    /**
     * Builds a new strategy on every call, so nothing chosen for one message carries over to the
     * next. The strategy then polls, starting from the given record. The record's quality of
     * service is consulted only when the integration object's stored processing type is UNDEFINED.
     */
    public PiMessageGroup pollMessageGroup(
        AdapterFrameworkIrtData afdToStartLookup,
        MessageRun messageRun,
        RecordingRequest recordingRequest,
        Agent agent,
        IntegrationObjectPollingRequest integrationObjectPollingRequest,
        PollingHttpClient pollingHttpClient) {

        MessageGroupPollingStrategy messageGroupPollingStrategy = createMessageGroupPollingStrategy(
            afdToStartLookup,
            messageRun,
            recordingRequest,
            agent,
            integrationObjectPollingRequest,
            pollingHttpClient
        );

        log.debug("Determined message group polling strategy for afd {}: {}", afdToStartLookup.getMessageId(), messageGroupPollingStrategy.getClass().getName());

        return messageGroupPollingStrategy.pollMessageGroup(afdToStartLookup);
    }

    /**
     * Queries the monitor for one id. The result may hold several records, and only the first
     * whose direction value equals OUTBOUND is returned. An empty result and a result with no
     * OUTBOUND record both raise AfdNotFoundException, with different messages.
     */
    private AdapterFrameworkData getAfdToStartLookup(String afdIdToStartLookup, Agent agent) {

        MessageSearchReturnValue initialAfdLookupResult = adapterMessageMonitorClient.getMessagesByIDs(
            ConnectionPropertiesUtils.extractConnectionPropertiesFromAgent(agent),
            Collections.singletonList(afdIdToStartLookup)
        );

        // Each level of the nested response can be absent, so all three are checked before the
        // list is read.
        if (initialAfdLookupResult.getList() == null
            || initialAfdLookupResult.getList().getValue() == null
            || CollectionUtils.isEmpty(initialAfdLookupResult.getList().getValue().getAdapterFrameworkData())) {
            throw new AfdNotFoundException(String.format("Initial afd wasn't found by id %s", afdIdToStartLookup));
        }

        return initialAfdLookupResult.getList().getValue().getAdapterFrameworkData().stream()
            .filter(afd -> afd.getDirection().getValue().equals("OUTBOUND"))
            .findFirst()
            .orElseThrow(() -> new AfdNotFoundException(String.format("Initial afd wasn't found by id %s and direction OUTBOUND", afdIdToStartLookup)));
    }

    /**
     * Resolves the processing type and returns a new strategy. Every branch builds its strategy
     * from the same seven arguments.
     */
    private MessageGroupPollingStrategy createMessageGroupPollingStrategy(
        AdapterFrameworkIrtData afdToStartLookup,
        MessageRun messageRun,
        RecordingRequest recordingRequest,
        Agent agent,
        IntegrationObjectPollingRequest integrationObjectPollingRequest,
        PollingHttpClient pollingHttpClient) {

        ProIntegrationObjectData proIntegrationObjectData = integrationObjectPollingRequest.getIntegrationObject().getConcreteObjectData(ProIntegrationObjectData.class);

        ProcessingType scenarioProcessingType = proIntegrationObjectData
            .getDeserializedAdditionalData()
            .getScenarioProcessingType();

        // A type stored on the integration object wins. Only UNDEFINED falls back to deriving the
        // type from the start record's quality of service, and the bridge mapping runs only on
        // this fallback path, so a stored type is used exactly as stored.
        if (ProcessingType.UNDEFINED.equals(scenarioProcessingType)) {
            scenarioProcessingType = IntegrationDirectoryUtils.getProcessingTypeByQosPropertyValue(afdToStartLookup.getQualityOfService());

            if (proIntegrationObjectData.isPartOfTheBridgeScenario()) {
                scenarioProcessingType = ProcessingType.getBridgeProcessingTypeByProcessingType(scenarioProcessingType);
            }
        }

        // A missing test configuration counts as no EDI splitter. The flag only matters for the
        // two exactly-once types.
        boolean isScenarioWithEdiSplitter = integrationObjectPollingRequest.getIntegrationObject().getTestConfiguration() != null &&
            integrationObjectPollingRequest.getIntegrationObject().getTestConfiguration().isRunOnSenderScenario();

        MessageGroupPollingStrategy messageGroupPollingStrategy;
        // Example: stored type UNDEFINED, quality of service resolving to EXACTLY_ONCE_IN_ORDER,
        // not a bridge, and a test configuration with run-on-sender set gives the EDI-splitter
        // async strategy. The same case with run-on-sender unset gives the async strategy without
        // splitter.
        switch (scenarioProcessingType) {
            case EXACTLY_ONCE:
            case EXACTLY_ONCE_IN_ORDER:
                if (isScenarioWithEdiSplitter) {
                    messageGroupPollingStrategy = new AsyncScenarioWithEdiSplitterMessageGroupPollingStrategy(
                            messageRun,
                            recordingRequest,
                            agent,
                            integrationObjectPollingRequest.getIntegrationObject(),
                            pollingHttpClient,
                            adapterMessageMonitorClient,
                            piMessagePayloadPollingProcessor
                    );
                } else {
                    messageGroupPollingStrategy = new AsyncScenarioWithoutEdiSplitterMessageGroupPollingStrategy(
                            messageRun,
                            recordingRequest,
                            agent,
                            integrationObjectPollingRequest.getIntegrationObject(),
                            pollingHttpClient,
                            adapterMessageMonitorClient,
                            piMessagePayloadPollingProcessor);

                }
                break;
            case BEST_EFFORT:
                messageGroupPollingStrategy = new SyncScenarioMessageGroupPollingStrategy(
                    messageRun,
                    recordingRequest,
                    agent,
                    integrationObjectPollingRequest.getIntegrationObject(),
                    pollingHttpClient,
                    adapterMessageMonitorClient,
                    piMessagePayloadPollingProcessor);
                break;
            case ASYNC_SYNC_BRIDGE_EO:
            case ASYNC_SYNC_BRIDGE_EOIO:
                messageGroupPollingStrategy = new AsyncSyncBridgeScenarioMessageGroupPollingStrategy(
                    messageRun,
                    recordingRequest,
                    agent,
                    integrationObjectPollingRequest.getIntegrationObject(),
                    pollingHttpClient,
                    adapterMessageMonitorClient,
                    piMessagePayloadPollingProcessor);
                break;
            // Any other resolved value, UNDEFINED included, ends here with
            // NotImplementedException.
            default:
                throw new NotImplementedException(scenarioProcessingType+" is not supported yet");
        }
        return messageGroupPollingStrategy;
    }

    /**
     * Load message group
     *
     * @param afdToStartLookup               kickoff AFD for hierarchy lookup
     * @param agent                          agent for SOAP-request to AM WS
     * @param messageGroupLookupOptions      options of message group lookup
     * @return root of the hierarchy built from afdToStartLookup, or null if afdToStartLookup has no sender
     */
    public AdapterFrameworkDataWrapper loadMessageGroupOld(AdapterFrameworkData afdToStartLookup, Agent agent, MessageGroupLookupOptions messageGroupLookupOptions) {
        log.trace("Loading message group for AFD {} with options {}", afdToStartLookup.getMessageID(), messageGroupLookupOptions);

        // The connection properties are extracted once and reused for every monitor call made
        // during the walk.
        return buildHierarchy(
            IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(agent),
            afdToStartLookup,
            messageGroupLookupOptions.isSkipSuccessorsLookup(),
            messageGroupLookupOptions.isSkipLookupByRefToMsgIdAndCorrelationId(),
            messageGroupLookupOptions.isSkipParentLookup()
        );
    }

    /**
     * Returns null without any monitor call when the start record has neither a sender name nor a
     * sender party name. Any exception thrown during the walk is rethrown wrapped in
     * WsPollingGettingPayloadException, so callers see a single exception type.
     */
    private AdapterFrameworkDataWrapper buildHierarchy(ConnectionProperties connectionProperties, AdapterFrameworkData adapterFrameworkData, boolean skipLookupOfSuccessors, boolean skipLookupByRefToMsgIdAndCorrelationId, boolean skipLookupOfParent) {
        try {
            // This map is shared by the whole recursion. A message id put here is never linked
            // again, which stops cycles when searches return messages already seen.
            Map<String, AdapterFrameworkData> relatedAdapterFrameworkDataMap = new HashMap<>();
            if (!validateSenderPartyAndSenderName(adapterFrameworkData)) {
                log.debug("initial adapterFrameworkData is not valid, senderParty = {}, senderName = {}", adapterFrameworkData.getSenderParty(), adapterFrameworkData.getSenderName());
                return null;
            }
            // Seeding the start id means later searches that return the start message skip it
            // instead of attaching a second copy.
            relatedAdapterFrameworkDataMap.put(adapterFrameworkData.getMessageID().getValue(), adapterFrameworkData);

            AdapterFrameworkDataWrapper adapterFrameworkDataWrapper = new AdapterFrameworkDataWrapper();
            adapterFrameworkDataWrapper.setAdapterFrameworkData(adapterFrameworkData);

            buildHierarchyOfAdapterFrameworkDataObjects(relatedAdapterFrameworkDataMap, adapterFrameworkDataWrapper, connectionProperties, skipLookupOfSuccessors, skipLookupByRefToMsgIdAndCorrelationId, skipLookupOfParent);

            // The walk may have placed the start node below a parent. The returned value is
            // therefore the top of the tree, not the wrapper created above.
            adapterFrameworkDataWrapper = findRootOfTreeAndChangeHierarchyIfNecessary(adapterFrameworkDataWrapper);

            return adapterFrameworkDataWrapper;
        } catch (Exception ex) {
            throw new WsPollingGettingPayloadException("Can't build hierarchy: ", ex);
        }
    }

    /**
     * Build hierarchy from initial start adapter framework data object
     * Rules of building relation between parent and its children
     * - msgA has many children iff its the same refToMessageID is used to MsgA and to the others
     * - msgA has a child (msgB) iff msgB.correl = msgA.msgId and msgB.refToMessageId is not set
     * - msgA parent of msgB iff msgB.refToMessageID = msgA.id(no matter, whether msgB.correl = msgA.correal)
     *
     * @param relatedAdapterFrameworkDataMap                map of all afd objects that are in hierarchy to avoid processing twice
     * @param adapterFrameworkDataWrapper                   hierarchy object
     * @param connectionProperties                          connection properties are needed for the WS call
     * @param skipLookupOfSuccessors                        skip looking up successors
     * @param skipLookupByRefToMsgIdAndCorrelationId        skip lookup by reference to message id and correlation id
     * @param skipLookupOfParent                            skip looking up parent
     */
    private void buildHierarchyOfAdapterFrameworkDataObjects(
        Map<String, AdapterFrameworkData> relatedAdapterFrameworkDataMap,
        AdapterFrameworkDataWrapper adapterFrameworkDataWrapper,
        ConnectionProperties connectionProperties,
        boolean skipLookupOfSuccessors,
        boolean skipLookupByRefToMsgIdAndCorrelationId,
        boolean skipLookupOfParent
    ) {

        AdapterFrameworkData adapterFrameworkData = adapterFrameworkDataWrapper.getAdapterFrameworkData();
        String messageId = adapterFrameworkData.getMessageID().getValue();

        // build parent hierarchy
        String parentMessageId = null;
        // ReferenceID wins over ParentID, and blank values count as absent. Example: a blank
        // ReferenceID with ParentID P1 gives P1, while ReferenceID R1 with ParentID P1 gives R1.
        if (adapterFrameworkData.getReferenceID() != null && StringUtils.isNotBlank(adapterFrameworkData.getReferenceID().getValue())) {
            parentMessageId = adapterFrameworkData.getReferenceID().getValue();
        } else if (adapterFrameworkData.getParentID() != null && StringUtils.isNotBlank(adapterFrameworkData.getParentID().getValue())) {
            parentMessageId = adapterFrameworkData.getParentID().getValue();
        }

        // The two branches exclude each other. A node whose parent is looked up gets no child
        // searches of its own here. Children are searched only on a node with no parent id, or
        // when the parent lookup is skipped.
        if (!skipLookupOfParent && parentMessageId != null) {
            MessageSearchReturnValue messagesGetByIds = adapterMessageMonitorClient.getMessagesByIDs(
                connectionProperties,
                Collections.singletonList(parentMessageId),
                null,
                null
            );
            // The final argument is false, so once the walk has gone up a level, the parent's
            // further ancestors are followed without turning back into a child search from this
            // node.
            handleParentAdapterFrameworkDataList(relatedAdapterFrameworkDataMap, adapterFrameworkDataWrapper, connectionProperties, messageId, messagesGetByIds, skipLookupOfSuccessors, skipLookupByRefToMsgIdAndCorrelationId, false);
        } else {
            // Any record in this result that carries this node's own id is dropped by the children
            // handler.
            if (!skipLookupOfSuccessors) {
                MessageSearchReturnValue messagesWithSuccessors = adapterMessageMonitorClient.getMessagesWithSuccessors(
                    connectionProperties,
                    Collections.singletonList(messageId)
                );
                handleChildrenAdapterFrameworkDataList(relatedAdapterFrameworkDataMap, adapterFrameworkDataWrapper, connectionProperties, messageId, messagesWithSuccessors, skipLookupOfSuccessors, skipLookupByRefToMsgIdAndCorrelationId);
            }

            // No message id list is sent; this node's id goes in both remaining filter lists. A
            // message returned by both this search and the successor search above is attached only
            // once, because the first handler call already put its id in the shared map.
            if (!skipLookupByRefToMsgIdAndCorrelationId) {
                MessageSearchReturnValue messagesGetByIds = adapterMessageMonitorClient.getMessagesByIDs(
                    connectionProperties,
                    null,
                    Collections.singletonList(messageId),
                    Collections.singletonList(messageId)
                );
                handleChildrenAdapterFrameworkDataList(relatedAdapterFrameworkDataMap, adapterFrameworkDataWrapper, connectionProperties, messageId, messagesGetByIds, skipLookupOfSuccessors, skipLookupByRefToMsgIdAndCorrelationId);
            }
        }
    }

    /**
     * Links at most one parent. A null or empty result ends the walk at this node. So does a
     * result with more than one record, which is also logged as an error and leaves the node
     * unlinked, and so does a single parent that is already in the map or has no sender.
     */
    private void handleParentAdapterFrameworkDataList(
        Map<String, AdapterFrameworkData> relatedAdapterFrameworkDataMap,
        AdapterFrameworkDataWrapper adapterFrameworkDataWrapper,
        ConnectionProperties connectionProperties,
        String messageId,
        MessageSearchReturnValue messageSearchReturnValue,
        boolean skipLookupOfSuccessors,
        boolean skipLookupByRefToMsgIdAndCorrelationId,
        boolean skipLookupOfParent
    ) {
        if (messageSearchReturnValue != null &&
            messageSearchReturnValue.getList() != null &&
            messageSearchReturnValue.getList().getValue() != null &&
            CollectionUtils.isNotEmpty(messageSearchReturnValue.getList().getValue().getAdapterFrameworkData())) {

            List<AdapterFrameworkData> relatedAdapterFrameworkDataList = messageSearchReturnValue.getList().getValue().getAdapterFrameworkData();

            if (relatedAdapterFrameworkDataList.size() > 1) {
                log.error("Unexpected state: AdapterFrameworkData with id {} has more than 1 parent", messageId);
                return; //TODO: think whether we have to process this case differently or not.
            }

            for (AdapterFrameworkData relatedAdapterFrameworkData : relatedAdapterFrameworkDataList) {
                if (!relatedAdapterFrameworkDataMap.containsKey(relatedAdapterFrameworkData.getMessageID().getValue()) &&
                    validateSenderPartyAndSenderName(relatedAdapterFrameworkData)) {
                    relatedAdapterFrameworkDataMap.put(relatedAdapterFrameworkData.getMessageID().getValue(), relatedAdapterFrameworkData);

                    // Registering the parent id before recursing keeps a second path to the same
                    // parent from creating another wrapper.
                    AdapterFrameworkDataWrapper parentAdapterFrameworkDataWrapper = new AdapterFrameworkDataWrapper();
                    parentAdapterFrameworkDataWrapper.setAdapterFrameworkData(relatedAdapterFrameworkData);
                    // The link is made in both directions:
                    // findRootOfTreeAndChangeHierarchyIfNecessary climbs through getParent, and
                    // the rearrangement walks down through getChildren. This node is already in
                    // the map, so the parent's own child searches later skip it rather than
                    // attaching it twice.
                    parentAdapterFrameworkDataWrapper.getChildren().add(adapterFrameworkDataWrapper);

                    adapterFrameworkDataWrapper.setParent(parentAdapterFrameworkDataWrapper);

                    // Re-enters with skipLookupOfParent = false, so the parent branch runs whenever
                    // the parent has its own ReferenceID or ParentID and keeps climbing. Its
                    // successor lookups are then skipped, and the ref/correlation lookup is not
                    // skipped. Note the two boolean arguments are
                    // passed in swapped positions compared with the callee's signature.
                    buildHierarchyOfAdapterFrameworkDataObjects(relatedAdapterFrameworkDataMap, parentAdapterFrameworkDataWrapper, connectionProperties, skipLookupOfSuccessors, skipLookupOfParent && skipLookupByRefToMsgIdAndCorrelationId, skipLookupOfParent);
                }
            }
        }
    }

    /**
     * Attaches each new record in the result as a child of this node. It then recurses into that
     * child with the parent lookup forced on skip, so the walk only goes downward from here and
     * never climbs back to this node. A record is skipped if its id is already in the map, equals
     * this node's id, or it has neither a sender name nor a sender party name.
     */
    private void handleChildrenAdapterFrameworkDataList(
        Map<String, AdapterFrameworkData> relatedAdapterFrameworkDataMap,
        AdapterFrameworkDataWrapper adapterFrameworkDataWrapper,
        ConnectionProperties connectionProperties,
        String messageId,
        MessageSearchReturnValue messagesWithSuccessors,
        boolean skipLookupOfSuccessors,
        boolean skipLookupByRefToMsgIdAndCorrelationId
    ) {
        if (messagesWithSuccessors != null &&
            messagesWithSuccessors.getList() != null &&
            messagesWithSuccessors.getList().getValue() != null &&
            CollectionUtils.isNotEmpty(messagesWithSuccessors.getList().getValue().getAdapterFrameworkData())) {

            List<AdapterFrameworkData> relatedAdapterFrameworkDataList = messagesWithSuccessors.getList().getValue().getAdapterFrameworkData();

            for (AdapterFrameworkData relatedAdapterFrameworkData : relatedAdapterFrameworkDataList) {
                if (!relatedAdapterFrameworkDataMap.containsKey(relatedAdapterFrameworkData.getMessageID().getValue()) &&
                    !messageId.equals(relatedAdapterFrameworkData.getMessageID().getValue()) &&
                    validateSenderPartyAndSenderName(relatedAdapterFrameworkData)) {
                    // Put before the recursion, so deeper searches that return this record again,
                    // or any ancestor, do not link it a second time.
                    relatedAdapterFrameworkDataMap.put(relatedAdapterFrameworkData.getMessageID().getValue(), relatedAdapterFrameworkData);

                    AdapterFrameworkDataWrapper childAdapterFrameworkDataWrapper = new AdapterFrameworkDataWrapper();
                    childAdapterFrameworkDataWrapper.setAdapterFrameworkData(relatedAdapterFrameworkData);
                    childAdapterFrameworkDataWrapper.setParent(adapterFrameworkDataWrapper);

                    adapterFrameworkDataWrapper.getChildren().add(childAdapterFrameworkDataWrapper);

                    buildHierarchyOfAdapterFrameworkDataObjects(relatedAdapterFrameworkDataMap, childAdapterFrameworkDataWrapper, connectionProperties, skipLookupOfSuccessors, skipLookupByRefToMsgIdAndCorrelationId, true);
                }
            }
        }
    }

    /**
     * The rule of finding the root:
     * - any AdapterFrameworkData can't has parent iff parentId or refToId is empty
     * - AdapterFrameworkData is root iff it is ended with AdapterFrameworkDataWrapper without parent
     */
    private AdapterFrameworkDataWrapper findRootOfTreeAndChangeHierarchyIfNecessary(AdapterFrameworkDataWrapper adapterFrameworkDataWrapper) {
        // find root
        while (adapterFrameworkDataWrapper.getParent() != null) {
            adapterFrameworkDataWrapper = adapterFrameworkDataWrapper.getParent();
        }

        // Rearrangement starts from the root, so every level of the tree is visited.
        changeHierarchyOfAdapterFrameworkDataWrapperIfNecessary(adapterFrameworkDataWrapper);

        while (adapterFrameworkDataWrapper.getParent() != null) {
            adapterFrameworkDataWrapper = adapterFrameworkDataWrapper.getParent();
        }

        return adapterFrameworkDataWrapper;
    }


    /**
     * Works one level at a time. Each direct child whose ParentID names a different message is
     * moved under the sibling with that id, if such a sibling exists. Example: root R has children
     * A and B, and B's ParentID is A's id; B is added to A's children and removed from R's. A
     * ParentID naming no direct sibling leaves the child in place with a debug log, and a child
     * with a null ParentID is never moved.
     */
    private void changeHierarchyOfAdapterFrameworkDataWrapperIfNecessary(AdapterFrameworkDataWrapper adapterFrameworkDataWrapper) {

        // Only direct children are indexed, so a ParentID pointing at a deeper descendant is not
        // resolved at this level.
        Map<String, AdapterFrameworkDataWrapper> idToStringAdapterFrameworkDataWrapperMap = new HashMap<>();
        for (AdapterFrameworkDataWrapper childAdapterFrameworkDataWrapper : adapterFrameworkDataWrapper.getChildren()) {
            idToStringAdapterFrameworkDataWrapperMap.put(childAdapterFrameworkDataWrapper.getAdapterFrameworkData().getMessageID().getValue(), childAdapterFrameworkDataWrapper);
        }

        List<AdapterFrameworkDataWrapper> adapterFrameworkDataWrapperListToBeRemoved = new ArrayList<>();
        for (AdapterFrameworkDataWrapper childAdapterFrameworkDataWrapper : adapterFrameworkDataWrapper.getChildren()) {
            if (childAdapterFrameworkDataWrapper.getAdapterFrameworkData().getParentID() != null &&
                !childAdapterFrameworkDataWrapper.getAdapterFrameworkData().getParentID().getValue().equals(adapterFrameworkDataWrapper.getAdapterFrameworkData().getMessageID().getValue())) {
                AdapterFrameworkDataWrapper parentAdapterFrameworkDataWrapper = idToStringAdapterFrameworkDataWrapperMap.get(childAdapterFrameworkDataWrapper.getAdapterFrameworkData().getParentID().getValue());
                if (parentAdapterFrameworkDataWrapper != null) {
                    adapterFrameworkDataWrapperListToBeRemoved.add(childAdapterFrameworkDataWrapper);
                    parentAdapterFrameworkDataWrapper.getChildren().add(childAdapterFrameworkDataWrapper);
                } else {
                    log.debug("Something unexpected: parentAdapterFrameworkDataWrapper = null although parentId of child != id of his parent wrapper: {} != {}",
                        childAdapterFrameworkDataWrapper.getAdapterFrameworkData().getParentID().getValue(),
                        adapterFrameworkDataWrapper.getAdapterFrameworkData().getMessageID().getValue()
                    );
                }
            }
            // Recurses into every child, moved or not, so deeper levels are rearranged the same
            // way.
            changeHierarchyOfAdapterFrameworkDataWrapperIfNecessary(childAdapterFrameworkDataWrapper);
        }
        // Removal waits until the loop ends, since the loop iterates this same children list.
        adapterFrameworkDataWrapper.getChildren().removeAll(adapterFrameworkDataWrapperListToBeRemoved);
    }

    /**
     * Returns true when the sender name is non-blank, or when the sender party has a non-blank
     * name; one is enough. Example: a null sender name with sender party name X gives true, and
     * both blank gives false.
     */
    private boolean validateSenderPartyAndSenderName(AdapterFrameworkData adapterFrameworkData) {
        if ((adapterFrameworkData.getSenderName() != null && !StringUtils.isBlank(adapterFrameworkData.getSenderName().getValue()))
            || (adapterFrameworkData.getSenderParty() != null && adapterFrameworkData.getSenderParty().getValue().getName() != null && !StringUtils.isBlank(adapterFrameworkData.getSenderParty().getValue().getName().getValue()))) {
            return true;
        }
        return false;
    }

    /**
     * Spring injects both collaborators through this single constructor.
     */
    public PiMessageGroupPollingProcessor(final AdapterMessageMonitorClient adapterMessageMonitorClient,
                                          final PiMessagePayloadPollingProcessor piMessagePayloadPollingProcessor) {
        this.adapterMessageMonitorClient = adapterMessageMonitorClient;
        this.piMessagePayloadPollingProcessor = piMessagePayloadPollingProcessor;
    }
}
