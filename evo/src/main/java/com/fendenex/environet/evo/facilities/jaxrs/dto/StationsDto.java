/*
 * A list of stations under one XML root element.
 */
package com.fendenex.environet.evo.facilities.jaxrs.dto;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

@Data
@XmlRootElement
public class StationsDto {
    private List<StationDto> stations;
}
