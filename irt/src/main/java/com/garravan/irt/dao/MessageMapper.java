/*
 * MyBatis mapper for Message rows and projections derived from them. Each method runs the mapped
 * statement of the same name. Reads return Message entities or Counter, PairOfStrings and
 * PairOfStringAndInteger projections built from the id lists passed in. Writes return affected-row
 * counts, except under a batching session, where they are queued until flush runs them.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.MessageSearchCriteria;
import com.garravan.irt.common.dto.filter.MessageFilter;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.projection.Counter;
import com.garravan.irt.common.model.projection.PairOfStringAndInteger;
import com.garravan.irt.common.model.projection.PairOfStrings;

import java.util.List;

import org.apache.ibatis.annotations.Flush;
import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface MessageMapper {

    int countInboundMessagesLinkedWithTestCasesByOrganizationId(String organizationId);

    Message selectById(String id);

    /**
     * Single-row lookup: MyBatis returns null when no row matches and throws
     * TooManyResultsException when more than one does.
     */
    Message selectByIdAndOrganizationId(String id, String organizationId);

    List<Message> searchByCriteria(MessageSearchCriteria messageSearchCriteria);

    List<Message> selectByFilter(MessageFilter messageFilter);

    /**
     * Returns Integer rather than int, so a null result from the statement reaches the caller
     * instead of raising a MyBatis BindingException.
     */
    Integer getCountOfMessagesByFilter(MessageFilter messageFilter);

    List<String> selectPayloadIdsByRecordingRequestIds(List<String> recordingRequestIds);

    List<Counter> selectInboundCountByRecordingRequestIds(List<String> recordingRequestIds);

    List<Counter> selectOutboundCountByRecordingRequestIds(List<String> recordingRequestIds);

    List<Counter> selectStoredRemotelyCountByRecordingRequestIds(List<String> recordingRequestIds);

    List<Counter> selectInboundCountByTestCaseIds(List<String> testCaseIds);

    List<Counter> selectOutboundCountByTestCaseIds(List<String> testCaseIds);

    List<PairOfStrings> selectInboundMessageIdToGroupIdLinksByInboundMessageIds(List<String> inboundMessageIds);

    List<PairOfStrings> selectInboundMessageIdToPayloadIdLinksByInboundMessageIds(List<String> inboundMessageIds);

    List<PairOfStringAndInteger> selectInboundMessagesCountToTestingTemplateIdByTestingTemplateIds(List<String> testingTemplateIds);

    List<String> selectMessageIdOrTestRunResultIdByExternalId(String externalId);

    Integer selectCountOfOutboundMessagesByInboundMessageId(String inboundMessageId);

    List<String> selectMessageGroupIdsOfGroupsWithoutOutboundMessagesByTestCaseId(String testCaseId);

    int insert(Message message);

    int update(Message message);

    int updateTestCaseIdByTestCaseIds(String newTestCaseId, List<String> testCaseIds);

    int deleteByIds(List<String> messageIds);

    int deleteByRecordingRequestIds(List<String> recordingRequestIds);

    @Flush
    List flush();
}
