/*
 * The BACnet network number and object id; both are boxed, so either may be null.
 */
package com.fendenex.environet.evo.facilities.jaxrs.dto;

import lombok.Data;

@Data
public class BacnetNetworkConfigDto {

    private java.lang.Integer networkNumber;
    private java.lang.Integer objectId;
}
