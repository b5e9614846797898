/*
 * Transport form of a rack, with Lombok accessors and XML root element support. Besides the stored
 * attributes, it carries PointDto values for temperatures, power totals, capacity percentage and
 * free rack units, plus per-feed totals. Size, weight and capacity are boxed Doubles so they can
 * be null, while RackEntity keeps them as primitive doubles. Contact and owner are nested
 * ContactDtos, and groups are held as ids.
 */
package com.fendenex.environet.evo.itequipment.jaxrs.dto;

import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.jaxrs.dto.BaseDto;

import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@XmlRootElement
public class RackDto extends BaseDto {

    /** The power totals of one feed of the rack. */
    @Data
    public static class RackFeedTotal {
        /**
         * One entry of feedTotals: the feed's name with its amps, kVA and kW PointDto values.
         */
        private String feedName;
        private PointDto amps;
        private PointDto kva;
        private PointDto kw;
    }

    private java.lang.String assetTag;
    private java.util.List<com.fendenex.environet.evo.itequipment.jaxrs.dto.AssetDto> assets;
    /**
     * Holds only the id of the collection, where RackEntity holds the CollectionEntity itself.
     */
    private java.lang.String collectionId;
    private com.fendenex.environet.evo.contacts.jaxrs.dto.ContactDto contact;
    /**
     * Maps custom field names to values; RackCsvParser keys it by the configured field name, in
     * column order.
     */
    private java.util.Map<java.lang.String, java.lang.String> customFields;
    /**
     * RackCsvParser sets this and the other Double sizes to null for a blank cell and to
     * Double.valueOf of the text otherwise, so "42.5" becomes 42.5.
     */
    private java.lang.Double depth;
    private java.lang.String description;
    private java.util.List<com.fendenex.environet.evo.itequipment.jaxrs.dto.RackDto.RackFeedTotal> feedTotals;
    /**
     * Filled on import from the Groups cell through parseGroups; on export the paths come from a
     * separate map, not from this list.
     */
    private java.util.List<java.lang.String> groupIds;
    private java.lang.Double height;
    /**
     * A Date here, while RackEntity stores installDate as a long.
     */
    private java.util.Date installDate;
    private com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto kpi1;
    private com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto kpi2;
    private com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto kpi3;
    private com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto kwCapacityPercent;
    private com.fendenex.environet.evo.facilities.jaxrs.dto.LocationDto location;
    private java.lang.String locationDetail;
    private java.lang.String make;
    private com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto maxContiguousFreeRUFront;
    private com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto maxContiguousFreeRURear;
    private java.lang.String model;
    private java.lang.String name;
    private java.lang.String notes;
    private com.fendenex.environet.evo.contacts.jaxrs.dto.ContactDto owner;
    private java.lang.String path;
    private com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto rackUnitsFreeFront;
    private com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto rackUnitsFreeRear;
    private com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto rackUnitsFront;
    private com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto rackUnitsRear;
    private java.lang.String serialNumber;
    private com.fendenex.environet.evo.facilities.jaxrs.dto.ComponentStatusDto status;
    private com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto tempAvg;
    private com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto tempBottom;
    private com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto tempMax;
    private com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto tempMiddle;
    private com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto tempTop;
    private com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto totalAmps;
    private com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto totalFaceplatePower;
    private com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto totalKva;
    private com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto totalKw;
    private java.lang.Double totalKwCapacity;
    private java.lang.Double weight;
    private java.lang.Double weightCapacity;
    private java.lang.Double width;
}
