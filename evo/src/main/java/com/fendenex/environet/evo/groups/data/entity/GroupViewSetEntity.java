package com.fendenex.environet.evo.groups.data.entity;

import com.fendenex.environet.evo.data.entity.BaseIdentifierEntity;
import com.fendenex.environet.evo.views.data.entity.ViewSetEntity;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * The group view set entity joins an Environet group with an Environet view set.
 */
@Entity
@Table(name = "group_view_set")
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(of =
{ "group", "viewSet" })
public class GroupViewSetEntity extends BaseIdentifierEntity
{
	/** The group associated with the view set */
	@NotNull
	@OneToOne
	@JoinColumn(name = "group_id", nullable = false, unique = true)
	private GroupEntity group;

	/** The view set containing the views associated with the group */
	@NotNull
	@OneToOne(orphanRemoval = true, cascade = CascadeType.ALL)
	@JoinColumn(name = "view_set_id", nullable = false, unique = true)
	private ViewSetEntity viewSet;
}
