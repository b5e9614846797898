/*
 * Wraps the statistics mapper so each read and write can run on either the plain or the batch
 * mapper, chosen per call by the batchMode flag through getMapperWithCurrentContext from
 * AbstractDao. The read across many intervals and iflows is split into chunks of at most 100
 * intervals and 900 iflows. Every interval chunk is paired with every iflow chunk, each pair makes
 * one mapper call, and all rows are appended to a single list. The other methods pass their
 * arguments straight to the mapper.
 */
package com.garravan.irt.cpimessagestatistics.dao.daowrapper;

import com.garravan.irt.common.model.cpimessagestatistics.MplInterval;
import com.garravan.irt.common.model.cpimessagestatistics.MplStatistics;
import com.garravan.irt.common.model.enumeration.TimeUnit;
import com.garravan.irt.cpimessagestatistics.dao.MplStatisticsMapper;
import com.garravan.irt.dao.config.DaoComponent;
import com.garravan.irt.dao.daowrapper.AbstractDao;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class MplStatisticsDao extends AbstractDao<MplStatisticsMapper> {

    /**
     * Maximum number of intervals sent in one mapper call.
     */
    private static final int FIRST_GRP_PARAM_LIMIT = 100;

    /**
     * Maximum number of iflow names sent in one mapper call.
     */
    private static final int SECOND_GRP_PARAM_LIMIT = 900;

    /**
     * The unqualified mapper and the one qualified as batchMplStatisticsMapper are both handed,
     * with the session factory, to AbstractDao, which picks between them per call.
     */
    public MplStatisticsDao(
        MplStatisticsMapper mapper,
        @Qualifier("batchMplStatisticsMapper") MplStatisticsMapper batchMapper,
        SqlSessionFactory sqlSessionFactory
    ) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public List<MplStatistics> retrieveMplStatisticsForMultipleDateRangesAndIflows(
        Set<MplInterval> mplIntervalsToFetch,
        List<String> iflowsToFetch,
        TimeUnit timeUnit,
        String agentId,
        boolean batchMode
    ) {
        // Rows from every chunk pair are concatenated here in call order, with no de-duplication
        // between pairs.
        List<MplStatistics> mplStatistics = new ArrayList<>();
        // The lambda captures timeUnit, agentId and batchMode, so every chunked call uses the same
        // agent, unit and mapper kind.
        BiConsumer<List<MplInterval>, List<String>> callback =
            (mplIntervals, iflows) -> mplStatistics.addAll(getMapperWithCurrentContext(batchMode).retrieveMplStatisticsForMultipleDateRangesAndIflows(mplIntervals, iflows, timeUnit, agentId));

        // Example: 250 intervals and 1000 iflows give 3 × 2 = 6 mapper calls. An empty interval
        // set or empty iflow list yields zero batches, so no query runs and an empty list is
        // returned.
        performOperationInBatchesWithTwoGroupsOfParams(FIRST_GRP_PARAM_LIMIT, mplIntervalsToFetch, SECOND_GRP_PARAM_LIMIT, iflowsToFetch, callback);

        return mplStatistics;
    }

    public List<MplStatistics> retrieveMplsStatisticsBetweenSpecificTimeRangeAndByAgentId(LocalDateTime dateFrom,
                                                                                                       LocalDateTime dateTo,
                                                                                                       String agentId,
                                                                                                       TimeUnit timeUnit,
                                                                                                       boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).retrieveMplStatisticsBetweenSpecificTimeRangeAndByAgentId(dateFrom, dateTo, agentId, timeUnit);
    }

    public MplStatistics retrieveOldestMplStatisticsByAgentId(String agentId, TimeUnit timeUnit, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).retrieveOldestMplStatisticsByAgentId(agentId, timeUnit);
    }

    public int insert(MplStatistics mplStatistics, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insert(mplStatistics);
    }

    public int update(MplStatistics mplStatistics, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).update(mplStatistics);
    }
    // Splits both parameter groups into batches and invokes the consumer for every pair of batches.
    public static <T, U> void performOperationInBatchesWithTwoGroupsOfParams(int batchSizeForFirstParam,
                                                                                   Set<T> firstParamList,
                                                                                   int batchSizeForSecondParam,
                                                                                   List<U> secondParamList,
                                                                                   BiConsumer<List<T>, List<U>> biConsumer) {

        int totalBatchesForFirstParam = calculateTotalBatches(firstParamList.size(), batchSizeForFirstParam);
        int totalBatchesForSecondParam = calculateTotalBatches(secondParamList.size(), batchSizeForSecondParam);

        // A Set cannot be sliced by index, so it is copied into a list; chunk membership follows
        // the set's iteration order.
        List<T> firstParamAsList = new ArrayList<>(firstParamList);

        // Each first-group chunk is reused for every second-group chunk, so the consumer runs
        // totalBatchesForFirstParam × totalBatchesForSecondParam times.
        for (int i = 0; i < totalBatchesForFirstParam; i++) {

            List<T> firstBatch = extractBatch(firstParamAsList, i, batchSizeForFirstParam);

            for (int j = 0; j < totalBatchesForSecondParam; j++) {
                List<U> secondBatch = extractBatch(secondParamList, j, batchSizeForSecondParam);

                // The chunks passed in are subList views over firstParamAsList and the caller's
                // second list, not copies.
                biConsumer.accept(firstBatch, secondBatch);

            }
        }
    }

    private static int calculateTotalBatches(int totalSize, int batchSize) {
        // Ceiling division: 250 items at 100 per batch give 2 with remainder 50, so 3 batches, and
        // 0 items give 0 batches. A batch size of 0 throws ArithmeticException.
        return totalSize % batchSize == 0 ? totalSize / batchSize : totalSize / batchSize + 1;
    }

    private static <V> List<V> extractBatch(List<V> params, int iteration, int batchSize) {
        int fromIndex = iteration * batchSize;
        // The min clamps the last slice: with batch size 100 over 250 items, iteration 2 covers
        // indices 200 up to 250, exclusive.
        int toIndex = Math.min(iteration * batchSize + batchSize, params.size());
        return params.subList(fromIndex, toIndex);
    }

}
