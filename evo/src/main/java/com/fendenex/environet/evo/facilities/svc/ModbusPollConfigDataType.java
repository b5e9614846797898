package com.fendenex.environet.evo.facilities.svc;

/** The data type of the registers a Modbus poll configuration reads. */
public enum ModbusPollConfigDataType {
    COIL, DISCRETE_INPUT, INPUT_REGISTER, HOLDING_REGISTER
}
