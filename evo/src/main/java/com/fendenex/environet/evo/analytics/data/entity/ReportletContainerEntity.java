/*
 * JPA entity placing one reportlet on a report page by page number, position and size.
 */
package com.fendenex.environet.evo.analytics.data.entity;

import com.fendenex.environet.evo.data.entity.BaseIdentifierEntity;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Version;

import lombok.AccessLevel;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Setter;

/**
 * JPA entity that represents the placement of a single reportlet on the page.
 */

@Data
@Entity
@Table(name = "reportlet_container")
@EqualsAndHashCode(callSuper=true)
public class ReportletContainerEntity extends BaseIdentifierEntity {

	/**
	 * JPA increments this on every update, and a write from a stale copy fails. With no setter,
	 * only the provider changes it.
	 */
	@Version
	@Setter(AccessLevel.NONE)
	protected int version;

	private int xLocation;

	private int yLocation;

	private int height;

	private int width;

	private int pageNumber;

	/**
	 * Several containers may reference the same reportlet.
	 */
	@ManyToOne
	@JoinColumn(name = "reportlet_id")
	private ReportletEntity reportlet;
}
