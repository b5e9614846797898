/*
 * Turns test message groups into per-message send records. The group ids from the input drive one
 * search for the organization's inbound messages. Those messages are bucketed by group id, and
 * each one is paired with its group's test run id, polling request id and polling flag. The
 * map-returning method does this work; the Camel-facing method reads its two inputs from exchange
 * headers and flattens the map into one list.
 */
package com.garravan.irt.service;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.MessageSearchCriteria;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.testcaserunning.SendMessageData;
import com.garravan.irt.common.model.testcaserunning.TestMessageGroupData;
import com.garravan.irt.dao.daowrapper.MessageDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import org.apache.camel.Header;
import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class TestCaseRunningHelperService {

    private static final Logger log = LoggerFactory.getLogger(TestCaseRunningHelperService.class);

    private final MessageDao messageDao;

    /**
     * Camel binds both arguments from the exchange headers named in the annotations. Because the
     * map is a HashMap, the flattened list keeps each group's records together, but the groups
     * need not follow the input order.
     */
    public List<SendMessageData> getSendMessageDataList(
            @Header("testMessageGroupDataList") List<TestMessageGroupData> testMessageGroupDataList,
            @Header("organizationId") String organizationId
    ) {
        log.debug(
                "#getSendMessageDataList(List<TestMessageGroupData> testMessageGroupDataList, String organizationId): {}, {}",
                CollectionUtils.size(testMessageGroupDataList), organizationId
        );
        Map<String, List<SendMessageData>> groupIdToSendMessageDataList = getGroupIdToSendMessageDataList(
                testMessageGroupDataList, organizationId
        );

        List<SendMessageData> sendMessageDataList = new ArrayList<>();
        for (List<SendMessageData> sendMessageDataListForGroup : groupIdToSendMessageDataList.values()) {
            sendMessageDataList.addAll(sendMessageDataListForGroup);
        }

        return sendMessageDataList;
    }

    /**
     * Every input group gets a key in the result, even when no inbound message matches it: groups
     * A with two inbound messages and B with none give {A: two records, B: empty list}, which
     * flattens to two records.
     */
    public Map<String, List<SendMessageData>> getGroupIdToSendMessageDataList(
            List<TestMessageGroupData> testMessageGroupDataList,
            String organizationId
    ) {
        log.debug(
                "#getGroupIdToSendMessageDataList(List<TestMessageGroupData> testMessageGroupDataList, String organizationId): {}, {}",
                CollectionUtils.size(testMessageGroupDataList), organizationId
        );
        List<String> groupIds = Utils.getValuesList(
                testMessageGroupDataList, TestMessageGroupData::getGroupId
        );
        MessageSearchCriteria messageSearchCriteria = new MessageSearchCriteria(organizationId);
        messageSearchCriteria.setGroupIds(groupIds);
        messageSearchCriteria.setDirection(Direction.INBOUND);
        // One query covers all groups and only INBOUND messages, so outbound messages of the same
        // groups never become send records.
        List<Message> messages = messageDao.searchByCriteria(messageSearchCriteria, false);

        Map<String, List<Message>> groupIdToInboundMessages = Utils.buildIdToObjectsMapFromList(
                messages, Message::getGroupId
        );
        Map<String, List<SendMessageData>> groupIdToSendMessageData = new HashMap<>();

        for (TestMessageGroupData testMessageGroupData : testMessageGroupDataList) {
            // computeIfAbsent supplies an empty list for a group with no messages, so the inner
            // loop runs zero times; it also adds that empty entry to the grouped-messages map.
            List<Message> inboundMessagesInTheSameGroup = groupIdToInboundMessages.computeIfAbsent(
                    testMessageGroupData.getGroupId(), k -> new ArrayList<>()
            );
            List<SendMessageData> sendMessageDataList = new ArrayList<>();

            for (Message inboundMessage : inboundMessagesInTheSameGroup) {
                sendMessageDataList.add(
                        new SendMessageData(
                                testMessageGroupData.getTestRunId(),
                                inboundMessage.getGroupId(),
                                inboundMessage.getId(),
                                testMessageGroupData.getAutomaticMessagePollingRequestId(),
                                testMessageGroupData.isDisableAutomaticPolling()
                        )
                );
            }

            // If one group id appears in two input entries, both sets of records land in one list,
            // so that group's messages appear twice, each copy carrying its own entry's test run
            // and polling values.
            List<SendMessageData> sendMessageDataListForGroup = groupIdToSendMessageData.computeIfAbsent(
                    testMessageGroupData.getGroupId(), k -> new ArrayList<>()
            );
            sendMessageDataListForGroup.addAll(sendMessageDataList);
        }

        return groupIdToSendMessageData;
    }
}
