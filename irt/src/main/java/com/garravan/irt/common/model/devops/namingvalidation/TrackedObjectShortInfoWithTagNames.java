/*
 * Adds a list of tag names to TrackedObjectShortInfo; because callSuper is true, the generated
 * equals and hashCode also compare inherited fields.
 */
package com.garravan.irt.common.model.devops.namingvalidation;

import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.List;

@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@AllArgsConstructor
public class TrackedObjectShortInfoWithTagNames extends TrackedObjectShortInfo implements Serializable {

    /**
     * Null after the no-args constructor until a setter assigns it.
     */
    private List<String> resolvedTagsForCurrentObject;

}
