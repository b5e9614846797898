/*
 * The four Modbus register tables a register can belong to.
 */
package com.fendenex.environet.evo.facilities.svc;

/** Modbus register tables. */
public enum ModbusRegType {
    COIL, DISCRETE_INPUT, INPUT_REGISTER, HOLDING_REGISTER
}
