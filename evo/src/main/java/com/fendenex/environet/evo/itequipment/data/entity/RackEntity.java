/*
 * JPA entity for the rack table; Lombok generates its accessors and an equals/hashCode that
 * includes BaseEntity's fields. The rack owns its custom field rows and its collection through
 * cascades with orphan removal. The asset list is the inverse side, mapped by the asset's rack
 * field. addAsset and removeAsset update both sides so that the in-memory list and the persisted
 * asset rows agree.
 */
package com.fendenex.environet.evo.itequipment.data.entity;

import com.fendenex.environet.evo.data.entity.BaseEntity;
import com.fendenex.environet.evo.facilities.data.entity.CustomFieldEntity;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = true)
@Entity
@Table(name = "rack")
public class RackEntity extends BaseEntity {

    /**
     * Custom field rows stored in rack_custom_field; that table's rack_id join column links each
     * row to its rack.
     */
    @EqualsAndHashCode(callSuper = true)
    @ToString
    @Entity
    @Table(name = "rack_custom_field")
    public static class RackCustomField extends CustomFieldEntity { }

    /**
     * Cascade ALL with orphan removal: dropping a field from this list deletes its row when the
     * rack is saved.
     */
    @OneToMany(orphanRemoval = true, cascade = CascadeType.ALL)
    @JoinColumn(name = "rack_id", referencedColumnName = "id")
    private List<RackCustomField> customFields;

    private java.lang.String assetTag;
    // Excluded: the other side refers back to this entity
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    @OneToMany(mappedBy = "rack")
    private java.util.List<com.fendenex.environet.evo.itequipment.data.entity.AssetEntity> assets;
    @javax.persistence.OneToOne(orphanRemoval = true, cascade = CascadeType.ALL)
    private com.fendenex.environet.evo.facilities.data.entity.CollectionEntity collection;
    @javax.persistence.ManyToOne
    private com.fendenex.environet.evo.contacts.data.entity.ContactEntity contact;
    private double depth;
    private java.lang.String description;
    private double height;
    /**
     * Stored here as a long, while RackDto carries installDate as a java.util.Date.
     */
    private long installDate;
    @javax.persistence.ManyToOne
    private com.fendenex.environet.evo.facilities.data.entity.LocationEntity location;
    private java.lang.String locationDetail;
    private java.lang.String make;
    private java.lang.String model;
    private java.lang.String notes;
    @javax.persistence.ManyToOne
    private com.fendenex.environet.evo.contacts.data.entity.ContactEntity owner;
    private java.lang.String serialNumber;
    private double totalKwCapacity;
    private double weight;
    private double weightCapacity;
    private double width;

    private java.lang.String name;

    /** Puts the asset in this rack. */
    public void addAsset(AssetEntity asset) {
        if (assets == null) {
            assets = new java.util.ArrayList<>();
        }
        // contains relies on AssetEntity.equals, so adding an equal asset twice keeps only one
        // entry; the asset's rack is still set below.
        if (!assets.contains(asset)) {
            assets.add(asset);
        }
        // The asset side holds the foreign key (mappedBy = "rack"), so this call is what persists
        // the placement; changing the list alone would not.
        asset.setRack(this);
    }

    /** Takes the asset out of this rack. */
    public void removeAsset(AssetEntity asset) {
        if (assets != null) {
            assets.remove(asset);
        }
        // Identity check: an asset that has already moved to another rack keeps that rack.
        if (asset.getRack() == this) {
            asset.setRack(null);
        }
    }
}
