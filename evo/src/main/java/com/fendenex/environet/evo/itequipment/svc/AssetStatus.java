package com.fendenex.environet.evo.itequipment.svc;

/** Lifecycle status of an asset. */
public enum AssetStatus {
    ACTIVE, INACTIVE, PLANNED, RETIRED
}
