/*
 * Declares shared-visibility state for the trial, iteration and invocation levels. Each level has
 * a setup int and a teardown int, each driven by a static AtomicIntegerFieldUpdater for lock-free
 * compare-and-set, plus one volatile ready flag. No field is initialized, so all ints start at 0
 * and all flags start at false.
 */
package com.hazelcast.internal.util.collection.generated;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public class OAHashSetBenchmark_PreFilledOAHashSetContext_jmhType_B2 extends OAHashSetBenchmark_PreFilledOAHashSetContext_jmhType_B1 {

    public volatile int setupTrialMutex;
    public volatile int tearTrialMutex;
    public final static AtomicIntegerFieldUpdater<OAHashSetBenchmark_PreFilledOAHashSetContext_jmhType_B2> setupTrialMutexUpdater =
        AtomicIntegerFieldUpdater.newUpdater(OAHashSetBenchmark_PreFilledOAHashSetContext_jmhType_B2.class, "setupTrialMutex");
    /**
     * The string must name a volatile int declared in this class. A mismatch is caught only at run
     * time, when the updater is built during class initialization.
     */
    public final static AtomicIntegerFieldUpdater<OAHashSetBenchmark_PreFilledOAHashSetContext_jmhType_B2> tearTrialMutexUpdater =
        AtomicIntegerFieldUpdater.newUpdater(OAHashSetBenchmark_PreFilledOAHashSetContext_jmhType_B2.class, "tearTrialMutex");
    public volatile int setupIterationMutex;
    public volatile int tearIterationMutex;
    public final static AtomicIntegerFieldUpdater<OAHashSetBenchmark_PreFilledOAHashSetContext_jmhType_B2> setupIterationMutexUpdater =
        AtomicIntegerFieldUpdater.newUpdater(OAHashSetBenchmark_PreFilledOAHashSetContext_jmhType_B2.class, "setupIterationMutex");
    public final static AtomicIntegerFieldUpdater<OAHashSetBenchmark_PreFilledOAHashSetContext_jmhType_B2> tearIterationMutexUpdater =
        AtomicIntegerFieldUpdater.newUpdater(OAHashSetBenchmark_PreFilledOAHashSetContext_jmhType_B2.class, "tearIterationMutex");
    public volatile int setupInvocationMutex;
    public volatile int tearInvocationMutex;
    public final static AtomicIntegerFieldUpdater<OAHashSetBenchmark_PreFilledOAHashSetContext_jmhType_B2> setupInvocationMutexUpdater =
        AtomicIntegerFieldUpdater.newUpdater(OAHashSetBenchmark_PreFilledOAHashSetContext_jmhType_B2.class, "setupInvocationMutex");
    public final static AtomicIntegerFieldUpdater<OAHashSetBenchmark_PreFilledOAHashSetContext_jmhType_B2> tearInvocationMutexUpdater =
        AtomicIntegerFieldUpdater.newUpdater(OAHashSetBenchmark_PreFilledOAHashSetContext_jmhType_B2.class, "tearInvocationMutex");

    /**
     * Volatile ensures that a flag written by one thread is seen by other threads, but no updater
     * exists for these flags, so they cannot be compare-and-set.
     */
    public volatile boolean readyTrial;
    public volatile boolean readyIteration;
    public volatile boolean readyInvocation;

}
