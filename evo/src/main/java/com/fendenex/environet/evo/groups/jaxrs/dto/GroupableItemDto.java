/*
 * Carries the fields that devices, racks and tenants share as group items, with Lombok generating
 * the accessors and an equals/hashCode that includes BaseDto's fields. The three add methods
 * create their list on first use, so each list stays null until something is added, and readers
 * must allow for null.
 */
package com.fendenex.environet.evo.groups.jaxrs.dto;

import com.fendenex.environet.evo.jaxrs.dto.BaseDto;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A device, rack or tenant as an item of a group; its id, audit fields and links are those of
 * BaseDto, by which the group service collects the ids of the items.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@javax.xml.bind.annotation.XmlRootElement
public class GroupableItemDto extends BaseDto {

    private java.util.Date dateOfInstallation;
    private java.util.Date dateOfManufacture;
    private java.lang.String description;
    private com.fendenex.common.DeviceType deviceType;
    private String ipAddress;
    private java.lang.String modelNumber;
    private java.lang.String serialNumber;
    private com.fendenex.environet.evo.groups.jaxrs.dto.GroupItemType type;

    private java.lang.String collectionId;
    private com.fendenex.environet.evo.contacts.jaxrs.dto.ContactDto contact;
    private com.fendenex.environet.evo.facilities.jaxrs.dto.LocationDto location;
    private java.lang.String name;
    private java.lang.String path;
    private com.fendenex.environet.evo.facilities.jaxrs.dto.ComponentStatusDto status;
    /**
     * Parent ids and parent paths are added by separate calls, so their positions line up only
     * when callers add them in pairs.
     */
    private java.util.List<java.lang.String> parentGroupIds;
    private java.util.List<java.lang.String> parentGroupPaths;

    /**
     * Duplicates are kept: the same id added twice appears twice.
     */
    public void addParentGroupId(java.lang.String parentGroupId) {
        if (parentGroupIds == null) {
            parentGroupIds = new java.util.ArrayList<>();
        }
        parentGroupIds.add(parentGroupId);
    }

    public void addParentGroupPath(java.lang.String parentGroupPath) {
        if (parentGroupPaths == null) {
            parentGroupPaths = new java.util.ArrayList<>();
        }
        parentGroupPaths.add(parentGroupPath);
    }
    /**
     * Created on first add, like the parent lists; null means no root group id has been added.
     */
    private java.util.List<java.lang.String> rootGroupIds;

    public void addRootGroupId(java.lang.String rootGroupId) {
        if (rootGroupIds == null) {
            rootGroupIds = new java.util.ArrayList<>();
        }
        rootGroupIds.add(rootGroupId);
    }
}
