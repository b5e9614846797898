/*
 * A JPA entity for the device_template table; Lombok generates its accessors and toString, and its
 * equals and hashCode also include the superclass result.
 */
package com.fendenex.environet.evo.templates.data.entity;

import com.fendenex.common.NetworkProtocol;
import com.fendenex.environet.evo.data.entity.BaseEntity;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@Entity
@Table(name = "device_template")
@EqualsAndHashCode(callSuper = true)
@ToString
public class DeviceTemplateEntity extends BaseEntity {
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
     * A primitive int, so it reads as 0 when unset and cannot hold null, unlike the Integer
     * counts.
     */
    private int templateVersion;
    /**
     * Stored as the enum constant's name, so renaming a constant breaks reading existing rows.
     */
    @Enumerated(EnumType.STRING)
    private NetworkProtocol networkProtocol;
    private String filePath;
    private Boolean systemManaged;
}
