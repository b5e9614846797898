/*
 * Plain holder for one parameter key with a source and a target value; the all-args constructor
 * takes them in that order.
 */
package com.garravan.irt.devops.ticket.rest.publicapi.v1.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class DirectoryObjectParameter {

    private String parameterKey;

    private String sourceValue;

    private String targetValue;
}
