/*
 * Pairs an entity id with an integer count. Equality and hash code use entityId alone, so two
 * counters for one entity with different counts are equal.
 */
package com.garravan.irt.common.model.projection;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Data
@NoArgsConstructor
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class Counter {

    @EqualsAndHashCode.Include
    private String entityId;

    private int count;

    private Counter(String entityId, int count) {
        this.entityId = entityId;
        this.count = count;
    }

    public static Counter create(String entityId, int count) {
        return new Counter(entityId, count);
    }

    /**
     * Builds a HashMap from entityId to count. For duplicate entityIds the later entry wins, so
     * [(a,1),(a,3)] gives {a=3}. An empty list gives an empty map.
     */
    public static Map<String, Integer> toMap(List<Counter> counters) {
        Map<String, Integer> result = new HashMap<>();
        for (Counter counter : counters) {
            result.put(counter.entityId, counter.count);
        }
        return result;
    }
}
