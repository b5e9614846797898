/*
 * Turns a status field into a single value: a ComponentStatus gives its constant name when
 * filtering and its ordinal when ordering, and any other value gives its string, or null.
 */
package com.fendenex.environet.evo.query.common;

import com.fendenex.environet.evo.facilities.svc.ComponentStatus;
import com.fendenex.environet.evo.query.ValueTransformer;

import java.util.ArrayList;
import java.util.List;

/**
 * Status values: filters match the status name; ordering follows the severity order of the
 * ComponentStatus constants.
 */
public class StatusValueTransformer implements ValueTransformer {

    @Override
    public List<Object> transformValue(Object fieldValue, Object parent, String remainingPath, Operation operation) {
        List<Object> values = new ArrayList<>();
        if (fieldValue instanceof ComponentStatus) {
            ComponentStatus status = (ComponentStatus) fieldValue;
            // Ordering follows the declaration order of the ComponentStatus constants, so
            // reordering them changes how results sort.
            values.add(operation == Operation.ORDER ? (Object) status.ordinal() : status.name());
        } else {
            values.add(fieldValue == null ? null : fieldValue.toString());
        }
        return values;
    }

    @Override
    public boolean validatePath(String remainingPath, Class<?> fieldType) {
        // Only the bare field is accepted, and any path below it is rejected.
        return remainingPath == null;
    }
}
