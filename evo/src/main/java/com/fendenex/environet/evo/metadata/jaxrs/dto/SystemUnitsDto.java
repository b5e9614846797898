/*
 * Wraps a list of SystemUnits values with Lombok-generated accessors.
 */
package com.fendenex.environet.evo.metadata.jaxrs.dto;

import lombok.Data;

@Data
public class SystemUnitsDto {

    private java.util.List<com.fendenex.environet.evo.metadata.svc.SystemUnits> units;
}
