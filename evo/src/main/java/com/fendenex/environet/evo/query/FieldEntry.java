/*
 * Pairs a reflected field with its value transformer, which may be null, and the alias names it
 * can be found by. hasAlias compares a name against every alias without regard to case.
 */
package com.fendenex.environet.evo.query;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * A queryable field with its custom value transformer (or null) and the names it answers to.
 */
public class FieldEntry {
    private final Field field;
    private final ValueTransformer valueTransformer;
    private final List<String> aliases;

    public FieldEntry(Field field, ValueTransformer valueTransformer, List<String> aliases) {
        this.field = field;
        this.valueTransformer = valueTransformer;
        // A null alias list becomes an empty one, so hasAlias can loop over it without a null
        // check.
        this.aliases = aliases == null ? new ArrayList<>() : aliases;
    }

    public Field getField() {
        return field;
    }

    public ValueTransformer getValueTransformer() {
        return valueTransformer;
    }

    public List<String> getAliases() {
        return aliases;
    }

    /**
     * A null name never matches. For example, "PowerFactor" matches the alias "powerfactor".
     */
    public boolean hasAlias(String name) {
        if (name == null) {
            return false;
        }
        for (String alias : aliases) {
            if (alias.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }
}
