/*
 * An SNMP point: its OID and data type, the normal range as text bounds, and an out-of-normal
 * limit.
 */
package com.fendenex.environet.evo.facilities.jaxrs.dto;

import lombok.Data;

@Data
public class SnmpPointConfigDto {

    private com.fendenex.environet.evo.facilities.svc.SnmpDataType dataType;
    private java.lang.String normalRangeMax;
    private java.lang.String normalRangeMin;
    private java.lang.String oid;
    private java.lang.Long outOfNormalLimit;
}
