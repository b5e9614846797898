/*
 * Transport form of a rack feed that adds only a name to BaseDto, with Lombok-generated accessors
 * and equality.
 */
package com.fendenex.environet.evo.itequipment.jaxrs.dto;

import com.fendenex.environet.evo.jaxrs.dto.BaseDto;

import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@XmlRootElement
public class RackFeedDto extends BaseDto {

    private java.lang.String name;
}
