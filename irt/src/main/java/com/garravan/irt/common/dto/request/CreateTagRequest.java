/*
 * Carries the name and description for a new tag; Lombok generates accessors, toString, a builder
 * and both constructors.
 */
package com.garravan.irt.common.dto.request;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CreateTagRequest {

    private String name;

    private String description;
}
