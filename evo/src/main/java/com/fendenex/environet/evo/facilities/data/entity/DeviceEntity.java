/*
 * JPA entity mapped to the device table, holding a device's descriptive, installation and
 * enclosure data plus its links to location, contact, template, network config, collection and
 * circuits. Lombok generates accessors, a toString that leaves out contact and collection, and
 * equals and hashCode that include the BaseEntity fields.
 */
package com.fendenex.environet.evo.facilities.data.entity;

import com.fendenex.common.DeviceType;
import com.fendenex.environet.evo.contacts.data.entity.ContactEntity;
import com.fendenex.environet.evo.data.entity.BaseEntity;
import com.fendenex.environet.evo.facilities.svc.Phase;
import com.fendenex.environet.evo.templates.data.entity.DeviceTemplateEntity;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
@ToString
@Entity
@Table(name = "device")
public class DeviceEntity extends BaseEntity {

    private String name;

    private Boolean enabled;

    /**
     * Stored as the enum constant's name, so renaming a DeviceType constant leaves existing rows
     * holding a value that no longer maps.
     */
    @Enumerated(EnumType.STRING)
    private DeviceType deviceType;

    @ManyToOne
    @JoinColumn(name = "location_id")
    private LocationEntity location;

    /**
     * Excluded from toString so printing a device does not touch this lazily fetched association.
     */
    @ToString.Exclude
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "contact_id")
    private ContactEntity contact;

    /**
     * Owned by the device: every persistence operation cascades to it, and replacing or nulling it
     * deletes the old row through orphan removal.
     */
    @OneToOne(orphanRemoval = true, cascade = CascadeType.ALL)
    @JoinColumn(name = "network_config_id")
    private NetworkConfigEntity networkConfig;

    @ToString.Exclude
    @OneToOne(orphanRemoval = true, cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    @JoinColumn(name = "collection_id")
    private CollectionEntity collection;

    /**
     * Inverse side of CircuitEntity.device; adding to this list alone writes nothing, because the
     * circuit's own device field sets the foreign key.
     */
    @OneToMany(mappedBy = "device")
    private List<CircuitEntity> circuits;

    @ManyToOne
    @JoinColumn(name = "device_template_id")
    private DeviceTemplateEntity deviceTemplate;

    private String description;

    private String locationDetail;

    private String modelNumber;

    private String serialNumber;

    private Long dateOfInstallation;

    private Long dateOfManufacture;

    private String url;

    @Enumerated(EnumType.STRING)
    private Phase enclosurePhase;

    private Integer enclosurePositions;

    private Integer enclosureColumns;

    private String enclosureLayout;
}
