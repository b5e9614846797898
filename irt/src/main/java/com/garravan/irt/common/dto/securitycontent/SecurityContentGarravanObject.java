/*
 * Plain value object for a security-content item: ids, descriptive data and a credentials flag.
 * Code outside the package creates instances through builder(), which gathers the nine values in a
 * nested builder and passes them in order to the package-private constructor; setters allow later
 * changes. Neither path validates anything, so any reference field may be null.
 */
package com.garravan.irt.common.dto.securitycontent;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.Date;

public class SecurityContentGarravanObject {

    private String trackedObjectId;
    private String trackedObjectGroupId;
    private String agentId;
    private String name;
    private TrackedObjectType objectType;
    private String payloadId;
    private Date lastChangeDate;
    private String changeBy;
    /**
     * Primitive, so it is false unless set, here and in the builder.
     */
    private boolean hasInitializedCredentials;

    /**
     * Package-private, so other packages must use builder(); parameter order must match the call
     * in build(), since several adjacent parameters are Strings and a swap would still compile.
     */
    SecurityContentGarravanObject(final String trackedObjectId, final String trackedObjectGroupId, final String agentId, final String name,
                               final TrackedObjectType objectType, final String payloadId, final Date lastChangeDate, final String changeBy,
                               final boolean hasInitializedCredentials) {
        this.trackedObjectId = trackedObjectId;
        this.trackedObjectGroupId = trackedObjectGroupId;
        this.agentId = agentId;
        this.name = name;
        this.objectType = objectType;
        this.payloadId = payloadId;
        // The caller's Date is stored as given, so later changes to that Date show through this
        // object, and getLastChangeDate returns the same instance.
        this.lastChangeDate = lastChangeDate;
        this.changeBy = changeBy;
        this.hasInitializedCredentials = hasInitializedCredentials;
    }

    /**
     * Returns a new empty builder on each call, so callers never share one.
     */
    public static SecurityContentGarravanObjectBuilder builder() {
        return new SecurityContentGarravanObjectBuilder();
    }

    public String getTrackedObjectId() {
        return this.trackedObjectId;
    }

    public String getTrackedObjectGroupId() {
        return this.trackedObjectGroupId;
    }

    public String getAgentId() {
        return this.agentId;
    }

    public String getName() {
        return this.name;
    }

    public TrackedObjectType getObjectType() {
        return this.objectType;
    }

    public String getPayloadId() {
        return this.payloadId;
    }

    public Date getLastChangeDate() {
        return this.lastChangeDate;
    }

    public String getChangeBy() {
        return this.changeBy;
    }

    /**
     * The getter keeps the has prefix after is, so JavaBeans introspection sees a property named
     * hasInitializedCredentials.
     */
    public boolean isHasInitializedCredentials() {
        return this.hasInitializedCredentials;
    }

    public void setTrackedObjectId(final String trackedObjectId) {
        this.trackedObjectId = trackedObjectId;
    }

    public void setTrackedObjectGroupId(final String trackedObjectGroupId) {
        this.trackedObjectGroupId = trackedObjectGroupId;
    }

    public void setAgentId(final String agentId) {
        this.agentId = agentId;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setObjectType(final TrackedObjectType objectType) {
        this.objectType = objectType;
    }

    public void setPayloadId(final String payloadId) {
        this.payloadId = payloadId;
    }

    public void setLastChangeDate(final Date lastChangeDate) {
        this.lastChangeDate = lastChangeDate;
    }

    public void setChangeBy(final String changeBy) {
        this.changeBy = changeBy;
    }

    public void setHasInitializedCredentials(final boolean hasInitializedCredentials) {
        this.hasInitializedCredentials = hasInitializedCredentials;
    }

    @Override
    public String toString() {
        // Prints every field, Date through its own toString; a null field prints as null.
        return "SecurityContentGarravanObject(trackedObjectId=" + this.getTrackedObjectId() + ", trackedObjectGroupId=" + this.getTrackedObjectGroupId() + ", agentId=" + this.getAgentId() + ", name=" + this.getName() + ", objectType=" + this.getObjectType() + ", payloadId=" + this.getPayloadId() + ", lastChangeDate=" + this.getLastChangeDate() + ", changeBy=" + this.getChangeBy() + ", hasInitializedCredentials=" + this.isHasInitializedCredentials() + ")";
    }

    /**
     * Mutable builder with one chained setter per field; each returns this builder, and a field
     * never set keeps its default, null or false.
     */
    public static class SecurityContentGarravanObjectBuilder {
        private String trackedObjectId;
        private String trackedObjectGroupId;
        private String agentId;
        private String name;
        private TrackedObjectType objectType;
        private String payloadId;
        private Date lastChangeDate;
        private String changeBy;
        private boolean hasInitializedCredentials;

        /**
         * Package-private, so outside code gets builders only from builder().
         */
        SecurityContentGarravanObjectBuilder() {
        }

        public SecurityContentGarravanObjectBuilder trackedObjectId(final String trackedObjectId) {
            this.trackedObjectId = trackedObjectId;
            return this;
        }

        public SecurityContentGarravanObjectBuilder trackedObjectGroupId(final String trackedObjectGroupId) {
            this.trackedObjectGroupId = trackedObjectGroupId;
            return this;
        }

        public SecurityContentGarravanObjectBuilder agentId(final String agentId) {
            this.agentId = agentId;
            return this;
        }

        public SecurityContentGarravanObjectBuilder name(final String name) {
            this.name = name;
            return this;
        }

        public SecurityContentGarravanObjectBuilder objectType(final TrackedObjectType objectType) {
            this.objectType = objectType;
            return this;
        }

        public SecurityContentGarravanObjectBuilder payloadId(final String payloadId) {
            this.payloadId = payloadId;
            return this;
        }

        public SecurityContentGarravanObjectBuilder lastChangeDate(final Date lastChangeDate) {
            this.lastChangeDate = lastChangeDate;
            return this;
        }

        public SecurityContentGarravanObjectBuilder changeBy(final String changeBy) {
            this.changeBy = changeBy;
            return this;
        }

        public SecurityContentGarravanObjectBuilder hasInitializedCredentials(final boolean hasInitializedCredentials) {
            this.hasInitializedCredentials = hasInitializedCredentials;
            return this;
        }

        /**
         * Makes a new object from the current values without resetting the builder, so two build()
         * calls give two equal objects sharing the same Date instance.
         */
        public SecurityContentGarravanObject build() {
            return new SecurityContentGarravanObject(trackedObjectId, trackedObjectGroupId, agentId, name, objectType, payloadId, lastChangeDate, changeBy, hasInitializedCredentials);
        }

        @Override
        public String toString() {
            // Shows the values build() would use at this moment.
            return "SecurityContentGarravanObject.SecurityContentGarravanObjectBuilder(trackedObjectId=" + this.trackedObjectId + ", trackedObjectGroupId=" + this.trackedObjectGroupId + ", agentId=" + this.agentId + ", name=" + this.name + ", objectType=" + this.objectType + ", payloadId=" + this.payloadId + ", lastChangeDate=" + this.lastChangeDate + ", changeBy=" + this.changeBy + ", hasInitializedCredentials=" + this.hasInitializedCredentials + ")";
        }
    }
}
