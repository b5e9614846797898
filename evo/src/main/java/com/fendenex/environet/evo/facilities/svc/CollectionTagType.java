/*
 * Lists eight collection tag kinds, KPI through TENANT_POWER, in alphabetical order.
 */
package com.fendenex.environet.evo.facilities.svc;

public enum CollectionTagType {
    KPI,
    RACK_CAPACITY,
    RACK_CIRCUIT_FEED_TOTAL,
    RACK_CIRCUIT_TOTAL,
    RACK_POWER,
    RACK_SPACE,
    RACK_TEMP,
    TENANT_POWER;
}
