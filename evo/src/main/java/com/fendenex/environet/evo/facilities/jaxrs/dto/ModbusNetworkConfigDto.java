/*
 * Modbus settings of a device: its address, the byte order for float and for long values, the ping
 * address with its data and register type, a poll-config action, and the receive process mode.
 */
package com.fendenex.environet.evo.facilities.jaxrs.dto;

import lombok.Data;

@Data
public class ModbusNetworkConfigDto {

    private java.lang.Integer deviceAddress;
    private com.fendenex.environet.evo.facilities.svc.ByteOrder floatByteOrder;
    private com.fendenex.environet.evo.facilities.svc.ByteOrder longByteOrder;
    private java.lang.String pingAddress;
    private com.fendenex.environet.evo.facilities.svc.ModbusDataType pingAddressDataType;
    private com.fendenex.environet.evo.facilities.svc.ModbusRegType pingAddressRegType;
    private java.lang.String pollConfigAction;
    private com.fendenex.environet.evo.facilities.svc.ProcessMode rxProcessMode;
}
