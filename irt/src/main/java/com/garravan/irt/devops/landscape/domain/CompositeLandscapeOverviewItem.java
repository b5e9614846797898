/*
 * Holds one row of a composite landscape overview: an object type, a package name, the extended
 * info of its tracked objects, a count of existing objects and a flag for a changed last object,
 * with accessors generated by Lombok.
 */
package com.garravan.irt.devops.landscape.domain;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.ArrayList;
import java.util.List;

@ToString
@Getter
@Setter
public class CompositeLandscapeOverviewItem {

    private TrackedObjectType trackedObjectType;
    private String packageName;
    private List<TrackedObjectExtendedInfo> trackedObjectExtendedInfoList;
    private int existentTrackedObjectsCount;
    private boolean lastObjectIsChanged;

    /**
     * Replaces the Lombok getter for this field so callers always get a list, creating and storing
     * an empty one on first access when none was set.
     */
    public List<TrackedObjectExtendedInfo> getTrackedObjectExtendedInfoList() {
        if (trackedObjectExtendedInfoList == null) {
            trackedObjectExtendedInfoList = new ArrayList<>();
        }
        return trackedObjectExtendedInfoList;
    }
}
