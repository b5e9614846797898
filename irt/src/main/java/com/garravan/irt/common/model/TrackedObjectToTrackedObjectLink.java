/*
 * Entity recording a parent-to-child edge between two tracked objects, stamped with the time it
 * was built.
 */
package com.garravan.irt.common.model;

import java.util.Date;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Represents a link between parent ({parentId}) and child ({childId}) tracked objects.
 */
@EqualsAndHashCode(callSuper = false)
@NoArgsConstructor
@Getter
@Setter
@ToString
public class TrackedObjectToTrackedObjectLink extends AbstractEntity {

    private String parentId;

    private String childId;

    /**
     * Left out of equality, so two links with the same parent and child are equal however they
     * were created.
     */
    @EqualsAndHashCode.Exclude
    private Date creationDate;

    public TrackedObjectToTrackedObjectLink(String parentId, String childId) {
        this.parentId = parentId;
        this.childId = childId;
        // Stamps the current time; the no-args constructor leaves creationDate null.
        this.creationDate = new Date();
    }
}
