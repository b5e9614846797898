/*
 * Describes one row of a configuration parameters report. The row holds a parameter name, its
 * package, the display name of the source tracked object, the tracked-object type and a
 * security-content reference type. It also holds a list of nested entries, each with a name, two
 * flags and the parameter's value. Both classes are plain mutable beans whose toString output
 * nests: a row's text includes its list, and the list prints each entry through the nested
 * toString.
 */
package com.garravan.irt.devops.landscape.configparamsreport.domain;

import com.garravan.irt.common.model.enumeration.SecurityContentReferenceType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.List;

public class ConfigParamsReportRow {

    private TrackedObjectType trackedObjectType;

    /**
     * Null until set. The list is held by reference, so later changes to the caller's list show up
     * here and in toString.
     */
    private List<TrackedObjectInfoRelatedToLandscapeItem> trackedObjectInfosRelatedToLandscapeItems;

    /**
     * Stays null unless set, and toString then prints it as "null".
     */
    private SecurityContentReferenceType securityContentReferenceType;

    private String nameOfParam;

    private String nameOfPackage;

    private String displayNameOfSourceTrackedObject;

    public TrackedObjectType getTrackedObjectType() {
        return trackedObjectType;
    }

    public List<TrackedObjectInfoRelatedToLandscapeItem> getTrackedObjectInfosRelatedToLandscapeItems() {
        return trackedObjectInfosRelatedToLandscapeItems;
    }

    public SecurityContentReferenceType getSecurityContentReferenceType() {
        return securityContentReferenceType;
    }

    public String getNameOfParam() {
        return nameOfParam;
    }

    public String getNameOfPackage() {
        return nameOfPackage;
    }

    public String getDisplayNameOfSourceTrackedObject() {
        return displayNameOfSourceTrackedObject;
    }

    public void setTrackedObjectType(TrackedObjectType trackedObjectType) {
        this.trackedObjectType = trackedObjectType;
    }

    public void setTrackedObjectInfosRelatedToLandscapeItems(List<TrackedObjectInfoRelatedToLandscapeItem> trackedObjectInfosRelatedToLandscapeItems) {
        this.trackedObjectInfosRelatedToLandscapeItems = trackedObjectInfosRelatedToLandscapeItems;
    }

    public void setSecurityContentReferenceType(SecurityContentReferenceType securityContentReferenceType) {
        this.securityContentReferenceType = securityContentReferenceType;
    }

    public void setNameOfParam(String nameOfParam) {
        this.nameOfParam = nameOfParam;
    }

    public void setNameOfPackage(String nameOfPackage) {
        this.nameOfPackage = nameOfPackage;
    }

    public void setDisplayNameOfSourceTrackedObject(String displayNameOfSourceTrackedObject) {
        this.displayNameOfSourceTrackedObject = displayNameOfSourceTrackedObject;
    }

    @Override
    public String toString() {
        // Reads every field through its getter, so an override of a getter in a subclass would
        // change this text. A null field appears as the word null rather than causing an error.
        return "ConfigParamsReportRow(" +
            "trackedObjectType=" + this.getTrackedObjectType() +
            ", trackedObjectInfosRelatedToLandscapeItems=" + this.getTrackedObjectInfosRelatedToLandscapeItems() +
            ", securityContentReferenceType=" + this.getSecurityContentReferenceType() +
            ", nameOfParam=" + this.getNameOfParam() +
            ", nameOfPackage=" + this.getNameOfPackage() +
            ", displayNameOfSourceTrackedObject=" + this.getDisplayNameOfSourceTrackedObject() +
            ')';
    }

    /**
     * Static, so an entry holds no link to an outer row and can be built on its own, either with
     * setters or with the four-argument constructor.
     */
    public static class TrackedObjectInfoRelatedToLandscapeItem {

        private String name;

        /**
         * A primitive boolean, so it is false when the no-argument constructor is used and never
         * null.
         */
        private boolean linkedToSourceLandscapeItem;

        /**
         * Also defaults to false. For example, new TrackedObjectInfoRelatedToLandscapeItem() gives
         * name null, both flags false and valueOfParam null.
         */
        private boolean existsInLandscapeItem;

        /**
         * Kept as text. It stays null when never set, which toString shows as "null".
         */
        private String valueOfParam;

        public String getName() {
            return name;
        }

        public boolean isLinkedToSourceLandscapeItem() {
            return linkedToSourceLandscapeItem;
        }

        public boolean isExistsInLandscapeItem() {
            return existsInLandscapeItem;
        }

        public String getValueOfParam() {
            return valueOfParam;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setLinkedToSourceLandscapeItem(boolean linkedToSourceLandscapeItem) {
            this.linkedToSourceLandscapeItem = linkedToSourceLandscapeItem;
        }

        public void setExistsInLandscapeItem(boolean existsInLandscapeItem) {
            this.existsInLandscapeItem = existsInLandscapeItem;
        }

        public void setValueOfParam(String valueOfParam) {
            this.valueOfParam = valueOfParam;
        }

        /**
         * Needed alongside the four-argument form so that an entry can be filled step by step
         * through the setters.
         */
        public TrackedObjectInfoRelatedToLandscapeItem() {
        }

        /**
         * Arguments follow the field order: name, linked flag, exists flag, value. Swapping the
         * two booleans still compiles but silently flips both meanings.
         */
        public TrackedObjectInfoRelatedToLandscapeItem(String name, boolean linkedToSourceLandscapeItem, boolean existsInLandscapeItem, String valueOfParam) {
            this.name = name;
            this.linkedToSourceLandscapeItem = linkedToSourceLandscapeItem;
            this.existsInLandscapeItem = existsInLandscapeItem;
            this.valueOfParam = valueOfParam;
        }

        @Override
        public String toString() {
            // Prefixes the output with the outer class name, so entries stay recognisable when
            // they are printed inside a row's list.
            return "ConfigParamsReportRow.TrackedObjectInfoRelatedToLandscapeItem(" +
                "name=" + this.getName() +
                ", linkedToSourceLandscapeItem=" + this.isLinkedToSourceLandscapeItem() +
                ", existsInLandscapeItem=" + this.isExistsInLandscapeItem() +
                ", valueOfParam=" + this.getValueOfParam() +
                ')';
        }
    }

}
