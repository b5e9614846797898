/*
 * Carries a view through the JAX-RS layer as name, owning view set, default flag, legends and root
 * component tree; Lombok generates accessors and equality including BaseDto fields, and JAXB binds
 * the fields directly.
 */
package com.fendenex.environet.evo.views.jaxrs.dto;

import com.fendenex.environet.evo.jaxrs.dto.BaseDto;
import com.fendenex.environet.evo.query.QueryExtensionGroup;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * The type View dto.
 *
 */
@Data
@EqualsAndHashCode(callSuper = true)
@XmlAccessorType(XmlAccessType.FIELD)
@QueryExtensionGroup(QueryExtensionGroup.Group.EVO)
public class ViewDto extends BaseDto {

    private ViewSetDto viewSet;
    @Size(max=255, message = "{NAME_INVALID_LENGTH}")
    private String name;
    private Boolean defaultView;
    @Valid
    private List<ViewLegendDto> legends;
    @Valid
    private ViewComponentDto viewComponentTree;
}
