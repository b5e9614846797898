/*
 * Keeps volatile per-instance state for the trial, iteration and invocation levels: a setup int, a
 * teardown int and a ready flag for each level. The two ints per level are reached through static
 * AtomicIntegerFieldUpdater instances, so compare-and-set works on the fields of any given object.
 * The flags are plain volatile reads and writes.
 */
package com.hazelcast.internal.util.collection.generated;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public class OAHashSetBenchmark_OAHashSetContext_jmhType_B2 extends OAHashSetBenchmark_OAHashSetContext_jmhType_B1 {

    public volatile int setupTrialMutex;
    public volatile int tearTrialMutex;
    /**
     * The updater is typed to this class, so it accepts instances of this class and of its
     * subclasses. Its field-name string must match the volatile int declared above, or class
     * loading fails.
     */
    public final static AtomicIntegerFieldUpdater<OAHashSetBenchmark_OAHashSetContext_jmhType_B2> setupTrialMutexUpdater =
        AtomicIntegerFieldUpdater.newUpdater(OAHashSetBenchmark_OAHashSetContext_jmhType_B2.class, "setupTrialMutex");
    public final static AtomicIntegerFieldUpdater<OAHashSetBenchmark_OAHashSetContext_jmhType_B2> tearTrialMutexUpdater =
        AtomicIntegerFieldUpdater.newUpdater(OAHashSetBenchmark_OAHashSetContext_jmhType_B2.class, "tearTrialMutex");
    public volatile int setupIterationMutex;
    public volatile int tearIterationMutex;
    public final static AtomicIntegerFieldUpdater<OAHashSetBenchmark_OAHashSetContext_jmhType_B2> setupIterationMutexUpdater =
        AtomicIntegerFieldUpdater.newUpdater(OAHashSetBenchmark_OAHashSetContext_jmhType_B2.class, "setupIterationMutex");
    public final static AtomicIntegerFieldUpdater<OAHashSetBenchmark_OAHashSetContext_jmhType_B2> tearIterationMutexUpdater =
        AtomicIntegerFieldUpdater.newUpdater(OAHashSetBenchmark_OAHashSetContext_jmhType_B2.class, "tearIterationMutex");
    /**
     * Neither invocation-level int has an initializer, so both begin at 0.
     */
    public volatile int setupInvocationMutex;
    public volatile int tearInvocationMutex;
    public final static AtomicIntegerFieldUpdater<OAHashSetBenchmark_OAHashSetContext_jmhType_B2> setupInvocationMutexUpdater =
        AtomicIntegerFieldUpdater.newUpdater(OAHashSetBenchmark_OAHashSetContext_jmhType_B2.class, "setupInvocationMutex");
    public final static AtomicIntegerFieldUpdater<OAHashSetBenchmark_OAHashSetContext_jmhType_B2> tearInvocationMutexUpdater =
        AtomicIntegerFieldUpdater.newUpdater(OAHashSetBenchmark_OAHashSetContext_jmhType_B2.class, "tearInvocationMutex");

    public volatile boolean readyTrial;
    public volatile boolean readyIteration;
    public volatile boolean readyInvocation;

}
