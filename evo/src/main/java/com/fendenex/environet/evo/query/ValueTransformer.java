package com.fendenex.environet.evo.query;

import java.util.List;

/**
 * Turns the value of a field into the values a query filters or orders on.
 */
public interface ValueTransformer {

    enum Operation {
        FILTER, ORDER
    }

    /**
     * @param fieldValue the value of the field
     * @param parent the object holding the field
     * @param remainingPath the path below the field, or null
     * @param operation what the values are for
     * @return the values, never null
     */
    List<Object> transformValue(Object fieldValue, Object parent, String remainingPath, Operation operation);

    /** True when the path below the field is one this transformer understands. */
    boolean validatePath(String remainingPath, Class<?> fieldType);
}
