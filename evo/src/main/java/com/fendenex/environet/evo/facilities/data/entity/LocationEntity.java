/*
 * A persisted site in the location table that adds a required name to what BaseEntity holds;
 * equality also compares the inherited fields.
 */
package com.fendenex.environet.evo.facilities.data.entity;

import com.fendenex.environet.evo.data.entity.BaseEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A site where devices, racks and groups are.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Entity
@Table(name = "location")
public class LocationEntity extends BaseEntity {
    @Column(nullable = false)
    private String name;
}
