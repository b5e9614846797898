package com.fendenex.environet.evo.facilities.svc;

/** How a Modbus start address is given. */
public enum ModbusDataAddressType {
    DECIMAL, HEX, MODBUS
}
