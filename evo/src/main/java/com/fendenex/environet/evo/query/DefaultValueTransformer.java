package com.fendenex.environet.evo.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * No transformation: the field's own value (or each element of a collection). Fields that name it
 * are treated as having no custom transformer.
 */
public class DefaultValueTransformer implements ValueTransformer {

    @Override
    public List<Object> transformValue(Object fieldValue, Object parent, String remainingPath, Operation operation) {
        List<Object> values = new ArrayList<>();
        if (fieldValue instanceof Collection) {
            values.addAll((Collection<?>) fieldValue);
        } else {
            values.add(fieldValue);
        }
        return values;
    }

    @Override
    public boolean validatePath(String remainingPath, Class<?> fieldType) {
        return remainingPath == null;
    }
}
