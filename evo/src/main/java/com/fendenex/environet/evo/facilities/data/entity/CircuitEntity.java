/*
 * Maps the circuit table: a named circuit with phase, type, position and input flag, linked to its
 * device, rack, rack feed and tenant, and owning one collection of points.
 */
package com.fendenex.environet.evo.facilities.data.entity;

import com.fendenex.environet.evo.data.entity.BaseEntity;
import com.fendenex.environet.evo.facilities.svc.CircuitType;
import com.fendenex.environet.evo.facilities.svc.Phase;
import com.fendenex.environet.evo.itequipment.data.entity.RackEntity;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@Entity
@Table(name = "circuit")
@lombok.Data
@EqualsAndHashCode(callSuper = true)
public class CircuitEntity extends BaseEntity {
    /**
     * Rejected by bean validation when null, empty or over 255 characters, and NOT NULL in the
     * column too.
     */
    @NotNull
    @Column(nullable = false)
    @Size(min = 1, max = 255)
    private String name;

    /**
     * The circuit owns the collection_id foreign key. Saving or deleting the circuit cascades to
     * its collection, and replacing or clearing the field deletes the old collection.
     * CollectionEntity's generated toString includes its circuit, so excluding the collection here
     * keeps toString from recursing between the two.
     */
    @OneToOne(orphanRemoval = true, cascade = CascadeType.ALL)
    @JoinColumn(name = "collection_id")
    @ToString.Exclude
    private CollectionEntity collection;

    @Enumerated(EnumType.STRING)
    private Phase phase;

    private boolean isInput;

    @Enumerated(EnumType.STRING)
    private CircuitType circuitType;

    private int position;

    /**
     * Each of these links is a nullable foreign key with no cascade, so the linked rows must
     * already exist and are left in place when the circuit is deleted.
     */
    @ManyToOne
    @JoinColumn(name = "device_id")
    private DeviceEntity device;

    @ManyToOne
    @JoinColumn(name = "rack_id")
    private RackEntity rack;

    @ManyToOne
    @JoinColumn(name = "rack_feed_id")
    private RackFeedEntity rackFeed;

    @ManyToOne
    @JoinColumn(name = "tenant_id")
    private TenantEntity tenant;
}
