/*
 * Represents one tag and the set of tracked objects it should be attached to, serialized with the
 * tag name and both counts first. Equality ignores the not-found count, since that value is
 * derived from the set by calculateCountOfNotFoundObjects.
 */
package com.garravan.irt.changetracking.tagging.dto;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.apache.commons.lang3.mutable.MutableInt;

@JsonPropertyOrder({
    "tagName",
    "totalCountOfObjectsWhereTagShouldBeAttached",
    "countOfNotFoundObjects"
})
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
@ToString
@EqualsAndHashCode
public class TagToImport implements Serializable {

    private String tagName;

    private Set<TrackedObjectShortInfo> objectsWhereTagShouldBeAttached;

    @EqualsAndHashCode.Exclude
    private int countOfNotFoundObjects;

    public static TagToImport fromTagName(String tagName) {
        return TagToImport.builder()
            .tagName(tagName)
            .build();
    }

    // Creates a LinkedHashSet lazily, so insertion order is kept and callers can add to the
    // returned set directly.
    public Set<TrackedObjectShortInfo> getObjectsWhereTagShouldBeAttached() {
        if (objectsWhereTagShouldBeAttached == null) {
            objectsWhereTagShouldBeAttached = new LinkedHashSet<>();
        }
        return objectsWhereTagShouldBeAttached;
    }

    // Computed on each call rather than stored, so it always matches the current set size.
    public int getTotalCountOfObjectsWhereTagShouldBeAttached() {
        return getObjectsWhereTagShouldBeAttached().size();
    }

    // Counts objects whose id is null; for example, ids 5, null, null give 2. It must be run again
    // after the set changes, because the field is not updated on its own.
    public void calculateCountOfNotFoundObjects() {
        MutableInt count = new MutableInt();
        getObjectsWhereTagShouldBeAttached().forEach(object -> {
            if (object.getId() == null) {
                count.increment();
            }
        });
        this.countOfNotFoundObjects = count.intValue();
    }
}
