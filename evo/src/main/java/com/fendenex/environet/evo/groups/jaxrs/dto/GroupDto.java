/*
 * Transfer object for a group. Lombok generates the getters, setters, equals and hashCode, and the
 * last two include BaseDto's fields.
 */
package com.fendenex.environet.evo.groups.jaxrs.dto;

import com.fendenex.environet.evo.jaxrs.dto.BaseDto;

import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@XmlRootElement
public class GroupDto extends BaseDto {

    /**
     * Parent, root and ancestor groups nest as GroupDto values, and Lombok's equals and hashCode
     * compare them field by field down that chain.
     */
    private java.util.List<com.fendenex.environet.evo.groups.jaxrs.dto.GroupDto> ancestorGroups;
    private java.lang.String collectionId;
    private com.fendenex.environet.evo.contacts.jaxrs.dto.ContactDto contact;
    private java.lang.Boolean defaultRootGroup;
    private java.lang.String description;
    private java.util.List<java.lang.String> groupItemCollectionIds;
    /**
     * The three points kpi1 to kpi3 are held as full PointDto values.
     */
    private com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto kpi1;
    private com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto kpi2;
    private com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto kpi3;
    private com.fendenex.environet.evo.facilities.jaxrs.dto.LocationDto location;
    private java.lang.String name;
    private com.fendenex.environet.evo.groups.jaxrs.dto.GroupDto parentGroup;
    private java.lang.String path;
    private com.fendenex.environet.evo.groups.jaxrs.dto.GroupDto rootGroup;
    private java.lang.Integer rootGroupOrder;
    private com.fendenex.environet.evo.facilities.jaxrs.dto.ComponentStatusDto status;
}
