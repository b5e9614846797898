/*
 * Turns type-and-count rows into a map keyed by object type.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.model.enumeration.IntegrationObjectType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapperUtils {

    /**
     * Builds a HashMap; a type appearing twice keeps its last count, so rows (A,3),(A,5) give A→5,
     * an empty list gives an empty map, and a null list throws NullPointerException.
     */
    public static Map<IntegrationObjectType, Integer> integrationObjectTypeAndCountToMap(List<IntegrationObjectTypeAndCount> integrationObjectTypeAndCountList) {
        Map<IntegrationObjectType, Integer> map = new HashMap<>();
        for (IntegrationObjectTypeAndCount integrationObjectTypeAndCount : integrationObjectTypeAndCountList) {
            map.put(integrationObjectTypeAndCount.getObjectType(), integrationObjectTypeAndCount.getObjectsCount());
        }
        return map;
    }
}
