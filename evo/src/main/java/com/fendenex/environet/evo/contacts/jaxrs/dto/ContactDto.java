/*
 * Transfer form of a contact: the base fields plus its name.
 */
package com.fendenex.environet.evo.contacts.jaxrs.dto;

import lombok.Data;

@Data
@lombok.EqualsAndHashCode(callSuper = true)
public class ContactDto extends com.fendenex.environet.evo.jaxrs.dto.BaseDto {

    private java.lang.String name;
}
