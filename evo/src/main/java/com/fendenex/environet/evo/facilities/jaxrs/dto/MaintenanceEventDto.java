package com.fendenex.environet.evo.facilities.jaxrs.dto;

import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * A maintenance event of a component, as the Niagara server keeps it.
 */
@Data
@XmlRootElement
public class MaintenanceEventDto {
    private String id;
    private long actualStart;
}
