/*
 * Describes one object that lacks a license, with its type, three usage flags and its dependent
 * tracked objects. Equality and hash code use only object name and system id, so two items that
 * differ in type, flags or dependents still compare equal. buildKey turns an item into a key
 * holding the same pair.
 */
package com.garravan.irt.common.dto.license;

import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import java.util.ArrayList;
import java.util.List;

@Data
@NoArgsConstructor
@AllArgsConstructor
@ToString
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class MissingObjectLicenseItem {

    @EqualsAndHashCode.Include
    private String objectName;

    private TrackedObjectType objectType;

    @EqualsAndHashCode.Include
    private String systemId;

    private boolean testing;

    private boolean devOps;

    private boolean migration;

    private boolean scenarioObjectRequested = false;

    private List<TrackedObject> dependentTrackedObjects;

    /**
     * The list is created on first read, so callers can add dependents without a null check even
     * when the no-args constructor left the field null.
     */
    public List<TrackedObject> getDependentTrackedObjects() {
        if (dependentTrackedObjects == null) {
            dependentTrackedObjects = new ArrayList<>();
        }
        return dependentTrackedObjects;
    }

    /**
     * The key's generated equality covers both of its fields, so keys group items exactly as the
     * item's own equality does; the system id is stored in the key's agentId field.
     */
    public static MissingObjectLicenseItemKey buildKey(MissingObjectLicenseItem missingObjectLicenseItem) {
        return new MissingObjectLicenseItemKey(
                missingObjectLicenseItem.getObjectName(),
                missingObjectLicenseItem.getSystemId()
        );
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @ToString
    public static class MissingObjectLicenseItemKey {

        private String objectName;

        private String agentId;
    }
}
