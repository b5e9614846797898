/*
 * MyBatis mapper for MessageRun rows, most of them addressed by the pair of test run id and
 * inbound message id, plus a link table joining message runs to test run results. Reads return
 * MessageRun lists, Counter projections or link records. The set and save methods take only the
 * values they write rather than a whole MessageRun as update does. In batch mode writes queue
 * until flush runs them.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.MessageRunSearchCriteria;
import com.garravan.irt.common.dto.filter.MessageRunFilter;
import com.garravan.irt.common.dto.filter.MessageRunWithTestRunResultsFilter;
import com.garravan.irt.common.model.MessageRun;
import com.garravan.irt.common.model.MessageRunToTestRunResultLink;
import com.garravan.irt.common.model.enumeration.RunStatus;
import com.garravan.irt.common.model.projection.Counter;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Flush;
import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface MessageRunMapper {

    MessageRun selectByTestRunIdAndInboundMessageId(String testRunId, String inboundMessageId);

    List<MessageRun> searchByCriteria(MessageRunSearchCriteria messageRunSearchCriteria);

    List<MessageRun> selectByFilter(MessageRunFilter messageRunFilter);

    List<MessageRun> selectByFilterWithTestRunResults(MessageRunWithTestRunResultsFilter messageRunWithTestRunResultsFilter);

    /**
     * Both list parameters are unannotated, so they bind as param1 and param2, or by their own
     * names when compiled parameter names are kept.
     */
    List<Counter> selectCountByTestRunIdsAndRunStatuses(List<String> testRunIds, List<RunStatus> runStatuses);

    /**
     * Primitive int return: a null result from the count statement raises a BindingException
     * instead of returning.
     */
    int getCountOfMessageRunsByFilter(MessageRunFilter messageRunFilter);

    int getCountOfMessageRunsWithTestRunResultsByFilter(MessageRunWithTestRunResultsFilter messageRunWithTestRunResultsFilter);

    int insert(MessageRun messageRun);

    int update(MessageRun messageRun);

    /**
     * sentTime is bound through MyBatis's default Date type handler, which passes it as a SQL
     * timestamp.
     */
    int setSentStatusAndClearErrorMessageByTestRunIdAndInboundMessageId(String testRunId, String inboundMessageId, Date sentTime);

    int saveExternalMessageIdByTestRunIdAndInboundMessageId(String testRunId, String inboundMessageId, String externalMessageId);

    int saveErrorMessageByTestRunIdAndInboundMessageId(String testRunId, String inboundMessageId, String errorMessage);

    int saveErrorMessageAndExternalMessageIdByTestRunIdAndInboundMessageId(
        String testRunId,
        String inboundMessageId,
        String errorMessage,
        String externalMessageId
    );

    int saveErrorMessageByTestRunId(String testRunId, String errorMessage);

    int setSentWithErrorStatusAndSaveErrorMessageByTestRunIdAndInboundMessageId(String testRunId, String inboundMessageId, String errorMessage);

    int updateInboundMsgIdWithNullValuesByMessageIds(List<String> messageIds);

    /**
     * Adds one link per call; in batch mode repeated calls collect until flush.
     */
    int addLinkBetweenMessageRunAndTestRunResult(String messageRunId, String testRunResultId);

    List<MessageRunToTestRunResultLink> selectMessageRunToTestRunResultLinksByTestRunResultIds(List<String> testRunResultIds);

    int deleteByIds(List<String> ids);

    int deleteLinksBetweenMessageRunAndTestRunResultByMessageRunIds(List<String> messageRunsIds);

    int deleteLinksBetweenMessageRunAndTestRunResultByTestRunResultIds(List<String> testRunResultIds);

    @Flush
    List<MessageRun> flush();
}
