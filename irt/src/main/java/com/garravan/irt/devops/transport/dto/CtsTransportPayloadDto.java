/*
 * Carries a set of external version identifiers as a mutable bean with Lombok-generated accessors
 * and constructors.
 */
package com.garravan.irt.devops.transport.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.util.Set;

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class CtsTransportPayloadDto {

    private Set<String> externalVersionIds;
}
