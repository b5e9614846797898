/*
 * A collection of points as the API sends it: its input and output points, the points tagged with
 * a role, and the circuit, device, group, rack and tenant it may be linked to. Equality also uses
 * BaseDto's fields.
 */
package com.fendenex.environet.evo.facilities.jaxrs.dto;

import com.fendenex.environet.evo.facilities.svc.CollectionTagType;
import com.fendenex.environet.evo.jaxrs.dto.BaseDto;

import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@XmlRootElement
public class CollectionDto extends BaseDto {

    /** A point of the collection tagged with its role. */
    @Data
    public static class CollectionTagDto {
        /**
         * tagType gives the role, tag the tag text, and point the tagged point itself.
         */
        private CollectionTagType tagType;
        private String tag;
        private PointDto point;
    }

    private com.fendenex.environet.evo.facilities.jaxrs.dto.CircuitDto circuit;
    private com.fendenex.environet.evo.facilities.jaxrs.dto.DeviceDto device;
    private com.fendenex.environet.evo.groups.jaxrs.dto.GroupDto group;
    private java.util.List<com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto> inputPoints;
    private java.util.List<com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto> outputPoints;
    private com.fendenex.environet.evo.itequipment.jaxrs.dto.RackDto rack;
    private java.util.List<com.fendenex.environet.evo.facilities.jaxrs.dto.CollectionDto.CollectionTagDto> taggedPoints;
    private com.fendenex.environet.evo.facilities.jaxrs.dto.TenantDto tenant;
}
