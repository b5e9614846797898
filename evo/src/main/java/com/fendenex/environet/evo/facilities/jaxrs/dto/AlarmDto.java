/*
 * An alarm given as its type and a list of links; either may be null.
 */
package com.fendenex.environet.evo.facilities.jaxrs.dto;

import lombok.Data;

@Data
public class AlarmDto {

    private com.fendenex.common.AlarmType alarmType;
    private java.util.List<com.fendenex.environet.evo.jaxrs.dto.LinkDto> links;
}
