/*
 * Runs caller code on one entry of a Hazelcast map while holding that key's lock, so other holders
 * of the same lock are serialized with it. Each method tries the lock with a timeout, reads the
 * item, and passes the item and the map to the caller's code. It then releases the lock in a
 * finally block. On timeout or interruption it only logs the given message.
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
     * Returns the function's result, or defaultResult when the lock isn't obtained in time or the
     * wait is interrupted. An exception thrown by the function propagates after the unlock.
     */
    public static <T, R> R processSynchronizedFunctionWithHazelcastMap(
        IMap<String, T> synchronizedMap,
        String mapKey,
        FunctionWithTheMapArgument<T, R> functionToProcess,
        long timeout,
        TimeUnit timeUnit,
        String lockTimeoutErrorMessage,
        String interruptedExceptionErrorMessage,
        R defaultResult
    ) {
        try {
            // Waits at most timeout in timeUnit, then returns false, so a busy key never blocks
            // forever.
            if (synchronizedMap.tryLock(mapKey, timeout, timeUnit)) {
                try {
                    T synchronizedItem = synchronizedMap.get(mapKey);
                    return functionToProcess.apply(synchronizedItem, synchronizedMap);
                } finally {
                    // Unlocking in finally frees the key even when the function throws.
                    synchronizedMap.unlock(mapKey);
                }
            } else {
                log.error(lockTimeoutErrorMessage);
            }
        } catch (InterruptedException ex) {
            // Restores the interrupt flag that the exception cleared, so callers can still see it.
            Thread.currentThread().interrupt();
            log.error(String.format("%s: %s", interruptedExceptionErrorMessage, ex.getMessage()), ex);
        }
        return defaultResult;
    }


    public static <T> void processSynchronizedCallbackWithHazelcastMap(
        IMap<String, T> synchronizedMap,
        String mapKey,
        CallbackWithTheMapArgument<T> callbackToProcess,
        long timeout,
        TimeUnit timeUnit,
        String lockTimeoutErrorMessage,
        String interruptedExceptionErrorMessage
    ) {
        // Delegates with IMap::get as the extractor, so the item is read with a plain get.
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
     * Same locking as the function variant, but the caller chooses how the item is read under the
     * lock and no result is returned.
     */
    public static <T> void processSynchronizedCallbackWithHazelcastMap(
        IMap<String, T> synchronizedMap,
        String mapKey,
        BiFunction<IMap<String, T>, String, T> mapItemExtractor,
        CallbackWithTheMapArgument<T> callbackToProcess,
        long timeout,
        TimeUnit timeUnit,
        String lockTimeoutErrorMessage,
        String interruptedExceptionErrorMessage
    ) {
        try {
            if (synchronizedMap.tryLock(mapKey, timeout, timeUnit)) {
                try {
                    // The extractor runs inside the lock, so the read and the callback see one
                    // consistent state for this key.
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


    public interface FunctionWithTheMapArgument<T, R> {
        R apply(T synchronizedItem, IMap<String, T> synchronizedMap);
    }

    public interface CallbackWithTheMapArgument<T> {
        void apply(T synchronizedItem, IMap<String, T> synchronizedMap);
    }
}
