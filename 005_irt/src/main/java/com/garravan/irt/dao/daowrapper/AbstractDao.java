package com.garravan.irt.dao.daowrapper;

import com.garravan.commons.Callback;
import com.garravan.irt.dao.BatchSessionInitializationMapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.ibatis.session.ExecutorType;
import org.apache.ibatis.session.SqlSessionFactory;
import org.mybatis.spring.SqlSessionHolder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.support.TransactionSynchronizationManager;

@SuppressWarnings("squid:S00100")
public class AbstractDao<T> {

    /**
     * Default maximum allowed number of parameters in sql query at one time
     * It is needed to make sure you don't exceed max allowed number of parameters in
     * in-clause
     */
    public static final int MAX_NUMBER_OF_PARAMS = 2000;

    /**
     * Threshold for what is considered a big collection.
     */
    public static final int BIG_COLLECTION_SIZE = 1000;

    private final T mapper;

    private final T batchMapper;

    private final SqlSessionFactory sqlSessionFactory;

    @Autowired
    private BatchSessionInitializationMapper batchSessionInitializationMapper;

    /**
     * Creates abstract dao with mappers and sqlSessionFactory
     *
     * @param mapper          accessor to a simple context
     * @param batchMapper     accessor to a batch context
     * @param sqlSessionFactory main sql session factory
     */
    public AbstractDao(T mapper, T batchMapper, SqlSessionFactory sqlSessionFactory) {
        this.mapper = mapper;
        this.batchMapper = batchMapper;
        this.sqlSessionFactory = sqlSessionFactory;
    }

    /**
     * Performs some operation against group of ids, treats groups sequentially one after one
     * Number of params in group is limited by the MAX_NUMBER_OF_PARAMS
     * @param numberOfAllParameters number of all parameters pack to which will be broke to groups
     * @param params list of all parameters
     * @param callback callback performing some action
     */
    public static void performPartialOperation(int numberOfAllParameters, List<String> params, Callback<List<String>> callback) {
        performPartialOperation(numberOfAllParameters, MAX_NUMBER_OF_PARAMS, params, callback);
    }

    /**
     * Performs some operation against group of ids, treats groups sequentially one after one
     * Number of params in group is limited by the maxNumberOfParamsInGroup. Every element in the list parameter
     * is also called parameter. To know number of those parameters use {@link CollectionUtils#size(Collection)}
     * @param numberOfAllParameters number of all parameters pack to which will be broke to groups
     * @param maxNumberOfParamsInGroup max number of params in a group
     * @param params list of all parameters
     * @param callback callback performing some action
     */
    public static <T> void performPartialOperation(int numberOfAllParameters, int maxNumberOfParamsInGroup, List<T> params, Callback<List<T>> callback) {
        // The count that is passed in, not params.size(), decides whether to split. A count at or
        // below the limit sends the whole list through in one call, even when it is empty or null.
        if (numberOfAllParameters <= maxNumberOfParamsInGroup) {
            callback.apply(params);
        } else {
            // Ceiling division. For example, 4500 params with a group size of 2000 gives 2 + 1 = 3
            // iterations, covering 0-1999, 2000-3999 and 4000-4499.
            int numberOfIterations = (numberOfAllParameters % maxNumberOfParamsInGroup == 0)
                    ? numberOfAllParameters / maxNumberOfParamsInGroup
                    : ((numberOfAllParameters / maxNumberOfParamsInGroup) + 1);

            // Sublist bounds are clamped to the real list size, so a count larger than the list
            // cannot push the indexes past its end.
            int numberOfParams = CollectionUtils.size(params);
            for (int i = 0; i < numberOfIterations; i++) {
                int fromIndex = i * maxNumberOfParamsInGroup;
                // toIndex is inclusive here, which is why one is added back when calling subList.
                int toIndex   = (i * maxNumberOfParamsInGroup) + (maxNumberOfParamsInGroup - 1);
                if (toIndex > numberOfParams - 1) {
                    toIndex = numberOfParams - 1;
                }

                // subList returns a view backed by params. The callback must not change the size
                // of params structurally while it is running.
                List<T> paramsSublist = params.subList(fromIndex, toIndex + 1);
                callback.apply(paramsSublist);
            }
        }
    }

    /**
     * Applies method with List argument that returns integer. If size of list greater that {@link this#MAX_NUMBER_OF_PARAMS} then performs
     * partial execution
     * @param ids list of ids
     * @param method several-arguments method
     * @return int count of something
     */
    protected int applyMethodWithStringCollectionArgumentAndThatReturnInt(List<String> ids,
                                                                            Function<List<String>, Integer> method) {
        int numberOfParams = CollectionUtils.size(ids);
        if (numberOfParams <= MAX_NUMBER_OF_PARAMS) {
            return method.apply(ids);
        } else {
            // MutableInt lets the lambda add to a total that is not effectively final. The result
            // is the sum of the method's results over every chunk.
            MutableInt countOfDeletedRowsWrapper = new MutableInt(0);
            performPartialOperation(numberOfParams, ids, idsSublist ->
                    countOfDeletedRowsWrapper.add(method.apply(idsSublist))
            );
            return countOfDeletedRowsWrapper.getValue();
        }
    }

    /**
     * Applies method with List argument that returns void. If size of list greater that {@link this#MAX_NUMBER_OF_PARAMS} then performs
     * partial execution
     * @param ids list of ids
     * @param method several-arguments method
     */
    protected void applyMethodWithStringCollectionArgumentAndThatReturnVoid(List<String> ids,
                                                                              Consumer<List<String>> method) {
        int numberOfParams = CollectionUtils.size(ids);
        if (numberOfParams <= MAX_NUMBER_OF_PARAMS) {
            method.accept(ids);
        } else {
            performPartialOperation(numberOfParams, ids, method::accept);
        }
    }

    /**
     * Applies method with List argument that returns list. If size of list greater that {@link this#MAX_NUMBER_OF_PARAMS} then performs
     * partial execution
     * @param ids list of ids
     * @param method several-arguments method
     * @return List of elements
     */
    protected <R> List<R> applyMethodWithStringCollectionArgumentAndThatReturnList(List<String> ids,
                                                                                    Function<List<String>, List<R>> method) {
        int numberOfParams = CollectionUtils.size(ids);
        if (numberOfParams <= MAX_NUMBER_OF_PARAMS) {
            return method.apply(ids);
        } else {
            List<R> result = new ArrayList<>();
            // Results from each chunk are appended in chunk order, so duplicates returned across
            // chunks are kept.
            performPartialOperation(numberOfParams, ids, idsSublist ->
                    result.addAll(method.apply(idsSublist))
            );
            return result;
        }
    }

    /**
     * Obtains mapper instance depending on a passed context.
     * @param batchMode a trigger - true - obtains batch, false - obtains simple.
     * @return mapper instance depending on a passed context.
     */
    protected T getMapperWithCurrentContext(boolean batchMode) {
        // Both mappers share type T, so a caller can switch between them without casting.
        return batchMode ? batchMapper : mapper;
    }

    /**
     * Initializes batch context for database interactions. If one of the contexts are already initialized
     * then operation has no effect. If one of the contexts are already initialized in different batch mode -
     * then {@link IllegalStateException} is thrown
     */
    public void initBatchSession() {
        // A non-null holder means a MyBatis session is already bound to this factory in the
        // current transaction.
        SqlSessionHolder holder = (SqlSessionHolder) TransactionSynchronizationManager.getResource(sqlSessionFactory);
        if(holder == null) {
            // Any mapper call opens and binds a session. This dummy query is presumably routed
            // through the batch mapper so that a BATCH executor gets bound first, and later mapper
            // calls in the same transaction then join that session. It only has an effect inside
            // an active transaction.
            batchSessionInitializationMapper.queryConstant();
        } else if(ExecutorType.BATCH != holder.getExecutorType()) {
            throw new IllegalStateException(String.format("Couldn't initialize batch context " +
                    "because %s context was already initialized", holder.getExecutorType()));
        }
    }

    /**
     * Determines whether current context is batch or not. In order to determine context it uses
     * {@link TransactionSynchronizationManager#getResource(Object)}. If there is no current transaction
     * active then we return current mapper mode as simple. If there is batch context
     * then returns true otherwise false.
     * @return true if current join transaction is batch mode
     */
    protected boolean isBatchContext() {
        SqlSessionHolder holder = (SqlSessionHolder) TransactionSynchronizationManager.getResource(sqlSessionFactory);
        ExecutorType executorType = ExecutorType.SIMPLE;

        // A holder that is not synchronized with a transaction is treated as SIMPLE, so outside a
        // transaction the plain mapper is always chosen.
        if (holder != null && holder.isSynchronizedWithTransaction()) {
            executorType = holder.getExecutorType();
        }

        return executorType == ExecutorType.BATCH;
    }

    /**
     * Works just like {@link AbstractDao#getMapperWithCurrentContext(boolean)} except that
     * it determines current context using {@link this#isBatchContext()}
     * @return mapper instance depending on a passed context in current TX.
     */
    protected T getMapperWithCurrentContext() {
        // Using the batch mapper here keeps calls on the session type that is already bound.
        // Mixing executor types within one Spring transaction is rejected by mybatis-spring.
        return isBatchContext() ? batchMapper : mapper;
    }
}
