/*
 * Carries one list of reportlet group names as strings, with Lombok accessors.
 */
package com.fendenex.environet.evo.metadata.jaxrs.dto;

import lombok.Data;

@Data
public class ReportletsMetadataDto {

    private java.util.List<java.lang.String> groups;
}
