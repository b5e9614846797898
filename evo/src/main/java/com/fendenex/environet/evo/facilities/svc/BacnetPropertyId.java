package com.fendenex.environet.evo.facilities.svc;

/** BACnet properties a point can read. */
public enum BacnetPropertyId {
    PRESENT_VALUE, STATUS_FLAGS, RELIABILITY, OUT_OF_SERVICE, UNITS
}
