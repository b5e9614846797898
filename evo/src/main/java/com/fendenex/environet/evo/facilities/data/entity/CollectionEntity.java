/*
 * Maps the collection table, a set of points owned by exactly one of a circuit, device, rack,
 * group or tenant. Inputs are shared points linked through a join table, outputs are points owned
 * and removed with the collection, and tags label points by type. The owner links are the inverse
 * side of each owner's collection_id column, and loadAllCollections fetches them in one query.
 */
package com.fendenex.environet.evo.facilities.data.entity;

import com.fendenex.environet.evo.data.entity.BaseEntity;
import com.fendenex.environet.evo.data.entity.BaseIdentifierEntity;
import com.fendenex.environet.evo.facilities.svc.CollectionTagType;
import com.fendenex.environet.evo.groups.data.entity.GroupEntity;
import com.fendenex.environet.evo.itequipment.data.entity.RackEntity;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@Entity
@Table(name = "collection")
@lombok.Data
@EqualsAndHashCode(callSuper = true)
@NamedQueries({
        // LEFT joins keep collections that have no owner of a given kind. Fetch joins fill the
        // lazy owner fields in the same query, and DISTINCT returns each collection once.
        @NamedQuery(name = "loadAllCollections", query = "SELECT DISTINCT collection FROM CollectionEntity collection" +
                " LEFT JOIN FETCH collection.circuit" +
                " LEFT JOIN FETCH collection.device" +
                " LEFT JOIN FETCH collection.rack" +
                " LEFT JOIN FETCH collection.group" +
                " LEFT JOIN FETCH collection.tenant")
})
public class CollectionEntity extends BaseEntity {

    // Input points are only linked through collection_input_point with no cascade, so the points
    // themselves outlive the collection.
    @ManyToMany
    @JoinTable(name = "collection_input_point", joinColumns = @JoinColumn(name = "collection_id"),
            inverseJoinColumns = @JoinColumn(name = "point_id"))
    private List<PointEntity> inputPoints;

    // PointEntity.collection owns this link. Points removed from the list, or left when the
    // collection is deleted, are deleted too.
    @OneToMany(mappedBy = "collection", orphanRemoval = true, cascade = CascadeType.ALL)
    private List<PointEntity> outputPoints;

    // The collection_tag.collection_id column is written from this side and is non-null, so a tag
    // can't exist without its collection. The tags load together with the collection.
    @OneToMany(orphanRemoval = true, cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "collection_id", nullable = false)
    private List<CollectionTag> taggedPoints;

    // Left out of equals and hashCode because the owner's own equality includes this collection,
    // which would recurse. The same holds for the four owner fields below.
    @OneToOne(mappedBy = "collection", fetch = FetchType.LAZY)
    @EqualsAndHashCode.Exclude
    private DeviceEntity device;

    @OneToOne(mappedBy = "collection", fetch = FetchType.LAZY)
    @EqualsAndHashCode.Exclude
    private CircuitEntity circuit;

    @OneToOne(mappedBy = "collection", fetch = FetchType.LAZY)
    @EqualsAndHashCode.Exclude
    private RackEntity rack;

    @OneToOne(mappedBy = "collection", fetch = FetchType.LAZY)
    @EqualsAndHashCode.Exclude
    private GroupEntity group;

    @OneToOne(mappedBy = "collection", fetch = FetchType.LAZY)
    @EqualsAndHashCode.Exclude
    private TenantEntity tenant;

    // A typed label on one collection, optionally pointing at a single point.
    @Entity
    @Table(name = "collection_tag")
    @lombok.Data
    @EqualsAndHashCode(callSuper = true)
    @ToString
    public static class CollectionTag extends BaseIdentifierEntity {
        @Enumerated(EnumType.STRING)
        private CollectionTagType tagType;

        private String tag;

        @OneToOne
        @JoinColumn(name = "point_id")
        private PointEntity point;
    }
}
