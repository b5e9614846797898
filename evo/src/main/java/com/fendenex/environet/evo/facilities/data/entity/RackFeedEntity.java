/*
 * Maps a rack feed with a required name and the circuits that point to it.
 */
package com.fendenex.environet.evo.facilities.data.entity;

import com.fendenex.environet.evo.data.entity.BaseEntity;

import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * ORM model of the rack_feed table.
 * 
 * 
 * Relationship to other Entities:
 * Circuit
 */

@Data
@EqualsAndHashCode(callSuper = true)
@Entity
@Table(name = "rack_feed")
public class RackFeedEntity extends BaseEntity {

	/**
	 * The column is NOT NULL, and bean validation rejects null and any name outside 1 to 255
	 * characters, including an empty string.
	 */
	@Column(nullable = false)
	@NotNull
	@Size(min = 1, max = 255)
	private String name;
	
	/**
	 * CircuitEntity's rackFeed field owns this link. Changing only this list does not update the
	 * database.
	 */
	@OneToMany(mappedBy = "rackFeed")
	private List<CircuitEntity> circuits;
}
