/*
 * Serves as a generic DAO base that holds a regular and a batch MyBatis mapper of the same type.
 * It picks one of them by the session bound to the current Spring transaction. Its helpers split
 * large parameter collections into chunks of at most MAX_NUMBER_OF_PARAMS, or a given limit, and
 * call the supplied mapper method once per chunk. The results are then merged, either by summing
 * counts or by joining lists. initBatchSession either starts a session through an initialization
 * query or checks that the bound session already uses the BATCH executor, which isBatchContext
 * then reports.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.commons.Callback;
import com.garravan.irt.dao.BatchSessionInitializationMapper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.ibatis.session.ExecutorType;
import org.apache.ibatis.session.SqlSessionFactory;
import org.mybatis.spring.SqlSessionHolder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.support.TransactionSynchronizationManager;

public class AbstractDao<T> {

    public static final int BIG_COLLECTION_SIZE = 1000;
    /**
     * This is the default upper bound on items passed to one mapper call. Larger collections are
     * cut into chunks of this size.
     */
    public static final int MAX_NUMBER_OF_PARAMS = 2000;

    private final T mapper;
    private final T batchMapper;
    private final SqlSessionFactory sqlSessionFactory;

    /**
     * Spring injects this field. initBatchSession calls it only when no session is bound yet.
     */
    @Autowired
    private BatchSessionInitializationMapper batchSessionInitializationMapper;

    public AbstractDao(T mapper, T batchMapper, SqlSessionFactory sqlSessionFactory) {
        this.mapper = mapper;
        this.batchMapper = batchMapper;
        this.sqlSessionFactory = sqlSessionFactory;
    }

    public static void performPartialOperation(int numberOfAllParameters, List<String> params, Callback<List<String>> callback) {
        performPartialOperation(numberOfAllParameters, MAX_NUMBER_OF_PARAMS, params, callback);
    }

    // Splits params into groups of at most maxNumberOfParamsInGroup elements and passes each group to the callback
    public static <T> void performPartialOperation(int numberOfAllParameters, int maxNumberOfParamsInGroup, List<T> params, Callback<List<T>> callback) {
        // When the count is within the limit, the whole list goes to the callback once, unsplit.
        if (numberOfAllParameters <= maxNumberOfParamsInGroup) {
            callback.apply(params);
        } else {
            // Ceiling division: 4500 items with a limit of 2000 gives 4500 / 2000 = 2, plus 1 for
            // the remainder, so 3 iterations.
            int numberOfIterations = numberOfAllParameters % maxNumberOfParamsInGroup == 0 ? numberOfAllParameters / maxNumberOfParamsInGroup : numberOfAllParameters / maxNumberOfParamsInGroup + 1;
            int numberOfParams = CollectionUtils.size(params);
            for (int i = 0; i < numberOfIterations; i++) {
                int fromIndex = i * maxNumberOfParamsInGroup;
                // toIndex is first an inclusive end. It is clamped to the last index of the actual
                // list, then incremented to the exclusive end that subList expects. With 4500
                // items and a limit of 2000, the chunks are [0,2000), [2000,4000) and [4000,4500).
                int toIndex = (i * maxNumberOfParamsInGroup + maxNumberOfParamsInGroup) - 1;
                if (toIndex > numberOfParams - 1) {
                    toIndex = numberOfParams - 1;
                }
                toIndex++;
                // subList is a view over params, so params must not be structurally modified while
                // the callback runs.
                List<T> paramsSublist = params.subList(fromIndex, toIndex);
                callback.apply(paramsSublist);
            }
        }
    }

    /**
     * CollectionUtils.size counts null as 0, so a null list goes straight to method in one call.
     * Per-chunk counts are summed in a MutableInt because the lambda cannot reassign a local int.
     */
    protected int applyMethodWithStringCollectionArgumentAndThatReturnInt(List<String> ids, Function<List<String>, Integer> method) {
        int numberOfParams = CollectionUtils.size(ids);
        if (numberOfParams <= MAX_NUMBER_OF_PARAMS) {
            return method.apply(ids);
        } else {
            MutableInt countOfDeletedRowsWrapper = new MutableInt(0);
            performPartialOperation(
                numberOfParams,
                ids,
                idsSublist -> countOfDeletedRowsWrapper.add(method.apply(idsSublist))
            );
            return countOfDeletedRowsWrapper.getValue();
        }
    }

    protected <TYPE> int applyMethodWithSetAndParamsLimitThatReturnInt(Set<TYPE> items, Function<Set<TYPE>, Integer> method) {
        return applyMethodWithSetAndParamsLimitThatReturnInt(items, method, MAX_NUMBER_OF_PARAMS);
    }

    /**
     * items must be non-null. The set is copied into an ArrayList so it can be cut by index, and
     * each chunk is rebuilt as a HashSet for method. Chunk membership follows the set's iteration
     * order.
     */
    protected <TYPE> int applyMethodWithSetAndParamsLimitThatReturnInt(Set<TYPE> items, Function<Set<TYPE>, Integer> method, int maxNumberOfParams) {
        int numberOfParams = items.size();
        if (numberOfParams <= maxNumberOfParams) {
            return method.apply(items);
        } else {
            MutableInt countOfDeletedRowsWrapper = new MutableInt(0);
            performPartialOperation(
                numberOfParams,
                maxNumberOfParams,
                new ArrayList<>(items),
                idsSublist -> countOfDeletedRowsWrapper.add(method.apply(new HashSet<>(idsSublist)))
            );
            return countOfDeletedRowsWrapper.getValue();
        }
    }

    /**
     * Splits like the int variant, but has no result to merge. Each chunk is handed to method in
     * order.
     */
    protected void applyMethodWithStringCollectionArgumentAndThatReturnVoid(List<String> ids, Consumer<List<String>> method) {
        int numberOfParams = CollectionUtils.size(ids);
        if (numberOfParams <= MAX_NUMBER_OF_PARAMS) {
            method.accept(ids);
        } else {
            performPartialOperation(
                numberOfParams,
                ids,
                method::accept
            );
        }
    }

    /**
     * Chunk results are appended in chunk order to one new list. Below the limit, the list that
     * method returns is passed back as is.
     */
    protected <R> List<R> applyMethodWithStringCollectionArgumentAndThatReturnList(List<String> ids, Function<List<String>, List<R>> method) {
        int numberOfParams = CollectionUtils.size(ids);
        if (numberOfParams <= MAX_NUMBER_OF_PARAMS) {
            return method.apply(ids);
        } else {
            List<R> result = new ArrayList<>();
            performPartialOperation(
                numberOfParams,
                ids,
                idsSublist -> result.addAll(method.apply(idsSublist))
            );
            return result;
        }
    }

    /**
     * An explicit choice that ignores whatever session is bound to the current transaction.
     */
    protected T getMapperWithCurrentContext(boolean batchMode) {
        return batchMode ? batchMapper : mapper;
    }

    public void initBatchSession() {
        // Looks up the MyBatis session holder that Spring bound for this factory in the current
        // thread's transaction. Null means no session is bound yet.
        SqlSessionHolder sqlSessionHolder = (SqlSessionHolder) TransactionSynchronizationManager.getResource(sqlSessionFactory);

        if (sqlSessionHolder == null) {
            batchSessionInitializationMapper.queryConstant();
        } else {
            // A bound session with any other executor type fails here with IllegalStateException
            // naming that type.
            if (ExecutorType.BATCH != sqlSessionHolder.getExecutorType()) {
                throw new IllegalStateException(String.format("Couldn't initialize batch context because %s context was already initialized", sqlSessionHolder.getExecutorType()));
            }
        }
    }

    protected boolean isBatchContext() {
        SqlSessionHolder sqlSessionHolder = (SqlSessionHolder) TransactionSynchronizationManager.getResource(sqlSessionFactory);

        ExecutorType currentExecutorType = ExecutorType.SIMPLE;

        // Falls back to SIMPLE unless a holder is bound and synchronized with the transaction.
        // Only a transactional BATCH session therefore reports true.
        if (sqlSessionHolder != null && sqlSessionHolder.isSynchronizedWithTransaction()) {
            currentExecutorType = sqlSessionHolder.getExecutorType();
        }

        return currentExecutorType == ExecutorType.BATCH;
    }

    protected T getMapperWithCurrentContext() {
        return isBatchContext() ? batchMapper : mapper;
    }
}
