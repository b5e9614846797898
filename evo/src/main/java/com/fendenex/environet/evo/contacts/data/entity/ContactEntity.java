package com.fendenex.environet.evo.contacts.data.entity;

import com.fendenex.environet.evo.data.entity.BaseEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A contact person that devices, racks, assets, groups and tenants can name.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Entity
@Table(name = "contact")
public class ContactEntity extends BaseEntity {
    @Column(nullable = false)
    private String name;
}
