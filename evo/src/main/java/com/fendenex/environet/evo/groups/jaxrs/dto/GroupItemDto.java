package com.fendenex.environet.evo.groups.jaxrs.dto;

import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;

import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * An item of a group (device, rack, tenant or child group) with its key performance points and
 * the links to its resource (BaseDto's).
 */
@Data
@EqualsAndHashCode(callSuper = true)
@XmlRootElement
public class GroupItemDto extends GroupableItemDto {

    private Boolean isGroup;
    private PointDto kpi1;
    private PointDto kpi2;
    private PointDto kpi3;
}
