/*
 * Pairs one group with one view set as a single JAXB payload, binding the fields directly, while
 * Lombok generates accessors, equals, hashCode and toString.
 */
package com.fendenex.environet.evo.groups.jaxrs.dto;

import com.fendenex.environet.evo.query.QueryExtensionGroup;
import com.fendenex.environet.evo.views.jaxrs.dto.ViewSetDto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@QueryExtensionGroup(QueryExtensionGroup.Group.EVO)
@Data
public class GroupViewSetDto
{
    private GroupDto group;
    private ViewSetDto viewSet;
}
