/*
 * Bindable holder for device-related value lists: manufacturers, models, device types and common
 * KPI and metadata references.
 */
package com.fendenex.environet.evo.metadata.jaxrs.dto;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@Data
public class DevicesMetadataDto {

    private List<String> manufacturers;
    private List<String> models;
    /**
     * Device types carry display-value entries, while the other lists are plain strings.
     */
    private List<DisplayValueMetadataDto> deviceTypes;
    private List<String> commonKpiReferences;
    private List<String> commonMetadataReferences;

}
