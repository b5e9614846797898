/*
 * Maps a named view in table view that belongs to one view set and owns its legends and a single
 * component tree. Persisting, merging or deleting a view cascades to both, and legends or a tree
 * removed from it are deleted. Equals, hashCode and toString skip viewSet, because the set's views
 * list points back here and would recurse.
 */
package com.fendenex.environet.evo.views.data.entity;

import com.fendenex.environet.evo.data.entity.BaseEntity;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Entity
@Table(name = "view")
@Data
@EqualsAndHashCode(callSuper = true, exclude = "viewSet")
@ToString(exclude = "viewSet")
public class ViewEntity extends BaseEntity {
	
	/**
	 * Owning side of ViewSetEntity.views, so only this field writes view_set_id.
	 */
	@ManyToOne
	@NotNull
	@JoinColumn(name = "view_set_id", nullable = false)
	private ViewSetEntity viewSet;
	
	@Column(nullable = false)
	@NotNull
	@Size(min = 1, max = 255)
	private String name;
	
	private Boolean defaultView;
	
	/**
	 * Unidirectional mapping whose non-null view_id column lives in view_legend, so each legend
	 * row belongs to exactly one view.
	 */
	@OneToMany(cascade = {CascadeType.ALL}, orphanRemoval = true)
	@JoinColumn(name = "view_id", referencedColumnName = "id", nullable = false)
	private List<ViewLegendEntity> legends;
	
	@NotNull
	@OneToOne(cascade = {CascadeType.ALL}, orphanRemoval = true)
	@JoinColumn(name = "view_component_id", nullable = false)
	private ViewComponentEntity viewComponentTree;

}
