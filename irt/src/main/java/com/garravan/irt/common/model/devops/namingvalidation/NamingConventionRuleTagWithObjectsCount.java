/*
 * Serializable Lombok data holder pairing a tag name with a boxed object count, which can be null.
 */
package com.garravan.irt.common.model.devops.namingvalidation;

import lombok.Builder;
import lombok.Data;

import java.io.Serializable;

@Data
@Builder
public class NamingConventionRuleTagWithObjectsCount implements Serializable {

    private String tagName;
    private Integer objectsCount;
}
