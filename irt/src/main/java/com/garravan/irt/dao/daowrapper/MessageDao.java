/*
 * Wraps the message mapper for reads, counts, updates and deletes of messages. Methods that take
 * lists of ids hand their lists to base-class helpers (applyMethodWith... and
 * performPartialOperation), which call the mapper with partial lists and combine what comes back.
 * searchByCriteria sends one query when the criteria's four id lists together hold no more than
 * MAX_NUMBER_OF_PARAMS entries. Above that, it splits exactly one of those lists and concatenates
 * the results of the partial queries. Overloads without a batch flag call
 * getMapperWithCurrentContext() with no argument, while the others pass the flag through.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.MessageSearchCriteria;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.projection.Counter;
import com.garravan.irt.common.model.projection.PairOfStringAndInteger;
import com.garravan.irt.common.model.projection.PairOfStrings;
import com.garravan.irt.dao.MessageMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class MessageDao extends AbstractDao<MessageMapper> {

    public MessageDao(
            MessageMapper messageMapper,
            @Qualifier("batchMessageMapper") MessageMapper batchMessageMapper,
            SqlSessionFactory sqlSessionFactory
    ) {
        super(messageMapper, batchMessageMapper, sqlSessionFactory);
    }

    /**
     * Uses the no-argument getMapperWithCurrentContext(), so the mapper choice is left to the base
     * class rather than to the caller.
     */
    public Message selectById(String messageId) {
        return getMapperWithCurrentContext().selectById(messageId);
    }

    public Message selectByIdAndOrganizationId(String messageId, String organizationId) {
        return getMapperWithCurrentContext().selectByIdAndOrganizationId(messageId, organizationId);
    }

    public Message selectByIdAndOrganizationId(String messageId, String organizationId, boolean isBatchMode) {
        return getMapperWithCurrentContext(isBatchMode).selectByIdAndOrganizationId(messageId, organizationId);
    }

    /**
     * This and the other list-argument methods below delegate to
     * applyMethodWithStringCollectionArgumentAndThatReturnList, which takes the id list and a
     * reference to the mapper method, so a long id list reaches the mapper through that helper
     * rather than in a single call.
     */
    public List<String> selectPayloadIdsByRecordingRequestIds(List<String> recordingRequestIds, boolean isBatchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnList(
                recordingRequestIds,
                getMapperWithCurrentContext(isBatchMode)::selectPayloadIdsByRecordingRequestIds
        );
    }

    public List<Counter> selectInboundCountByRecordingRequestIds(List<String> recordingRequestIds, boolean isBatchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnList(
                recordingRequestIds,
                getMapperWithCurrentContext(isBatchMode)::selectInboundCountByRecordingRequestIds
        );
    }

    public List<Counter> selectOutboundCountByRecordingRequestIds(List<String> recordingRequestIds, boolean isBatchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnList(
                recordingRequestIds,
                getMapperWithCurrentContext(isBatchMode)::selectOutboundCountByRecordingRequestIds
        );
    }

    public List<Counter> selectStoredRemotelyCountByRecordingRequestIds(List<String> recordingRequestIds, boolean isBatchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnList(
                recordingRequestIds,
                getMapperWithCurrentContext(isBatchMode)::selectStoredRemotelyCountByRecordingRequestIds
        );
    }

    public List<Counter> selectInboundCountByTestCaseIds(List<String> testCaseIds, boolean isBatchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnList(
                testCaseIds,
                getMapperWithCurrentContext(isBatchMode)::selectInboundCountByTestCaseIds
        );
    }

    public List<Counter> selectOutboundCountByTestCaseIds(List<String> testCaseIds, boolean isBatchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnList(
                testCaseIds,
                getMapperWithCurrentContext(isBatchMode)::selectOutboundCountByTestCaseIds
        );
    }

    public List<PairOfStrings> selectInboundMessageIdToGroupIdLinksByInboundMessageIds(List<String> inboundMessageIds, boolean isBatchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnList(
                inboundMessageIds,
                getMapperWithCurrentContext(isBatchMode)::selectInboundMessageIdToGroupIdLinksByInboundMessageIds
        );
    }

    public List<PairOfStrings> selectInboundMessageIdToPayloadIdLinksByInboundMessageIds(
            List<String> inboundMessageIds,
            boolean isBatchMode
    ) {
        return applyMethodWithStringCollectionArgumentAndThatReturnList(
                inboundMessageIds,
                getMapperWithCurrentContext(isBatchMode)::selectInboundMessageIdToPayloadIdLinksByInboundMessageIds
        );
    }

    public List<PairOfStringAndInteger> selectInboundMessagesCountToTestingTemplateIdByTestingTemplateIds(
            List<String> testingTemplateIds,
            boolean isBatchMode
    ) {
        return applyMethodWithStringCollectionArgumentAndThatReturnList(
                testingTemplateIds,
                getMapperWithCurrentContext(isBatchMode)::selectInboundMessagesCountToTestingTemplateIdByTestingTemplateIds
        );
    }

    public List<String> selectMessageIdOrTestRunResultIdByExternalId(String externalMessageId, boolean isBatchMode) {
        return getMapperWithCurrentContext(isBatchMode).selectMessageIdOrTestRunResultIdByExternalId(externalMessageId);
    }

    public List<String> selectMessageIdOrTestRunResultIdByExternalId(String externalMessageId) {
        return getMapperWithCurrentContext().selectMessageIdOrTestRunResultIdByExternalId(externalMessageId);
    }

    public List<String> selectMessageGroupIdsOfGroupsWithoutOutboundMessagesByTestCaseId(String testCaseId, boolean isBatchMode) {
        return getMapperWithCurrentContext(isBatchMode).selectMessageGroupIdsOfGroupsWithoutOutboundMessagesByTestCaseId(
                testCaseId
        );
    }

    public void insert(Message message) {
        getMapperWithCurrentContext().insert(message);
    }

    public void update(Message message) {
        getMapperWithCurrentContext().update(message);
    }

    /**
     * Row counts from each partial update are summed, so the method returns the total number of
     * updated rows over all partial lists. A null list has size 0 under CollectionUtils.size.
     */
    public int updateTestCaseIdByTestCaseIds(String newTestCaseId, List<String> testCaseIds, boolean isBatchMode) {
        int numberOfElementsInAllLists = CollectionUtils.size(testCaseIds);
        // A MutableInt holds the running total because the lambda cannot reassign a local int.
        // Example: partial updates returning 40 and 7 rows yield 47.
        MutableInt countOfUpdatedRowsWrapper = new MutableInt(0);
        performPartialOperation(
                numberOfElementsInAllLists,
                testCaseIds,
                partialTestCaseIds -> countOfUpdatedRowsWrapper.add(
                        getMapperWithCurrentContext(isBatchMode).updateTestCaseIdByTestCaseIds(newTestCaseId, partialTestCaseIds)
                )
        );
        return countOfUpdatedRowsWrapper.getValue();
    }

    public int deleteByIds(List<String> messageIds, boolean isBatchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(
                messageIds,
                getMapperWithCurrentContext(isBatchMode)::deleteByIds
        );
    }

    public int deleteByRecordingRequestIds(List<String> recordingRequestIds, boolean isBatchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(
                recordingRequestIds,
                getMapperWithCurrentContext(isBatchMode)::deleteByRecordingRequestIds
        );
    }

    /**
     * The limit check uses the sum over all four lists, not any single list. Example: 3 test case
     * ids plus 4 message ids gives 7, which is compared against MAX_NUMBER_OF_PARAMS.
     */
    public List<Message> searchByCriteria(MessageSearchCriteria messageSearchCriteria, boolean isBatchMode) {
        int numberOfElementsInAllLists = getNumberOfElementsInAllLists(messageSearchCriteria);
        // Within the limit, the original criteria object goes to the mapper unchanged in one call.
        if (numberOfElementsInAllLists <= MAX_NUMBER_OF_PARAMS) {
            return getMapperWithCurrentContext(isBatchMode).searchByCriteria(messageSearchCriteria);
        }

        List<Message> messages = new ArrayList<>();

        // The setters inside the lambdas below act on the object returned by
        // copyMessageSearchCriteria, not on the argument. One such object is reused for every
        // partial query, and only its split list is replaced each time.
        MessageSearchCriteria partialMessageSearchCriteria = MessageSearchCriteria.copyMessageSearchCriteria(messageSearchCriteria);
        // Lists are checked in a fixed order: message ids, group ids, recording request ids, and
        // otherwise test case ids. Only the first list over the limit is split, and the other
        // lists stay whole in every partial query. Example: if both message ids and group ids
        // exceed the limit, only message ids are split.
        if (CollectionUtils.size(messageSearchCriteria.getMessageIds()) > MAX_NUMBER_OF_PARAMS) {
            performPartialOperation(
                    numberOfElementsInAllLists,
                    messageSearchCriteria.getMessageIds(),
                    partialMessagIds -> {
                        partialMessageSearchCriteria.setMessageIds(partialMessagIds);
                        messages.addAll(getMapperWithCurrentContext(isBatchMode).searchByCriteria(partialMessageSearchCriteria));
                    }
            );
        } else if (CollectionUtils.size(messageSearchCriteria.getGroupIds()) > MAX_NUMBER_OF_PARAMS) {
            performPartialOperation(
                    numberOfElementsInAllLists,
                    messageSearchCriteria.getGroupIds(),
                    partialGroupIds -> {
                        partialMessageSearchCriteria.setGroupIds(partialGroupIds);
                        messages.addAll(getMapperWithCurrentContext(isBatchMode).searchByCriteria(partialMessageSearchCriteria));
                    }
            );
        } else if (CollectionUtils.size(messageSearchCriteria.getRecordingRequestIds()) > MAX_NUMBER_OF_PARAMS) {
            performPartialOperation(
                    numberOfElementsInAllLists,
                    messageSearchCriteria.getRecordingRequestIds(),
                    partialRecordingRequestIds -> {
                        partialMessageSearchCriteria.setRecordingRequestIds(partialRecordingRequestIds);
                        messages.addAll(getMapperWithCurrentContext(isBatchMode).searchByCriteria(partialMessageSearchCriteria));
                    }
            );
        } else {
            performPartialOperation(
                    numberOfElementsInAllLists,
                    messageSearchCriteria.getTestCaseIds(),
                    partialTestCaseIds -> {
                        partialMessageSearchCriteria.setTestCaseIds(partialTestCaseIds);
                        messages.addAll(getMapperWithCurrentContext(isBatchMode).searchByCriteria(partialMessageSearchCriteria));
                    }
            );
        }

        // Results are appended in the order the partial queries ran. Nothing is de-duplicated or
        // re-sorted across partial results.
        return messages;
    }

    public Integer selectCountOfOutboundMessagesByInboundMessageId(String inboundMessageId, boolean isBatchMode) {
        return getMapperWithCurrentContext(isBatchMode).selectCountOfOutboundMessagesByInboundMessageId(inboundMessageId);
    }

    public Integer selectCountOfOutboundMessagesByInboundMessageId(String inboundMessageId) {
        return getMapperWithCurrentContext().selectCountOfOutboundMessagesByInboundMessageId(inboundMessageId);
    }

    public int update(Message message, boolean isBatchMode) {
        return getMapperWithCurrentContext(isBatchMode).update(message);
    }

    /**
     * Adds up the sizes of the test case, recording request, message and group id lists.
     * CollectionUtils.size counts a null list as 0, so unset lists add nothing. Example: 2, null,
     * 5 and 0 give 7.
     */
    private int getNumberOfElementsInAllLists(MessageSearchCriteria messageSearchCriteria) {
        int numberOfElementsInAllLists = 0;

        numberOfElementsInAllLists += CollectionUtils.size(messageSearchCriteria.getTestCaseIds());

        numberOfElementsInAllLists += CollectionUtils.size(messageSearchCriteria.getRecordingRequestIds());

        numberOfElementsInAllLists += CollectionUtils.size(messageSearchCriteria.getMessageIds());

        numberOfElementsInAllLists += CollectionUtils.size(messageSearchCriteria.getGroupIds());

        return numberOfElementsInAllLists;
    }
}
