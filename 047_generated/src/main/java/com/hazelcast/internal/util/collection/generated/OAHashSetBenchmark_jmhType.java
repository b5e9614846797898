/*
 * A leaf class whose empty body leaves all state to its superclasses.
 */
package com.hazelcast.internal.util.collection.generated;

public class OAHashSetBenchmark_jmhType extends OAHashSetBenchmark_jmhType_B3 {

}
