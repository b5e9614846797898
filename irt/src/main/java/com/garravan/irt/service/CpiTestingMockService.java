/*
 * Serves mock response data for a test run. The caller names a step by stepId, split and multicast
 * indexes and a correlation id; the method finds the recorded message for that step and the next
 * recorded message after it, then returns that next message's payload as the body and its changed
 * trace properties as HTTP headers. The correlation id must still be in the Hazelcast set
 * "cpiCorrelationIds", and its second "|"-separated part is the inbound message whose group is
 * searched. Best-effort groups migrated from PI take both messages from fixed processing stages.
 * When several recorded messages match one step, a Hazelcast counter moves through them on
 * successive calls.
 */
package com.garravan.irt.service;

import com.garravan.irt.common.dto.criteria.MessageSearchCriteria;
import com.garravan.irt.common.dto.filter.MessageFilter;
import com.garravan.irt.common.dto.filter.SortEntity;
import com.garravan.irt.common.dto.mockservice.MatchedMessage;
import com.garravan.irt.common.dto.mockservice.MockServiceDuplicatesResolverKey;
import com.garravan.irt.common.dto.response.GetMessagesByFilterResponse;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.enumeration.MessageProcessingStage;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.dao.BlobStoreEntryMapper;
import com.garravan.irt.dao.MessageMapper;
import com.garravan.irt.pro.integration.util.IntegrationConstants;
import com.hazelcast.collection.ISet;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

/**
 * Spring bean whose collaborators are all passed to the constructor at the end of the class and
 * kept in final fields.
 */
@Service
public class CpiTestingMockService {

    private static final Logger log = LoggerFactory.getLogger(CpiTestingMockService.class);

    private final MessageMapper messageMapper;
    private final BlobStoreEntryMapper blobStoreEntryMapper;
    private final MessageService messageService;
    /**
     * Holds the correlation-id set and the duplicate counters in Hazelcast rather than in this
     * bean, so repeated calls see the same state.
     */
    private final HazelcastInstance hazelcastInstance;

    /**
     * Never throws: it returns 200 with the payload and headers, 200 with an empty body when the
     * matched step is the last one in its branch, or 500 with the exception message for any
     * failure.
     */
    public ResponseEntity<String> findMockDataForTesting(String stepId,
                                                         Integer splitIndex,
                                                         Integer multicastIndex,
                                                         String garravanSplitIndex,
                                                         String garravanMulticastIndex,
                                                         String correlationId,
                                                         boolean ignoreBranchId) {
        try {
            log.debug(
                "#findMockDataForTesting(String stepId, String splitIndex, Integer multicastIndex, String garravanSplitIndex, String garravanMulticastIndex, String correlationId, boolean ignoreBranchId): {}, {}, {}, {}, {}, {}, {}",
                stepId, splitIndex, multicastIndex, garravanSplitIndex, garravanMulticastIndex, correlationId, ignoreBranchId
            );

            // A correlation id missing from this set is rejected before any database access.
            ISet<Object> cpiCorrelationIds = hazelcastInstance.getSet("cpiCorrelationIds");
            if (!cpiCorrelationIds.contains(correlationId)) {
                throw new ApplicationException(String.format("Messages related to correlationId %s are no longer accessible", correlationId));
            }
            // StringUtils.split drops empty tokens, so "a||b" yields ["a","b"]; an id with fewer
            // than two tokens throws ArrayIndexOutOfBoundsException here, which the catch turns
            // into a 500.
            String[] splittedCorrelationId = StringUtils.split(correlationId, "|");
            String inboundMessageId = splittedCorrelationId[1];

            Message inboundMessage = messageMapper.selectById(inboundMessageId);
            if (inboundMessage == null) {
                throw new ApplicationException(String.format("Message with id %s is not found", inboundMessageId));
            }
            String organizationId = inboundMessage.getOrganizationId();
            String groupId = inboundMessage.getGroupId();
            Message firstMessage = null;
            Message secondMessage = null;

            // A group counts as migrated from PI only when its inbound message carries a "from"
            // value and is still at BEFORE_SENDER_MAPPING.
            boolean messageGroupIsMigratedFromPiSystem = inboundMessage.getDeserializedAdditionalData().getFrom() != null
                && inboundMessage.getStage() == MessageProcessingStage.BEFORE_SENDER_MAPPING;
            if (messageGroupIsMigratedFromPiSystem
                && inboundMessage.getProcessingType() == ProcessingType.BEST_EFFORT) {
                // In this branch the step coordinates are not used: the pair is the
                // after-sender-mapping message and then the sync service response. orElseGet runs
                // the after-result-mapping search only when no sync service response exists.
                firstMessage = findPiMessageInTheBEGroup(groupId, MessageProcessingStage.AFTER_SENDER_MAPPING, organizationId)
                    .orElseThrow(() -> new ApplicationException(String.format("Couldn't find after sender mapping result by group id %s", groupId)));
                secondMessage = findPiMessageInTheBEGroup(groupId, MessageProcessingStage.SYNC_SERVICE_RESPONSE, organizationId)
                    .orElseGet(() ->
                        findPiMessageInTheBEGroup(groupId, MessageProcessingStage.AFTER_RESULT_MAPPING, organizationId)
                            .orElseThrow(() -> new ApplicationException(String.format("Couldn't find neither sync service response nor after result mapping message by group id %s", groupId)))
                    );
            } else {
                // Sorted by branch id and then child count, or by child count alone when branches
                // are ignored; the successor scan below relies on this order.
                List<Message> messages = getProcessExchangeMessages(organizationId, groupId, ignoreBranchId);

                // Built from the full list before matching, so the end-of-branch check further
                // down can compare against the last message of each branch.
                Map<String, Message> branchIdToLastMessage = getBranchIdToLastMessageMap(messages);

                int firstMessageIndex = 0;
                List<MatchedMessage> matchedMessages = new ArrayList<>();
                // Keeps the position of each match so the successor scan can start from it instead
                // of from the top.
                for (int i = 0; i < messages.size(); i++) {
                    Message message = messages.get(i);
                    Message.AdditionalData deserializedAdditionalData = message.getDeserializedAdditionalData();
                    // Null and empty garravan indexes are treated as equal by defaulting both sides
                    // to an empty string, while splitIndex and multicastIndex must match exactly,
                    // null included.
                    if (stepId.equals(deserializedAdditionalData.getModelStepId()) &&
                        Objects.equals(splitIndex, deserializedAdditionalData.getSplitIndex()) &&
                        Objects.equals(multicastIndex, deserializedAdditionalData.getMulticastIndex()) &&
                        Objects.equals(StringUtils.defaultString(garravanSplitIndex), StringUtils.defaultString(deserializedAdditionalData.getGarravanSplitIndex())) &&
                        Objects.equals(StringUtils.defaultString(garravanMulticastIndex), StringUtils.defaultString(deserializedAdditionalData.getGarravanMulticastIndex()))
                    ) {
                        matchedMessages.add(new MatchedMessage(message, i));
                    }
                }

                // Zero matches leave this null and lead to the exception below; exactly one is
                // used directly; two or more are resolved by the rotating counter.
                MatchedMessage matchedMessage = null;
                if (matchedMessages.size() == 1) {
                    matchedMessage = matchedMessages.get(0);
                } else if (matchedMessages.size() > 1) {
                    matchedMessage = useCacheToFindMessageAmongDuplicates(correlationId, stepId, splitIndex, multicastIndex, garravanSplitIndex, garravanMulticastIndex, matchedMessages);
                }

                if (matchedMessage != null) {
                    firstMessage = matchedMessage.getMessage();
                    firstMessageIndex = matchedMessage.getIndexInTheList();
                }

                if (firstMessage == null) {
                    throw new ApplicationException(
                        String.format(
                            "Cannot find a message by groupId = %s, activity = processExchange, stepId = %s, splitIndex = %d, multicastIndex = %d garravanSplitIndex = %s, garravanMulticastIndex = %s",
                            groupId, stepId, splitIndex, multicastIndex, garravanSplitIndex, garravanMulticastIndex
                        )
                    );
                }

                String firstMessageBranchId = firstMessage.getDeserializedAdditionalData().getBranchId();
                Integer firstMessageChildCount = firstMessage.getDeserializedAdditionalData().getChildCount();
                // Starts at the matched message itself, which never qualifies because its child
                // count is not greater than its own. The first later message in the same branch
                // (or any branch when ignoreBranchId is set) with a strictly higher child count
                // wins. Example: one branch with child counts 3, 5, 5, 7 and the match at 3 gives
                // the first 5.
                for (int i = firstMessageIndex; i < messages.size(); i++) {
                    Message message = messages.get(i);
                    Message.AdditionalData deserializedAdditionalData = message.getDeserializedAdditionalData();
                    boolean messageHasHigherChildCountThanFirstMessage = deserializedAdditionalData.getChildCount() > firstMessageChildCount;
                    boolean branchIdMatchesToFirstMessageOrIgnored = firstMessageBranchId.equals(deserializedAdditionalData.getBranchId()) || ignoreBranchId;
                    if (branchIdMatchesToFirstMessageOrIgnored && messageHasHigherChildCountThanFirstMessage) {
                        secondMessage = message;
                        break;
                    }
                }

                // The identity comparison works because the map and the list hold the same Message
                // instances. No successor, and being the branch's last message, means the step
                // ended its branch, so an empty body is returned.
                if (secondMessage == null && branchIdToLastMessage.get(firstMessage.getDeserializedAdditionalData().getBranchId()) == firstMessage) {
                    return ResponseEntity.ok().body("");
                }

                // Reached when there is no successor and the match is not the message the map
                // recorded as last. Example: a branch with counts 3, 5, 5 where the match is the
                // second 5, because the map keeps the first 5.
                if (secondMessage == null) {
                    throw new ApplicationException(String.format("Cannot find message by groupId = %s, branchId = %s having stepNumber higher than %s", groupId, firstMessageBranchId, firstMessageChildCount));
                }

                // Two consecutive messages with the same model step id are treated as an
                // inconsistent recording rather than being returned.
                if (firstMessage.getDeserializedAdditionalData().getModelStepId().equals(secondMessage.getDeserializedAdditionalData().getModelStepId())) {
                    throw new ApplicationException(
                        String.format("Cannot find mock data due to unexpected state: stepId %s of the requested message is equal to stepId of the next message in the same branch", stepId)
                    );
                }
            }

            HttpHeaders responseHeaders = buildHttpHeaders(firstMessage, secondMessage);

            // The payload belongs to the second message and is decompressed in place before its
            // bytes are decoded as UTF-8.
            BlobStoreEntry payload = blobStoreEntryMapper.getByIdAndOrganizationId(secondMessage.getPayloadId(), organizationId);
            payload.decompress();

            String body = new String(payload.getPayload(), StandardCharsets.UTF_8);
            return ResponseEntity.ok().headers(responseHeaders).body(body);
        } catch (Exception ex) {
            log.error("Cannot provide mock data successfully: ", ex);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(ex.getMessage());
        }
    }

    /**
     * Falls back to a second activity value, used as a literal string, only when the
     * processExchange search returns null or an empty list. If both are empty, it throws.
     */
    private List<Message> getProcessExchangeMessages(String organizationId, String groupId, boolean ignoreBranchId) {
        List<Message> messages = getMessagesByFilter(groupId, "processExchange", ignoreBranchId, organizationId);
        if (CollectionUtils.isEmpty(messages)) {
            messages = getMessagesByFilter(groupId, "${determineDuringFirstRun}", ignoreBranchId, organizationId);
            if (CollectionUtils.isEmpty(messages)) {
                throw new ApplicationException(
                    String.format(
                        "Cannot find messages by groupId = '%s' and activity = 'processExchange' or '%s'",
                        groupId, "${determineDuringFirstRun}"
                    )
                );
            }
        }
        return messages;
    }

    /**
     * Ascending CHILD_COUNT is always the last sort key. BRANCH_ID goes before it only when
     * branches are respected, which groups each branch's steps together for the successor scan.
     */
    private List<Message> getMessagesByFilter(String groupId, String activity, boolean ignoreBranchId, String organizationId) {
        MessageFilter messageFilter = new MessageFilter(organizationId);
        messageFilter.setCountOfObjectsOnPage(0);
        messageFilter.setCountOfSkippedObjects(0);
        messageFilter.setGroupId(groupId);
        messageFilter.setActivity(activity);
        List<SortEntity> sortEntities = new ArrayList<>();
        if (!ignoreBranchId) {
            sortEntities.add(new SortEntity("BRANCH_ID", SortEntity.SortDirection.ASC));
        }
        sortEntities.add(new SortEntity("CHILD_COUNT", SortEntity.SortDirection.ASC));
        messageFilter.setSortEntities(sortEntities);
        GetMessagesByFilterResponse getMessagesByFilterResponse = messageService.getMessagesByFilter(messageFilter);
        return getMessagesByFilterResponse.getMessages();
    }

    /**
     * Returns the first result in whatever order searchByCriteria yields, or an empty Optional
     * when the group has no message at that stage.
     */
    private Optional<Message> findPiMessageInTheBEGroup(String groupId, MessageProcessingStage stage, String organizationId) {
        return messageService.searchByCriteria(
            MessageSearchCriteria.builder(organizationId)
                .groupIds(Collections.singletonList(groupId))
                .stage(stage)
                .build()
        ).stream().findFirst();
    }

    /**
     * Keeps, for each branch id, the message with the highest child count. Because the comparison
     * is strict, a tie keeps the one seen first: counts 5 (A) and 5 (B) map to A.
     */
    private Map<String, Message> getBranchIdToLastMessageMap(List<Message> messages) {
        Map<String, Message> branchIdToLastMessage = new HashMap<>();

        for (Message message : messages) {
            Message.AdditionalData deserializedAdditionalData = message.getDeserializedAdditionalData();
            String branchId = deserializedAdditionalData.getBranchId();

            if (!branchIdToLastMessage.containsKey(branchId)) {
                branchIdToLastMessage.put(branchId, message);
            } else {
                Message currentLastMessageInBranch = branchIdToLastMessage.get(branchId);

                if (deserializedAdditionalData.getChildCount() > currentLastMessageInBranch.getDeserializedAdditionalData().getChildCount()) {
                    branchIdToLastMessage.put(branchId, message);
                }
            }
        }

        return branchIdToLastMessage;
    }

    /**
     * Round-robin over duplicates for one correlation id and step. The counter starts at 0 through
     * computeIfAbsent and is stored as index + 1 after each pick. When it reaches the match count
     * it wraps to 0: with three matches, calls pick 0, 1, 2, 0.
     */
    private MatchedMessage useCacheToFindMessageAmongDuplicates(
        String correlationId,
        String stepId,
        Integer splitIndex,
        Integer multicastIndex,
        String garravanSplitIndex,
        String garravanMultiCastIndex,
        List<MatchedMessage> matchedMessages
    ) {
        int numberOfMatchedMessages = matchedMessages.size();

        MockServiceDuplicatesResolverKey mockServiceDuplicatesResolverKey =
            new MockServiceDuplicatesResolverKey(correlationId, stepId, splitIndex, multicastIndex, garravanSplitIndex, garravanMultiCastIndex);

        IMap<MockServiceDuplicatesResolverKey, Integer> mockServiceDuplicatesMap =
            hazelcastInstance.getMap("mockServiceDuplicatesMap");

        int currentIndex = mockServiceDuplicatesMap.computeIfAbsent(mockServiceDuplicatesResolverKey, k -> 0);

        log.info("{} messages were found by {}. Cache will be used to resolve duplicates. Current index is {}.", numberOfMatchedMessages, mockServiceDuplicatesResolverKey, currentIndex);

        if (numberOfMatchedMessages <= currentIndex) {
            log.warn("Current index ({}) is equal to or bigger than the number of messages ({}). The index will be reset to 0.", currentIndex, numberOfMatchedMessages);
            currentIndex = 0;
        }

        MatchedMessage matchedMessage = matchedMessages.get(currentIndex);

        log.info("resolved message: {}", matchedMessage);

        mockServiceDuplicatesMap.put(mockServiceDuplicatesResolverKey, currentIndex + 1);

        return matchedMessage;
    }

    @SuppressWarnings("java:S3776") //complexity
    private HttpHeaders buildHttpHeaders(Message firstMessage, Message secondMessage) {
        Map<String, String> secondMessageProperties = secondMessage.extractTraceMessageHeaderPropertiesAsMap();
        Map<String, String> firstMessageProperties = firstMessage.extractTraceMessageHeaderPropertiesAsMap();

        // If two first-message keys differ only in case, the one iterated last wins the lowercase
        // slot.
        Map<String, String> lowCasedToNormalFirstMessagePropertiesKeysMap = new HashMap<>();

        for (String firstMessagePropertiesKey : firstMessageProperties.keySet()) {
            lowCasedToNormalFirstMessagePropertiesKeysMap.put(firstMessagePropertiesKey.toLowerCase(), firstMessagePropertiesKey);
        }

        HttpHeaders responseHeaders = new HttpHeaders();
        propertiesLoop:
        for (Map.Entry<String, String> newPropertyEntry : secondMessageProperties.entrySet()) {
            String newPropertyKey = newPropertyEntry.getKey();
            String newPropertyValue = newPropertyEntry.getValue();
            String oldPropertyValue = firstMessageProperties.get(lowCasedToNormalFirstMessagePropertiesKeysMap.get(newPropertyKey.toLowerCase()));
            // A property missing or null in the first message always counts as changed; a null new
            // value is sent as an empty header.
            if (oldPropertyValue == null || !oldPropertyValue.equals(newPropertyValue)) {
                if (newPropertyValue == null) {
                    newPropertyValue = "";
                }
                if (StringUtils.equalsAnyIgnoreCase(newPropertyKey, IntegrationConstants.ProTestingConstants.DEFAULT_IGNORED_PROPERTIES)
                        || StringUtils.equalsAnyIgnoreCase(newPropertyKey, IntegrationConstants.ProTestingConstants.DEFAULT_CPI_HTTP_HEADERS)) {
                    log.trace("Property {} is changed but will be skipped because it's in default ignore list.", newPropertyKey);
                    continue;
                }
                for (String defaultIgnoredPropertyPrefix : IntegrationConstants.ProTestingConstants.DEFAULT_IGNORED_PROPERTY_PREFIXES) {
                    if (StringUtils.startsWithIgnoreCase(newPropertyKey, defaultIgnoredPropertyPrefix)) {
                        log.trace("Property {} is changed but will be skipped because it's in default ignore list.", newPropertyKey);
                        // skip the whole property, not just this prefix
                        continue propertiesLoop;
                    }
                }
                // Spring HttpHeaders names are case-insensitive, so a later key that differs only
                // in case replaces an earlier one.
                responseHeaders.set(newPropertyKey, newPropertyValue);
            }
        }
        return responseHeaders;
    }

    /**
     * Used by Spring for injection; none of the arguments is checked here.
     */
    public CpiTestingMockService(
        final MessageMapper messageMapper,
        final BlobStoreEntryMapper blobStoreEntryMapper,
        final MessageService messageService,
        final HazelcastInstance hazelcastInstance
    ) {
        this.messageMapper = messageMapper;
        this.blobStoreEntryMapper = blobStoreEntryMapper;
        this.messageService = messageService;
        this.hazelcastInstance = hazelcastInstance;
    }
}
