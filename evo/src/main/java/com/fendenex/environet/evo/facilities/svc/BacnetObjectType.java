package com.fendenex.environet.evo.facilities.svc;

/** The BACnet object types a point can read. */
public enum BacnetObjectType {
    ANALOG_INPUT, ANALOG_OUTPUT, ANALOG_VALUE,
    BINARY_INPUT, BINARY_OUTPUT, BINARY_VALUE,
    MULTI_STATE_INPUT, MULTI_STATE_OUTPUT, MULTI_STATE_VALUE
}
