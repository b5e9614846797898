/*
 * Adds six volatile ints, a setup and a teardown int for each of the trial, iteration and
 * invocation levels. Each int has a matching static compare-and-set updater. Three volatile ready
 * flags, one per level, complete the state. All values start at 0 or false.
 */
package com.hazelcast.internal.util.collection.generated;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public class OAHashSetBenchmark_jmhType_B2 extends OAHashSetBenchmark_jmhType_B1 {

    public volatile int setupTrialMutex;
    public volatile int tearTrialMutex;
    /**
     * The updater finds setupTrialMutex reflectively by name. Renaming the field without changing
     * this string, or making the field non-volatile, breaks class initialization.
     */
    public final static AtomicIntegerFieldUpdater<OAHashSetBenchmark_jmhType_B2> setupTrialMutexUpdater =
        AtomicIntegerFieldUpdater.newUpdater(OAHashSetBenchmark_jmhType_B2.class, "setupTrialMutex");
    public final static AtomicIntegerFieldUpdater<OAHashSetBenchmark_jmhType_B2> tearTrialMutexUpdater =
        AtomicIntegerFieldUpdater.newUpdater(OAHashSetBenchmark_jmhType_B2.class, "tearTrialMutex");
    public volatile int setupIterationMutex;
    public volatile int tearIterationMutex;
    public final static AtomicIntegerFieldUpdater<OAHashSetBenchmark_jmhType_B2> setupIterationMutexUpdater =
        AtomicIntegerFieldUpdater.newUpdater(OAHashSetBenchmark_jmhType_B2.class, "setupIterationMutex");
    public final static AtomicIntegerFieldUpdater<OAHashSetBenchmark_jmhType_B2> tearIterationMutexUpdater =
        AtomicIntegerFieldUpdater.newUpdater(OAHashSetBenchmark_jmhType_B2.class, "tearIterationMutex");
    public volatile int setupInvocationMutex;
    public volatile int tearInvocationMutex;
    public final static AtomicIntegerFieldUpdater<OAHashSetBenchmark_jmhType_B2> setupInvocationMutexUpdater =
        AtomicIntegerFieldUpdater.newUpdater(OAHashSetBenchmark_jmhType_B2.class, "setupInvocationMutex");
    public final static AtomicIntegerFieldUpdater<OAHashSetBenchmark_jmhType_B2> tearInvocationMutexUpdater =
        AtomicIntegerFieldUpdater.newUpdater(OAHashSetBenchmark_jmhType_B2.class, "tearInvocationMutex");

    /**
     * These plain volatile booleans have no atomic updaters, unlike the ints above.
     */
    public volatile boolean readyTrial;
    public volatile boolean readyIteration;
    public volatile boolean readyInvocation;

}
