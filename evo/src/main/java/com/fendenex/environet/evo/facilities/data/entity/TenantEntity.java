/*
 * A tenant stored in the tenant table with its address lines, identifier, name, contact, location,
 * its own collection and custom fields. Custom fields live in tenant_custom_field, joined through
 * tenant_id. They are saved and deleted with the tenant, and one removed from the list has its row
 * deleted. Circuits are mapped by their own tenant field.
 */
package com.fendenex.environet.evo.facilities.data.entity;

import com.fendenex.environet.evo.data.entity.BaseEntity;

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
@Table(name = "tenant")
public class TenantEntity extends BaseEntity {

    /**
     * Static nested, so it can be mapped as an entity without a tenant instance. Equality includes
     * the inherited name and value.
     */
    @EqualsAndHashCode(callSuper = true)
    @ToString
    @Entity
    @Table(name = "tenant_custom_field")
    public static class TenantCustomField extends CustomFieldEntity { }

    @OneToMany(orphanRemoval = true, cascade = CascadeType.ALL)
    @JoinColumn(name = "tenant_id", referencedColumnName = "id")
    private List<TenantCustomField> customFields;

    private java.lang.String addressLine1;
    private java.lang.String addressLine2;
    private java.lang.String addressLine3;
    // Excluded: the other side refers back to this entity
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    @OneToMany(mappedBy = "tenant")
    private java.util.List<com.fendenex.environet.evo.facilities.data.entity.CircuitEntity> circuits;
    /**
     * The collection belongs to this tenant: it is persisted and removed with it, and is deleted
     * once it is detached from the tenant.
     */
    @javax.persistence.OneToOne(orphanRemoval = true, cascade = CascadeType.ALL)
    private com.fendenex.environet.evo.facilities.data.entity.CollectionEntity collection;
    @javax.persistence.ManyToOne
    private com.fendenex.environet.evo.contacts.data.entity.ContactEntity contact;
    private java.lang.String tenantId;

    private java.lang.String name;
    @javax.persistence.ManyToOne
    private com.fendenex.environet.evo.facilities.data.entity.LocationEntity location;
}
