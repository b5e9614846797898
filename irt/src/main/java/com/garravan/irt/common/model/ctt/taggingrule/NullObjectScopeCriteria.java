/*
 * Criteria that select nothing. Filtering always returns a new empty list whatever the input, and
 * the object reports no properties.
 */
package com.garravan.irt.common.model.ctt.taggingrule;

import com.garravan.irt.common.model.TrackedObject;

import java.util.ArrayList;
import java.util.List;

public class NullObjectScopeCriteria implements ObjectScopeCriteria {

    @Override
    public String getType() {
        return NULL_FILTER_TYPE;
    }

    @Override
    public List<TrackedObject> filterTrackedObjectsAccordingToObjectScopeCriteria(List<TrackedObject> trackedObjects) {
        return new ArrayList<>();
    }

    @Override
    public boolean atLeastOnePropertyExists() {
        return false;
    }

    /**
     * All instances are equal to each other, and the hash comes from the class, so it agrees with
     * equals. Two default AdditionalData values therefore compare equal.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof NullObjectScopeCriteria;
    }

    @Override
    public int hashCode() {
        return NullObjectScopeCriteria.class.hashCode();
    }

    @Override
    public String toString() {
        return "NullObjectScopeCriteria()";
    }
}
