/*
 * Where a Modbus point reads: the data address and data type, and for bit values the beginning
 * bit, bit number and number of bits.
 */
package com.fendenex.environet.evo.facilities.jaxrs.dto;

import lombok.Data;

@Data
public class ModbusPointConfigDto {

    private java.lang.Integer beginningBit;
    private java.lang.Integer bitNumber;
    private java.lang.String dataAddressValue;
    private com.fendenex.environet.evo.facilities.svc.ModbusDataType dataType;
    private java.lang.Integer numberOfBits;
}
