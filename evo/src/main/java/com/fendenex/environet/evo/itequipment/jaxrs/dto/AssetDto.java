/*
 * Transport form of an asset, with Lombok accessors and XML root element support. It nests other
 * AssetDtos as enclosure and children and a RackDto as its rack, and it keeps custom fields as a
 * map from name to value.
 */
package com.fendenex.environet.evo.itequipment.jaxrs.dto;

import com.fendenex.environet.evo.jaxrs.dto.BaseDto;

import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@XmlRootElement
public class AssetDto extends BaseDto {

    private java.lang.String assetTag;
    private java.lang.String assetType;
    private int availableSlots;
    private java.util.List<com.fendenex.environet.evo.itequipment.jaxrs.dto.AssetDto> children;
    private com.fendenex.environet.evo.contacts.jaxrs.dto.ContactDto contact;
    private java.util.Map<java.lang.String, java.lang.String> customFields;
    private double deRatingPercentage;
    private double depth;
    private com.fendenex.environet.evo.itequipment.jaxrs.dto.AssetDto enclosure;
    /**
     * Boxed so that an absent slot stays null; int fields such as slots and uHeight default to 0
     * instead.
     */
    private java.lang.Integer enclosureSlot;
    private double facePlatePower;
    private java.util.Date installDate;
    private java.lang.String make;
    private java.lang.String model;
    private java.lang.String name;
    private java.lang.String notes;
    private String orientation;
    private java.lang.String path;
    private java.lang.Integer position;
    private java.lang.String powerSource;
    private com.fendenex.environet.evo.itequipment.jaxrs.dto.RackDto rack;
    private java.lang.String serialNumber;
    private int slots;
    private String status;
    /**
     * AssetCsvParser reads and writes this field through getUHeight and setUHeight, and leaves it
     * at 0 when the U Height cell is blank.
     */
    private int uHeight;
    private java.util.Date warrantyExpiration;
    private double weight;
}
