/*
 * A leaf class with no body of its own; every member comes from its superclass chain.
 */
package com.hazelcast.internal.util.collection.generated;

public class OAHashSetBenchmark_PreFilledOAHashSetContext_jmhType extends OAHashSetBenchmark_PreFilledOAHashSetContext_jmhType_B3 {

}
