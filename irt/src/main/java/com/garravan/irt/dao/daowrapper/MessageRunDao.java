/*
 * Wraps the message-run mapper so that each query or update runs on either the regular or the
 * batch mapper, picked per call through getMapperWithCurrentContext, which comes from the base
 * class. Searches whose id lists add up to more than MAX_NUMBER_OF_PARAMS are cut into several
 * queries by performPartialOperation, and their results are joined into one list. Every write that
 * stores an error message first cuts it to 4000 characters. Filter-based selects and counts call
 * validation and param-wrapping on the filter before it reaches the mapper.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.MessageRunSearchCriteria;
import com.garravan.irt.common.dto.filter.MessageRunFilter;
import com.garravan.irt.common.dto.filter.MessageRunWithTestRunResultsFilter;
import com.garravan.irt.common.model.MessageRun;
import com.garravan.irt.common.model.MessageRunToTestRunResultLink;
import com.garravan.irt.common.model.enumeration.RunStatus;
import com.garravan.irt.common.model.projection.Counter;
import com.garravan.irt.dao.MessageRunMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class MessageRunDao extends AbstractDao<MessageRunMapper> {

    public MessageRunDao(
        MessageRunMapper messageRunMapper,
        @Qualifier("batchMessageRunMapper") MessageRunMapper batchMessageRunMapper,
        SqlSessionFactory sqlSessionFactory
    ) {
        super(messageRunMapper, batchMessageRunMapper, sqlSessionFactory);
    }

    /**
     * A single lookup by test run and inbound message id, with no chunking.
     */
    public MessageRun selectByTestRunIdAndInboundMessageId(String testRunId, String inboundMessageId, boolean isBatchMode) {
        return getMapperWithCurrentContext(isBatchMode).selectByTestRunIdAndInboundMessageId(testRunId, inboundMessageId);
    }

    public List<MessageRun> searchByCriteria(MessageRunSearchCriteria messageRunSearchCriteria, boolean isBatchMode) {
        // The limit is checked against the sum of all three id lists, not against each list alone,
        // because all of them go into the same query.
        int numberOfElementsInAllLists = getNumberOfElementsInAllLists(messageRunSearchCriteria);
        if (numberOfElementsInAllLists <= MAX_NUMBER_OF_PARAMS) {
            return getMapperWithCurrentContext(isBatchMode).searchByCriteria(messageRunSearchCriteria);
        }

        // too many parameters for one query: split the largest id list into chunks and query each chunk
        List<MessageRun> messageRuns = new ArrayList<>();
        // Each chunk is set on this separate criteria object, built from the caller's, and the one
        // object is reused for every chunk. The two lists that are not split go whole into each
        // chunk query.
        MessageRunSearchCriteria partialMessageRunSearchCriteria = messageRunSearchCriteria.toBuilder().build();

        // The largest id list is split into chunks by its own size. On a tie, test run ids come
        // first, then inbound message ids, then external message ids.
        int testRunIdsSize = CollectionUtils.size(messageRunSearchCriteria.getTestRunIds());
        int inboundMessageIdsSize = CollectionUtils.size(messageRunSearchCriteria.getInboundMessageIds());
        int externalMessageIdsSize = CollectionUtils.size(messageRunSearchCriteria.getExternalMessageIds());
        if (testRunIdsSize >= inboundMessageIdsSize && testRunIdsSize >= externalMessageIdsSize) {
            performPartialOperation(
                testRunIdsSize,
                messageRunSearchCriteria.getTestRunIds(),
                partialParam -> {
                    partialMessageRunSearchCriteria.setTestRunIds(partialParam);
                    messageRuns.addAll(getMapperWithCurrentContext(isBatchMode).searchByCriteria(partialMessageRunSearchCriteria));
                }
            );
        } else if (inboundMessageIdsSize >= externalMessageIdsSize) {
            performPartialOperation(
                inboundMessageIdsSize,
                messageRunSearchCriteria.getInboundMessageIds(),
                partialParam -> {
                    partialMessageRunSearchCriteria.setInboundMessageIds(partialParam);
                    messageRuns.addAll(getMapperWithCurrentContext(isBatchMode).searchByCriteria(partialMessageRunSearchCriteria));
                }
            );
        } else {
            performPartialOperation(
                externalMessageIdsSize,
                messageRunSearchCriteria.getExternalMessageIds(),
                partialParam -> {
                    partialMessageRunSearchCriteria.setExternalMessageIds(partialParam);
                    messageRuns.addAll(getMapperWithCurrentContext(isBatchMode).searchByCriteria(partialMessageRunSearchCriteria));
                }
            );
        }

        // Results are appended in chunk order, as each query returns them, with no merging or
        // sorting across chunks.
        return messageRuns;
    }

    public List<MessageRun> selectByFilter(MessageRunFilter messageRunFilter, boolean isBatchMode) {
        // Validation runs before wrapParams, so sort column names are checked as the caller gave
        // them.
        messageRunFilter.validateSortEntitiesColumnNames();

        messageRunFilter.wrapParams();

        return getMapperWithCurrentContext(isBatchMode).selectByFilter(messageRunFilter);
    }

    public List<MessageRun> selectByFilterWithTestRunResults(MessageRunWithTestRunResultsFilter messageRunFilter, boolean isBatchMode) {
        messageRunFilter.validateSortEntitiesColumnNames();

        messageRunFilter.wrapParams();
        // Unlike selectByFilter, the sort entities are also reordered, after wrapping and before
        // the joined query runs.
        messageRunFilter.reorderSortEntities();

        return getMapperWithCurrentContext(isBatchMode).selectByFilterWithTestRunResults(messageRunFilter);
    }

    public List<Counter> selectCountByTestRunIdsAndRunStatuses(List<String> testRunIds, List<RunStatus> runStatuses, boolean isBatchMode) {
        // The mapper is fetched once here for the chunked path; the short path below fetches it
        // again.
        MessageRunMapper messageRunMapper = getMapperWithCurrentContext(isBatchMode);

        // CollectionUtils.size gives 0 for a null list, so a null testRunIds goes straight to the
        // single query.
        int numberOfParams = CollectionUtils.size(testRunIds);
        if (numberOfParams <= MAX_NUMBER_OF_PARAMS) {
            return getMapperWithCurrentContext(isBatchMode).selectCountByTestRunIdsAndRunStatuses(testRunIds, runStatuses);
        }

        List<Counter> result = new ArrayList<>();
        performPartialOperation(
            numberOfParams,
            testRunIds,
            partialParam -> result.addAll(messageRunMapper.selectCountByTestRunIdsAndRunStatuses(partialParam, runStatuses))
        );

        return result;
    }

    public int getCountOfMessageRunsByFilter(MessageRunFilter messageRunFilter, boolean isBatchMode) {
        messageRunFilter.validateSortEntitiesColumnNames();

        messageRunFilter.wrapParams();

        return getMapperWithCurrentContext(isBatchMode).getCountOfMessageRunsByFilter(messageRunFilter);
    }

    public int getCountOfMessageRunsWithTestRunResultsByFilter(MessageRunWithTestRunResultsFilter messageRunFilter, boolean isBatchMode) {
        messageRunFilter.validateSortEntitiesColumnNames();

        messageRunFilter.wrapParams();

        return getMapperWithCurrentContext(isBatchMode).getCountOfMessageRunsWithTestRunResultsByFilter(messageRunFilter);
    }

    public int insert(MessageRun messageRun, boolean isBatchMode) {
        // The error message is cut to its first 4000 characters on the passed object itself, so
        // the caller sees the shortened text. A 5000-character message keeps characters 0 to 3999,
        // a shorter one stays as it is, and null stays null.
        messageRun.setErrorMessage(StringUtils.substring(messageRun.getErrorMessage(), 0, 4000));
        return getMapperWithCurrentContext(isBatchMode).insert(messageRun);
    }

    public int update(MessageRun messageRun, boolean isBatchMode) {
        // Same 4000-character cut as insert, applied to the caller's object before the update.
        messageRun.setErrorMessage(StringUtils.substring(messageRun.getErrorMessage(), 0, 4000));
        return getMapperWithCurrentContext(isBatchMode).update(messageRun);
    }

    public int setSentStatusAndClearErrorMessageByTestRunIdAndInboundMessageId(
        String testRunId,
        String inboundMessageId,
        Date sendingDate,
        boolean isBatchMode
    ) {
        return getMapperWithCurrentContext(isBatchMode).setSentStatusAndClearErrorMessageByTestRunIdAndInboundMessageId(
            testRunId,
            inboundMessageId,
            sendingDate
        );
    }

    public int saveExternalMessageIdByTestRunIdAndInboundMessageId(
        String testRunId,
        String inboundMessageId,
        String externalMessageId,
        boolean isBatchMode
    ) {
        // The external message id is passed on uncut, unlike the error messages in the methods
        // around it.
        return getMapperWithCurrentContext(isBatchMode).saveExternalMessageIdByTestRunIdAndInboundMessageId(
            testRunId,
            inboundMessageId,
            externalMessageId
        );
    }

    public int saveErrorMessageByTestRunIdAndInboundMessageId(
        String testRunId,
        String inboundMessageId,
        String errorMessage,
        boolean isBatchMode
    ) {
        return getMapperWithCurrentContext(isBatchMode).saveErrorMessageByTestRunIdAndInboundMessageId(
            testRunId,
            inboundMessageId,
            StringUtils.substring(errorMessage, 0, 4000)
        );
    }

    public int saveErrorMessageAndExternalMessageIdByTestRunIdAndInboundMessageId(
        String testRunId,
        String inboundMessageId,
        String errorMessage,
        String externalMessageId,
        boolean isBatchMode
    ) {
        return getMapperWithCurrentContext(isBatchMode).saveErrorMessageAndExternalMessageIdByTestRunIdAndInboundMessageId(
            testRunId,
            inboundMessageId,
            StringUtils.substring(errorMessage, 0, 4000),
            externalMessageId
        );
    }

    public int saveErrorMessageByTestRunId(
        String testRunId,
        String errorMessage,
        boolean isBatchMode
    ) {
        return getMapperWithCurrentContext(isBatchMode).saveErrorMessageByTestRunId(
            testRunId,
            StringUtils.substring(errorMessage, 0, 4000)
        );
    }

    public int setSentWithErrorStatusAndSaveErrorMessageByTestRunIdAndInboundMessageId(
        String testRunId,
        String inboundMessageId,
        String errorMessage,
        boolean isBatchMode
    ) {
        return getMapperWithCurrentContext(isBatchMode).setSentWithErrorStatusAndSaveErrorMessageByTestRunIdAndInboundMessageId(
            testRunId,
            inboundMessageId,
            StringUtils.substring(errorMessage, 0, 4000)
        );
    }

    public int updateInboundMsgIdWithNullValuesByMessageIds(List<String> messageIds, boolean isBatchMode) {
        // The mapper is picked once, when the method reference is built, so every call the helper
        // makes goes to that same mapper.
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(
            messageIds,
            getMapperWithCurrentContext(isBatchMode)::updateInboundMsgIdWithNullValuesByMessageIds
        );
    }

    public int addLinkBetweenMessageRunAndTestRunResult(String messageRunId, String testRunResultId, boolean isBatchMode) {
        return getMapperWithCurrentContext(isBatchMode).addLinkBetweenMessageRunAndTestRunResult(messageRunId, testRunResultId);
    }

    /**
     * Overload with no mode flag; it uses the base class's no-argument mapper choice.
     */
    public int addLinkBetweenMessageRunAndTestRunResult(String messageRunId, String testRunResultId) {
        return getMapperWithCurrentContext().addLinkBetweenMessageRunAndTestRunResult(messageRunId, testRunResultId);
    }

    public List<MessageRunToTestRunResultLink> selectMessageRunToTestRunResultLinksByTestRunResultIds(List<String> testRunResultIds) {
        // The whole id list goes into one query here, without the size check the other list
        // queries use.
        return getMapperWithCurrentContext().selectMessageRunToTestRunResultLinksByTestRunResultIds(testRunResultIds);
    }

    public int deleteByIds(List<String> ids, boolean isBatchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(
            ids,
            getMapperWithCurrentContext(isBatchMode)::deleteByIds
        );
    }

    public int deleteLinksBetweenMessageRunAndTestRunResultByMessageRunIds(List<String> messageRunIds, boolean isBatchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(
            messageRunIds,
            getMapperWithCurrentContext(isBatchMode)::deleteLinksBetweenMessageRunAndTestRunResultByMessageRunIds
        );
    }

    public int deleteLinksBetweenMessageRunAndTestRunResultByTestRunResultIds(List<String> testRunResultIds, boolean isBatchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(
            testRunResultIds,
            getMapperWithCurrentContext(isBatchMode)::deleteLinksBetweenMessageRunAndTestRunResultByTestRunResultIds
        );
    }

    public List<MessageRun> flush(boolean isBatchMode) {
        // Passes the flush to whichever mapper the mode selects and returns what it returns.
        return getMapperWithCurrentContext(isBatchMode).flush();
    }

    /**
     * Adds the sizes of the three id lists, with null lists counting as 0; for example 3 test run
     * ids, null inbound ids and 2 external ids give 5.
     */
    private int getNumberOfElementsInAllLists(MessageRunSearchCriteria messageRunSearchCriteria) {
        int numberOfElementsInAllLists = 0;

        numberOfElementsInAllLists += CollectionUtils.size(messageRunSearchCriteria.getTestRunIds());
        numberOfElementsInAllLists += CollectionUtils.size(messageRunSearchCriteria.getInboundMessageIds());
        numberOfElementsInAllLists += CollectionUtils.size(messageRunSearchCriteria.getExternalMessageIds());

        return numberOfElementsInAllLists;
    }
}
