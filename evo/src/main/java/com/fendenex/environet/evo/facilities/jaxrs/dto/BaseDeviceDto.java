/*
 * Fields shared by the device DTOs: the collection id, contact, location, location detail and
 * group ids, three KPI points, make, serial number, description, path and status. It is abstract,
 * so only subclasses are created, and equals and hashCode also use BaseDto's fields.
 */
package com.fendenex.environet.evo.facilities.jaxrs.dto;

import com.fendenex.environet.evo.jaxrs.dto.BaseDto;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public abstract class BaseDeviceDto extends BaseDto {

    private java.lang.String collectionId;
    private com.fendenex.environet.evo.contacts.jaxrs.dto.ContactDto contact;
    private java.lang.String description;
    private com.fendenex.common.DeviceType deviceType;
    /**
     * Groups are held as id strings, not as group objects.
     */
    private java.util.List<java.lang.String> groupIds;
    private java.lang.String jobBatchId;
    private com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto kpi1;
    private com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto kpi2;
    private com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto kpi3;
    private com.fendenex.environet.evo.facilities.jaxrs.dto.LocationDto location;
    private java.lang.String locationDetail;
    private java.lang.String make;
    private java.lang.String name;
    private java.lang.String path;
    private java.lang.String serialNumber;
    private com.fendenex.environet.evo.facilities.jaxrs.dto.ComponentStatusDto status;
}
