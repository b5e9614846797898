/*
 * A site's id and name, as nested in device and tenant DTOs.
 */
package com.fendenex.environet.evo.facilities.jaxrs.dto;

import lombok.Data;

@Data
public class LocationDto {

    private java.lang.String id;
    private java.lang.String name;
}
