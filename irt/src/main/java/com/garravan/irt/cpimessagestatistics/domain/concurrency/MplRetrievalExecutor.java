/*
 * Fetches a known number of message processing logs in fixed-size pages, with one asynchronous
 * client request per page. Each page's outcome is collected in a concurrent queue.
 * fetchMessageProcessingLogsInBatches builds the pages and blocks until every task finishes.
 * fetchAndProcessMessageLogs performs one request and always enqueues a result, turning a
 * RuntimeException into a result whose flag is false. The caller therefore gets one result per
 * page even when some pages fail, and must check each flag.
 */
package com.garravan.irt.cpimessagestatistics.domain.concurrency;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.MessageProcessingLogClient;
import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLog;
import com.garravan.irt.cpimessagestatistics.domain.MplRetrievalExecutionResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;

import lombok.RequiredArgsConstructor;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import static com.garravan.irt.cpimessagestatistics.constants.MplStatisticsConstants.MESSAGE_PROCESSING_LOG_THRESHOLD;
import static com.garravan.irt.cpimessagestatistics.constants.MplStatisticsConstants.RESPONSE_MPL_FIELDS;

@Service
@RequiredArgsConstructor
public class MplRetrievalExecutor {

    private static final Logger log = LoggerFactory.getLogger(MplRetrievalExecutor.class);

    private final MessageProcessingLogClient messageProcessingLogClient;

    /**
     * Splits countOfMessageProcessingLogs into pages of MESSAGE_PROCESSING_LOG_THRESHOLD and
     * fetches them in parallel. For example, a count of 2500 gives skip/top pairs 0/1000,
     * 1000/1000, 2000/500. A count of zero or less returns an empty queue. Results arrive in
     * completion order, not page order, with one entry per page.
     */
    public Queue<MplRetrievalExecutionResult> fetchMessageProcessingLogsInBatches(
        String filter, int countOfMessageProcessingLogs, RequestContext requestContext
    ) throws ExecutionException, InterruptedException {

        log.debug(
            "#fetchMessageProcessingLogsInBatches: filter={}, countOfMessageProcessingLogs={}, requestContext={}",
            filter, countOfMessageProcessingLogs, requestContext
        );

        List<CompletableFuture<Void>> messageProcessingLogFutures = new ArrayList<>();

        // A concurrent queue is needed because the page tasks add to it from several pool threads
        // at once.
        ConcurrentLinkedQueue<MplRetrievalExecutionResult> mplRetrievalExecutionResults = new ConcurrentLinkedQueue<>();
        for (int step = 0; step < countOfMessageProcessingLogs; step += MESSAGE_PROCESSING_LOG_THRESHOLD) {
            // This value is passed as the fetch size, so it is the page length.
            int nextStep = Math.min(MESSAGE_PROCESSING_LOG_THRESHOLD, countOfMessageProcessingLogs - step);
            // step changes on each iteration, so the lambda needs this effectively final copy to
            // capture the skip value for its own page.
            int finalStep = step;
            messageProcessingLogFutures.add(
                CompletableFuture.runAsync(() -> {
                    fetchAndProcessMessageLogs(filter, mplRetrievalExecutionResults, requestContext, finalStep, nextStep);
                })
            );
        }

        // Blocks until every page task completes. Page failures of type RuntimeException are
        // caught inside the task, so get throws ExecutionException only for other throwables. It
        // throws InterruptedException if this thread is interrupted while waiting.
        CompletableFuture.allOf(messageProcessingLogFutures.toArray(new CompletableFuture[0])).get();

        log.debug("mplRetrievalExecutionResults size={}", mplRetrievalExecutionResults.size());

        return mplRetrievalExecutionResults;
    }

    /**
     * The last argument is the fetchSize, the page length computed by the
     * caller.
     */
    private void fetchAndProcessMessageLogs(String filter, ConcurrentLinkedQueue<MplRetrievalExecutionResult> mplRetrievalExecutionResults, RequestContext requestContext, int skipMessageLogs, int fetchSize) {
        log.debug(
            "#fetchAndProcessMessageLogs: filter={}, mplRetrievalExecutionResults size={}, skipMessageLogs={}, fetchSize={}",
            filter, mplRetrievalExecutionResults.size(), skipMessageLogs, fetchSize
        );

        MplRetrievalExecutionResult mplRetrievalExecutionResult = new MplRetrievalExecutionResult();

        try {

            // fetchSize and skipMessageLogs are passed in this order, and swapping them would
            // request the wrong page. Only the fields in RESPONSE_MPL_FIELDS are asked for.
            Pair<List<MessageProcessingLog>, Integer> messageProcessingLogsToCount
                = messageProcessingLogClient.getMessageProcessingLogsByFilterWithSelectedResponseFields(requestContext, fetchSize, skipMessageLogs, filter, RESPONSE_MPL_FIELDS);

            // Only the list from the pair is kept; the Integer half is not read here.
            mplRetrievalExecutionResult.setMessageProcessingLogs(messageProcessingLogsToCount.getKey());
            mplRetrievalExecutionResult.setRetrievedMplsWithoutErrors(true);
        } catch (RuntimeException exception) {
            // A failed page still yields a result with a null log list, so the caller can tell
            // that data is missing and how many pages failed.
            mplRetrievalExecutionResult.setRetrievedMplsWithoutErrors(false);
            log.error(exception.getMessage());
        }
        // Enqueued outside the try, so every page contributes exactly one entry whether it
        // succeeded or failed.
        mplRetrievalExecutionResults.add(mplRetrievalExecutionResult);
    }
}
