/*
 * Where a BACnet point reads: the object type, the object's instance number, and which property of
 * it.
 */
package com.fendenex.environet.evo.facilities.jaxrs.dto;

import lombok.Data;

@Data
public class BacnetPointConfigDto {

    private java.lang.Integer objectInstanceNumber;
    private com.fendenex.environet.evo.facilities.svc.BacnetObjectType objectType;
    private com.fendenex.environet.evo.facilities.svc.BacnetPropertyId propertyId;
}
