/*
 * A tenant as the API sends it: address, contact, custom fields, circuits with circuit and rack
 * counts, inferred locations, status, and points for allocated, summed and used amps, kVA and kW,
 * energy, load and three KPIs. Equality also uses BaseDto's fields.
 */
package com.fendenex.environet.evo.facilities.jaxrs.dto;

import com.fendenex.environet.evo.jaxrs.dto.BaseDto;

import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@XmlRootElement
public class TenantDto extends BaseDto {

    private java.lang.String addressLine1;
    private java.lang.String addressLine2;
    private java.lang.String addressLine3;
    private com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto ampsAllocated;
    private com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto ampsSum;
    private com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto ampsUsage;
    /**
     * circuitCount and rackCount are primitive ints, so they read 0 when unset, never null.
     * Nothing in this class derives circuitCount from the circuits list.
     */
    private int circuitCount;
    private java.util.List<com.fendenex.environet.evo.facilities.jaxrs.dto.CircuitDto> circuits;
    private java.lang.String collectionId;
    private com.fendenex.environet.evo.contacts.jaxrs.dto.ContactDto contact;
    /**
     * Keyed by name, so each custom field name appears at most once.
     */
    private java.util.Map<java.lang.String, java.lang.String> customFields;
    private com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto kpi1;
    private com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto kpi2;
    private com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto kpi3;
    private com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto kvaAllocated;
    private com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto kvaSum;
    private com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto kvaUsage;
    private com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto kwAllocated;
    private com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto kwSum;
    private com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto kwUsage;
    private com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto kwhNet;
    private com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto kwhSum;
    private com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto loadAvg;
    private com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto loadMax;
    private com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto loadMin;
    /**
     * A list of locations, whereas TenantEntity holds a single location.
     */
    private java.util.List<com.fendenex.environet.evo.facilities.jaxrs.dto.LocationDto> locationsInferred;
    private java.lang.String name;
    private java.lang.String path;
    private int rackCount;
    private com.fendenex.environet.evo.facilities.jaxrs.dto.ComponentStatusDto status;
    private java.lang.String tenantId;
}
