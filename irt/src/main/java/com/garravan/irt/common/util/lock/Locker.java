package com.garravan.irt.common.util.lock;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Locks by key within this JVM, e.g. one lock per organization, so that operations on the same key
 * run one after another while other keys go on. The lock is reentrant; every lock must be followed
 * by unlock on the same thread (in a finally block).
 */
public class Locker {

    private final ConcurrentMap<String, ReentrantLock> locks = new ConcurrentHashMap<>();

    public void lock(String key) {
        locks.computeIfAbsent(key, k -> new ReentrantLock()).lock();
    }

    /**
     * Throws IllegalMonitorStateException when the current thread doesn't hold the lock.
     */
    public void unlock(String key) {
        ReentrantLock lock = locks.get(key);
        if (lock == null) {
            throw new IllegalMonitorStateException(String.format("Lock for key %s is not held", key));
        }
        lock.unlock();
    }
}
