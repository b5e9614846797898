/*
 * A mail recipient, held by name alone.
 */
package com.fendenex.environet.evo.facilities.jaxrs.dto;

import lombok.Data;

@Data
public class EmailRecipientDto {

    private java.lang.String name;
}
