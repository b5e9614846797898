/*
 * Holds coordination state on each instance for three levels: trial, iteration and invocation.
 * Each level has a setup int, a teardown int and a ready flag. Each int is paired with a static
 * AtomicIntegerFieldUpdater, so any thread can compare-and-set that field on a given object
 * without locking. Every field is volatile and has no initializer, so the ints start at 0, the
 * flags start at false, and a write by one thread is visible to the others.
 */
package com.hazelcast.internal.util.collection.generated;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public class OAHashSetBenchmark_JavaHashSetContext_jmhType_B2 extends OAHashSetBenchmark_JavaHashSetContext_jmhType_B1 {

    public volatile int setupTrialMutex;
    public volatile int tearTrialMutex;
    /**
     * newUpdater looks up the field by this exact string through reflection when the class
     * initializes. If setupTrialMutex is renamed without changing the string, or stops being a
     * volatile int, class initialization throws.
     */
    public final static AtomicIntegerFieldUpdater<OAHashSetBenchmark_JavaHashSetContext_jmhType_B2> setupTrialMutexUpdater =
        AtomicIntegerFieldUpdater.newUpdater(OAHashSetBenchmark_JavaHashSetContext_jmhType_B2.class, "setupTrialMutex");
    public final static AtomicIntegerFieldUpdater<OAHashSetBenchmark_JavaHashSetContext_jmhType_B2> tearTrialMutexUpdater =
        AtomicIntegerFieldUpdater.newUpdater(OAHashSetBenchmark_JavaHashSetContext_jmhType_B2.class, "tearTrialMutex");
    public volatile int setupIterationMutex;
    public volatile int tearIterationMutex;
    public final static AtomicIntegerFieldUpdater<OAHashSetBenchmark_JavaHashSetContext_jmhType_B2> setupIterationMutexUpdater =
        AtomicIntegerFieldUpdater.newUpdater(OAHashSetBenchmark_JavaHashSetContext_jmhType_B2.class, "setupIterationMutex");
    public final static AtomicIntegerFieldUpdater<OAHashSetBenchmark_JavaHashSetContext_jmhType_B2> tearIterationMutexUpdater =
        AtomicIntegerFieldUpdater.newUpdater(OAHashSetBenchmark_JavaHashSetContext_jmhType_B2.class, "tearIterationMutex");
    public volatile int setupInvocationMutex;
    public volatile int tearInvocationMutex;
    public final static AtomicIntegerFieldUpdater<OAHashSetBenchmark_JavaHashSetContext_jmhType_B2> setupInvocationMutexUpdater =
        AtomicIntegerFieldUpdater.newUpdater(OAHashSetBenchmark_JavaHashSetContext_jmhType_B2.class, "setupInvocationMutex");
    public final static AtomicIntegerFieldUpdater<OAHashSetBenchmark_JavaHashSetContext_jmhType_B2> tearInvocationMutexUpdater =
        AtomicIntegerFieldUpdater.newUpdater(OAHashSetBenchmark_JavaHashSetContext_jmhType_B2.class, "tearInvocationMutex");

    /**
     * The flags have no updaters, so reading one and then setting it are two separate volatile
     * accesses, not one atomic step.
     */
    public volatile boolean readyTrial;
    public volatile boolean readyIteration;
    public volatile boolean readyInvocation;

}
