/*
 * Describes a device template as a JAXB root element with field access and Lombok-generated
 * accessors, where equality includes the inherited fields. The class-level annotation places it in
 * the EVO query extension group. Only the name has a declared length check.
 */
package com.fendenex.environet.evo.facilities.jaxrs.dto;

import com.fendenex.common.NetworkProtocol;
import com.fendenex.environet.evo.jaxrs.dto.BaseDto;
import com.fendenex.environet.evo.query.QueryExtensionGroup;

import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@QueryExtensionGroup(QueryExtensionGroup.Group.EVO)
public class DeviceTemplateDto extends BaseDto {

    @Size(max = 255, message = "{NAME_INVALID_LENGTH}")
    private String name;

    private String description;
    private String make;
    private String model;
    private String modelNumber;
    private String deviceKpi1;
    private String deviceKpi2;
    private String deviceKpi3;
    private Integer circuitCount;
    private Integer pointsCount;

    /**
     * A primitive int, so an absent version is 0, not null as the boxed counts above would be.
     */
    private int templateVersion;

    private NetworkProtocol networkProtocol;

    /**
     * Template content kept as Base64 text so binary data fits in a text payload.
     */
    private String templateBytesAsBase64;

    private Boolean systemManaged;

}
