/*
 * One Modbus poll block of a device: its start address type and value, how many consecutive points
 * to poll, the data type, the read group size, an enabled flag, and the code and text of its read
 * status.
 */
package com.fendenex.environet.evo.facilities.jaxrs.dto;

import lombok.Data;

@Data
public class ModbusDevicePollConfigDto {

    private java.lang.Integer consecutivePointsToPoll;
    private java.lang.Boolean enabled;
    private java.lang.String id;
    private java.lang.String name;
    private com.fendenex.environet.evo.facilities.svc.ModbusPollConfigDataType pollConfigDataType;
    private java.lang.Integer readGroupSize;
    private java.lang.Integer readStatusErrorCode;
    private java.lang.String readStatusErrorDescription;
    private com.fendenex.environet.evo.facilities.svc.ModbusDataAddressType startAddressType;
    private java.lang.String startAddressValue;
}
