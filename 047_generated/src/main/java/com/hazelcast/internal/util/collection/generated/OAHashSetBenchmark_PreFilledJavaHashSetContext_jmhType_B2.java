/*
 * Supplies volatile coordination fields for three levels, trial, iteration and invocation, with a
 * setup counter, a teardown counter and a ready flag at each level. Each of the six ints has its
 * own static field updater, and these updaters are shared by all instances but act on whichever
 * object is passed to them. Since the ints start at 0 and the flags at false, a fresh instance
 * begins with every level unset.
 */
package com.hazelcast.internal.util.collection.generated;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public class OAHashSetBenchmark_PreFilledJavaHashSetContext_jmhType_B2 extends OAHashSetBenchmark_PreFilledJavaHashSetContext_jmhType_B1 {

    public volatile int setupTrialMutex;
    public volatile int tearTrialMutex;
    /**
     * Reflection binds this updater to tearTrialMutex by name when the class initializes. Changing
     * the field's name, its type or its volatile modifier without changing this line makes
     * initialization throw.
     */
    public final static AtomicIntegerFieldUpdater<OAHashSetBenchmark_PreFilledJavaHashSetContext_jmhType_B2> setupTrialMutexUpdater =
        AtomicIntegerFieldUpdater.newUpdater(OAHashSetBenchmark_PreFilledJavaHashSetContext_jmhType_B2.class, "setupTrialMutex");
    public final static AtomicIntegerFieldUpdater<OAHashSetBenchmark_PreFilledJavaHashSetContext_jmhType_B2> tearTrialMutexUpdater =
        AtomicIntegerFieldUpdater.newUpdater(OAHashSetBenchmark_PreFilledJavaHashSetContext_jmhType_B2.class, "tearTrialMutex");
    public volatile int setupIterationMutex;
    public volatile int tearIterationMutex;
    public final static AtomicIntegerFieldUpdater<OAHashSetBenchmark_PreFilledJavaHashSetContext_jmhType_B2> setupIterationMutexUpdater =
        AtomicIntegerFieldUpdater.newUpdater(OAHashSetBenchmark_PreFilledJavaHashSetContext_jmhType_B2.class, "setupIterationMutex");
    public final static AtomicIntegerFieldUpdater<OAHashSetBenchmark_PreFilledJavaHashSetContext_jmhType_B2> tearIterationMutexUpdater =
        AtomicIntegerFieldUpdater.newUpdater(OAHashSetBenchmark_PreFilledJavaHashSetContext_jmhType_B2.class, "tearIterationMutex");
    public volatile int setupInvocationMutex;
    public volatile int tearInvocationMutex;
    public final static AtomicIntegerFieldUpdater<OAHashSetBenchmark_PreFilledJavaHashSetContext_jmhType_B2> setupInvocationMutexUpdater =
        AtomicIntegerFieldUpdater.newUpdater(OAHashSetBenchmark_PreFilledJavaHashSetContext_jmhType_B2.class, "setupInvocationMutex");
    public final static AtomicIntegerFieldUpdater<OAHashSetBenchmark_PreFilledJavaHashSetContext_jmhType_B2> tearInvocationMutexUpdater =
        AtomicIntegerFieldUpdater.newUpdater(OAHashSetBenchmark_PreFilledJavaHashSetContext_jmhType_B2.class, "tearInvocationMutex");

    /**
     * One flag per level, with no atomic updater, so checking a flag and setting it are two
     * separate steps.
     */
    public volatile boolean readyTrial;
    public volatile boolean readyIteration;
    public volatile boolean readyInvocation;

}
