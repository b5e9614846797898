/*
 * Row projection of an object type and its count; Lombok @Data supplies accessors, equals,
 * hashCode and toString.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.model.enumeration.IntegrationObjectType;

import lombok.Data;

@Data
public class IntegrationObjectTypeAndCount {

    private IntegrationObjectType objectType;
    private Integer objectsCount;

}
