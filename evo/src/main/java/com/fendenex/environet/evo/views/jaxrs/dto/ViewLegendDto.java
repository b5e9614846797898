/*
 * Describes one view legend: a named entry tied to a data-set category, an optional numeric data
 * range and a color scale, with field lengths capped by Bean Validation.
 */
package com.fendenex.environet.evo.views.jaxrs.dto;

import com.fendenex.environet.evo.query.DataSetQuery;
import com.fendenex.environet.evo.query.QueryExtensionGroup;

import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;

/**
 * The type View legend DTO
 *
 */
@Data
@XmlAccessorType(XmlAccessType.FIELD)
@QueryExtensionGroup(QueryExtensionGroup.Group.EVO)
public class ViewLegendDto {
    private String id;
    @Size(max=255, message = "{NAME_INVALID_LENGTH}")
    private String name;
    private DataSetQuery.Category category;
    @Size(max=255, message = "{ENTRY_NAME_INVALID_LENGTH}")
    private String entryName;
    /**
     * Both bounds are boxed and may be null; no constraint here relates min to max.
     */
    private Double dataRangeMin;
    private Double dataRangeMax;
    @Size(max=255, message = "{COLOR_SCALE_INVALID_LENGTH}")
    private String colorScale;
}
