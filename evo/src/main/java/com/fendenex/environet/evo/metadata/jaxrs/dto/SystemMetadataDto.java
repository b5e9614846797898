/*
 * Carries the system time zone and its offset, both as plain strings.
 */
package com.fendenex.environet.evo.metadata.jaxrs.dto;

import lombok.Data;

@Data
public class SystemMetadataDto {

    private java.lang.String timezone;
    private java.lang.String timezoneOffset;
}
