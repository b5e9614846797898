/*
 * Runs caller code on a Hazelcast map entry while that entry's key is held under the map's per-key
 * lock, so concurrent callers working on the same key take turns. Each helper waits a bounded time
 * for the lock, reads the item, hands it with the map to the caller's function or callback, and
 * releases the lock in a finally block. A lock timeout or an interruption is logged with the
 * caller's message instead of thrown, and the function variant then returns the caller's default.
 * The shorter callback overload delegates to the extractor overload with IMap::get.
 */
package com.garravan.irt.framework.util;

import com.hazelcast.map.IMap;

import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HazelcastUtils {

    private static final Logger log = LoggerFactory.getLogger(HazelcastUtils.class);

    /**
     * Passing the map as well lets the function write back to the entry, for example with put,
     * while the key is still locked.
     */
    public interface FunctionWithTheMapArgument<T, R> {

        R apply(T item, IMap<String, T> map);
    }

    /**
     * Method for synchronized getting of some data from map and applying function to this data.
     * {@code T synchronizedItem = synchronizedMap.get(mapKey) } and the function call are done while {@code mapKey} is locked in {@code synchronizedMap}.
     * Returns {@code defaultResult} if the lock can't be acquired or the thread is interrupted.
     */
    public static <T, R> R processSynchronizedFunctionWithHazelcastMap(
        IMap<String, T> synchronizedMap,
        String mapKey,
        FunctionWithTheMapArgument<T, R> functionToProcess,
        long timeout, TimeUnit timeUnit,
        String lockTimeoutErrorMessage, String interruptedExceptionErrorMessage,
        R defaultResult
    ) {
        try {
            if (synchronizedMap.tryLock(mapKey, timeout, timeUnit)) {
                try {
                    T synchronizedItem = synchronizedMap.get(mapKey);
                    return functionToProcess.apply(synchronizedItem, synchronizedMap);
                } finally {
                    // Unlocking in finally releases the key even when the function throws; that
                    // exception still propagates, since only InterruptedException is caught.
                    synchronizedMap.unlock(mapKey);
                }
            } else {
                log.error(lockTimeoutErrorMessage);
            }
        } catch (InterruptedException ex) {
            // Restores the interrupt flag that the interrupted wait cleared, so code further up
            // can still see the interruption.
            Thread.currentThread().interrupt();
            log.error(String.format("%s: %s", interruptedExceptionErrorMessage, ex.getMessage()), ex);
        }
        // Reached only after a lock timeout or an interruption; a null item from get does not lead
        // here but is passed to the function.
        return defaultResult;
    }

    public interface CallbackWithTheMapArgument<T> {

        void apply(T item, IMap<String, T> map);
    }

    public static <T> void processSynchronizedCallbackWithHazelcastMap(
        IMap<String, T> synchronizedMap,
        String mapKey,
        CallbackWithTheMapArgument<T> callbackToProcess,
        long timeout, TimeUnit timeUnit,
        String lockTimeoutErrorMessage, String interruptedExceptionErrorMessage) {

        // IMap::get as the extractor gives the same read-then-process behaviour as the function
        // variant, without a result.
        processSynchronizedCallbackWithHazelcastMap(
            synchronizedMap,
            mapKey,
            IMap::get,
            callbackToProcess,
            timeout,
            timeUnit,
            lockTimeoutErrorMessage,
            interruptedExceptionErrorMessage
        );
    }

    /**
     * Runs the callback while {@code mapKey} is locked, taking the map item with a custom extractor
     */
    public static <T> void processSynchronizedCallbackWithHazelcastMap(
            IMap<String, T> synchronizedMap,
            String mapKey,
            BiFunction<IMap<String, T>, String, T> mapItemExtractor,
            CallbackWithTheMapArgument<T> callbackToProcess,
            long timeout, TimeUnit timeUnit,
            String lockTimeoutErrorMessage, String interruptedExceptionErrorMessage
    ) {
        try {
            if (synchronizedMap.tryLock(mapKey, timeout, timeUnit)) {
                try {
                    // The extractor runs under the lock, so whatever it reads or removes is
                    // consistent with the callback for other callers locking this key.
                    T synchronizedItem = mapItemExtractor.apply(synchronizedMap, mapKey);
                    callbackToProcess.apply(synchronizedItem, synchronizedMap);
                } finally {
                    synchronizedMap.unlock(mapKey);
                }
            } else {
                log.error(lockTimeoutErrorMessage);
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            log.error(String.format("%s: %s", interruptedExceptionErrorMessage, ex.getMessage()), ex);
        }
    }

}
