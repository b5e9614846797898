/*
 * A persisted alarm class that adds only a name to what BaseEntity holds; equality also compares
 * the inherited fields.
 */
package com.fendenex.environet.evo.facilities.data.entity;

import javax.persistence.Entity;

import com.fendenex.environet.evo.data.entity.BaseEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@Entity
public class AlarmClassEntity extends BaseEntity {

    private java.lang.String name;
}
