/*
 * Groups one tracked object info for each landscape position along a branch of a composite
 * landscape, together with a list of name mapping groups. init allocates empty slots that callers
 * fill by index with setTrackedObjectInfo. create instead adopts the given infos as they are. Both
 * factories start with an empty, mutable group list. Equality and hashing look only at the infos,
 * so instances that differ only in their groups compare equal.
 */
package com.garravan.irt.common.model.devops;

import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class ObjectAcrossTheBranchOfCompositeLandscape {

    private TrackedObjectShortInfo[] trackedObjectInfos;
    private List<TrackedObjectNameMappingGroup> objectNameMappingGroups;

    public static ObjectAcrossTheBranchOfCompositeLandscape init(int countOfLandscapesInBranch) {
        ObjectAcrossTheBranchOfCompositeLandscape objectAcrossTheBranchOfCompositeLandscape = new ObjectAcrossTheBranchOfCompositeLandscape();
        // Slots start null; an index outside 0..count-1 in the setter or getter throws
        // ArrayIndexOutOfBoundsException.
        objectAcrossTheBranchOfCompositeLandscape.trackedObjectInfos = new TrackedObjectShortInfo[countOfLandscapesInBranch];
        objectAcrossTheBranchOfCompositeLandscape.objectNameMappingGroups = new ArrayList<>();
        return objectAcrossTheBranchOfCompositeLandscape;
    }

    public static ObjectAcrossTheBranchOfCompositeLandscape create(TrackedObjectShortInfo... items) {
        ObjectAcrossTheBranchOfCompositeLandscape objectAcrossTheBranchOfCompositeLandscape = new ObjectAcrossTheBranchOfCompositeLandscape();
        // Stores the varargs array itself, so a caller passing an explicit array shares it with
        // this object.
        objectAcrossTheBranchOfCompositeLandscape.trackedObjectInfos = items;
        objectAcrossTheBranchOfCompositeLandscape.objectNameMappingGroups = new ArrayList<>();
        return objectAcrossTheBranchOfCompositeLandscape;
    }

    public void setTrackedObjectInfo(TrackedObjectShortInfo trackedObjectInfo, int index) {
        this.trackedObjectInfos[index] = trackedObjectInfo;
    }

    public TrackedObjectShortInfo getTrackedObjectInfo(int index) {
        return this.trackedObjectInfos[index];
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ObjectAcrossTheBranchOfCompositeLandscape that = (ObjectAcrossTheBranchOfCompositeLandscape) o;

        // Compares the arrays element by element with equals; objectNameMappingGroups is left out
        // on purpose of nothing shown, so it plays no part.
        return new EqualsBuilder()
            .append(trackedObjectInfos, that.trackedObjectInfos)
            .isEquals();
    }

    @Override
    public int hashCode() {
        // Hashes the same array contents that equals compares, keeping the two consistent.
        return new HashCodeBuilder(17, 37)
            .append(trackedObjectInfos)
            .toHashCode();
    }

    /**
     * Private so instances come only from init or create, which always set both fields.
     */
    private ObjectAcrossTheBranchOfCompositeLandscape() {

    }

    public TrackedObjectShortInfo[] getTrackedObjectInfos() {
        return trackedObjectInfos;
    }

    public List<TrackedObjectNameMappingGroup> getObjectNameMappingGroups() {
        return objectNameMappingGroups;
    }

    public String toString() {
        return "ObjectAcrossTheBranchOfCompositeLandscape(trackedObjectInfos=" + Arrays.deepToString(this.getTrackedObjectInfos()) + ", objectNameMappingGroups=" + this.getObjectNameMappingGroups() + ")";
    }

}
