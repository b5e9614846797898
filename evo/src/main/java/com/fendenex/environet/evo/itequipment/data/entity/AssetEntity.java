package com.fendenex.environet.evo.itequipment.data.entity;

import com.fendenex.environet.evo.contacts.data.entity.ContactEntity;
import com.fendenex.environet.evo.data.entity.BaseEntity;
import com.fendenex.environet.evo.facilities.data.entity.CustomFieldEntity;
import com.fendenex.environet.evo.itequipment.svc.AssetOrientation;
import com.fendenex.environet.evo.itequipment.svc.AssetStatus;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * <p>A {@link BaseEntity entity} that represents an asset, or item of IT equipment, optionally placed in a
 * {@link RackEntity rack}.</p>
 *
 * <p>An asset may be associated with a {@link com.fendenex.environet.evo.contacts.data.entity.ContactEntity contact}.</p>
 *
 * <p>Assets may contain {@link #children children}, which reference the containing asset as their
 * {@link #enclosure enclosure}.</p>
 *
 * <p>Assets carry attributes such as their {@link #status}, {@link #position position} and
 * {@link #uHeight height}, as well as a list of {@link #customFields custom fields}.</p>
 */
@EqualsAndHashCode(callSuper = true)
@ToString(includeFieldNames = true)
@Data
@Entity
@Table(name = "asset")
public class AssetEntity extends BaseEntity {

    /**
     * Required at both layers: validation rejects null or empty names and anything over 255
     * characters, and the column itself is non-null.
     */
    @NotNull
    @Size(min = 1, max = 255)
    @Column(nullable = false)
    private String name;

    private String assetType;

    private String make;

    private String model;

    private String serialNumber;

    private String assetTag;

    /**
     * Loaded lazily, unlike the rack and enclosure, which are fetched with the asset.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "contact_id")
    private ContactEntity contact;

    @ManyToOne
    @JoinColumn(name = "rack_id")
    private RackEntity rack;

    // Excluded to avoid recursing through the enclosure's children back into this asset
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    @ManyToOne
    @JoinColumn(name = "enclosure_id")
    private AssetEntity enclosure;

    /**
     * Inverse side of the enclosure relation: JPA persists the link from each child's enclosure
     * field, so adding an asset here alone does not set its enclosure. Not excluded from toString
     * or equals, which is why the enclosure side is.
     */
    @OneToMany(mappedBy = "enclosure")
    private List<AssetEntity> children;

    private int slots;

    private int enclosureSlot;

    private int position;

    /**
     * Stored by constant name rather than ordinal, so reordering the enum keeps existing rows
     * readable; renaming a constant does not.
     */
    @Enumerated(EnumType.STRING)
    private AssetOrientation orientation;

    private int uHeight;

    private double depth;

    private double weight;

    private double deRatingPercentage;

    private double facePlatePower;

    private String powerSource;

    private long installDate;

    private long warrantyExpiration;

    @Enumerated(EnumType.STRING)
    private AssetStatus status;

    /**
     * Column length and validation limit are kept equal so a valid note always fits.
     */
    @Column(length = 2048)
    @Size(max = 2048)
    private String notes;

    /**
     * Concrete subclass so asset custom fields get their own table, asset_custom_field, separate
     * from other custom field owners.
     */
    @EqualsAndHashCode(callSuper = true)
    @ToString
    @Entity
    @Table(name = "asset_custom_field")
    public static class AssetCustomField extends CustomFieldEntity { }

    /**
     * Unidirectional one-to-many joined by asset_id on the custom field table; removing a field
     * from this list deletes its row, and saving or deleting the asset cascades to every field.
     */
    @OneToMany(orphanRemoval = true, cascade = CascadeType.ALL)
    @JoinColumn(name = "asset_id", referencedColumnName = "id")
    private List<AssetCustomField> customFields;
}
