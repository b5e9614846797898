package com.fendenex.environet.evo.facilities.svc;

/** Data types of Modbus registers: 16-bit integers, and 32-bit longs and floats (with their byte orders). */
public enum ModbusDataType {
    INTEGER_TYPE, LONG_TYPE, FLOAT_TYPE
}
