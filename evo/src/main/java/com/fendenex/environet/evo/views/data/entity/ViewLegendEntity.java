/*
 * Maps a legend row in table view_legend, held and cascaded by ViewEntity.legends, which writes
 * its view_id column.
 */
package com.fendenex.environet.evo.views.data.entity;

import com.fendenex.environet.evo.data.entity.BaseIdentifierEntity;
import com.fendenex.environet.evo.query.DataSetQuery;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Entity
@Table(name = "view_legend")
@Data
@EqualsAndHashCode(callSuper = true)
public class ViewLegendEntity extends BaseIdentifierEntity {
	
	@Column(nullable = false)
	@NotNull
	@Size(min = 1, max = 255)
	private String name;
	
	/**
	 * Stored as the constant's name, so renaming a Category constant breaks rows already saved.
	 */
	@Enumerated(EnumType.STRING)
	private DataSetQuery.Category category;
	
	private String entryName;
	
	/**
	 * Both range bounds may be null, and nothing here checks that min stays below max.
	 */
	private Double dataRangeMin;
	
	private Double dataRangeMax;
	
	private String colorScale;

}
