package com.fendenex.environet.evo.admin.jaxrs.dto;

import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * Whether the station's BACnet network is enabled.
 */
@Data
@XmlRootElement
public class BacnetConfigurationDto {
    private Boolean bacnetEnabled;
}
