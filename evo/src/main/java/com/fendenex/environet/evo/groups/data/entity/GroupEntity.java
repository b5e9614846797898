package com.fendenex.environet.evo.groups.data.entity;

import com.fendenex.environet.evo.contacts.data.entity.ContactEntity;
import com.fendenex.environet.evo.data.entity.BaseEntity;
import com.fendenex.environet.evo.facilities.data.entity.CollectionEntity;
import com.fendenex.environet.evo.facilities.data.entity.DeviceEntity;
import com.fendenex.environet.evo.facilities.data.entity.LocationEntity;
import com.fendenex.environet.evo.facilities.data.entity.TenantEntity;
import com.fendenex.environet.evo.itequipment.data.entity.RackEntity;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * The table name is quoted because group is a reserved SQL word.
 */
@Entity
@Table(name = "\"group\"")
@NamedQueries(
{
		// The child groups are fetch-joined, so a parent appears once per child unless the caller
		// removes duplicates; groups with no children are kept by the LEFT JOIN.
		@NamedQuery(name = "loadAllGroups", query = "SELECT g FROM GroupEntity g LEFT JOIN g.rootGroup LEFT JOIN FETCH g.childGroups"),
		@NamedQuery(name = "loadGroupsWithRootId", query = "SELECT g FROM GroupEntity g LEFT JOIN g.rootGroup LEFT JOIN FETCH g.childGroups WHERE g.id = :rootGroupId OR g.rootGroup.id = :rootGroupId") })
@Data
@EqualsAndHashCode(callSuper = true, exclude =
{ "rootGroup", "parentGroup", "childGroups" })
@ToString(callSuper = true, of =
{ "name", "description", "defaultRootGroup", "rootGroupOrder", "contact", "location", "devices", "racks", "tenants",
		"childGroups" })
public class GroupEntity extends BaseEntity
{
	/** Display name of the group */
	private String name;

	// toString is limited to the listed fields, leaving out rootGroup, parentGroup and collection;
	// together with childGroups this avoids looping back up the tree. equals and hashCode from
	// Lombok leave out rootGroup, parentGroup and childGroups, so comparing linked groups does
	// not follow the links between groups.
	private String description;

	/** The root group marked as default */
	private Boolean defaultRootGroup;

	/** The display order of the root group */
	private Integer rootGroupOrder;

	/** The contact associated with the group */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "contact_id")
	private ContactEntity contact;

	/** The location associated with the group */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "location_id")
	private LocationEntity location;

	/** devices within group */
	@ManyToMany
	@JoinTable(name = "group_device", joinColumns = @JoinColumn(name = "group_id"), inverseJoinColumns = @JoinColumn(name = "device_id"))
	private List<DeviceEntity> devices;

	/** racks within group */
	@ManyToMany
	@JoinTable(name = "group_rack", joinColumns = @JoinColumn(name = "group_id"), inverseJoinColumns = @JoinColumn(name = "rack_id"))
	private List<RackEntity> racks;

	/** tenants within this group **/
	@ManyToMany
	@JoinTable(name = "group_tenant", joinColumns = @JoinColumn(name = "group_id"), inverseJoinColumns = @JoinColumn(name = "tenant_id"))
	private List<TenantEntity> tenants;

	/** Associated collection */
	@OneToOne(orphanRemoval = true, cascade = CascadeType.ALL)
	@JoinColumn(name = "collection_id")
	private CollectionEntity collection;

	/** Reference to associated root group */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "root_group_id")
	private GroupEntity rootGroup;

	/** Reference to the parent group of this group */
	@ManyToOne
	@JoinColumn(name = "parent_group_id")
	private GroupEntity parentGroup;

	/** The child groups */
	@OneToMany(mappedBy = "parentGroup", orphanRemoval = true, cascade = CascadeType.ALL, fetch = FetchType.LAZY)
	private List<GroupEntity> childGroups;
}
