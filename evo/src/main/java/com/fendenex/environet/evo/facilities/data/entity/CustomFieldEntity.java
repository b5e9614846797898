package com.fendenex.environet.evo.facilities.data.entity;

import com.fendenex.environet.evo.data.entity.BaseIdentifierEntity;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;
import javax.validation.constraints.Size;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A named custom field value of an asset, rack or tenant; each owner has its own table.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@MappedSuperclass
public abstract class CustomFieldEntity extends BaseIdentifierEntity {

    @Column(nullable = false)
    private String name;

    @Column(length = 2048)
    @Size(max = 2048)
    private String value;
}
