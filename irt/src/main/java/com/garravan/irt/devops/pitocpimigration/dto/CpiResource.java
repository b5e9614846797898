/*
 * Describes one CPI resource found during migration and the choices made for it: the shared
 * artifact it may reuse, candidate function libraries, a script reference, a handling mode and
 * status flags. The nested Key has equals and hashCode over name and objectType, so it is what
 * identifies a resource. The outer CpiResource does not override them and compares by identity.
 * The two short-info subclasses are filled from a TrackedObject by copying its common fields into
 * the base and adding version or external ids. All state is mutable, and setters store values as
 * given.
 */
package com.garravan.irt.devops.pitocpimigration.dto;

import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.io.Serializable;
import java.util.List;

/**
 * <p>
 * A CPI resource identified by its key (name and object type). It can refer to:
 * 1. a shared CPI artifact (sharedObject)
 * 2. a function library (cpiFuncLibResource)
 * 3. a script (cpiScriptResource)
 * <p>
 * sharedObject, cpiFuncLibResource, cpiScriptResource and sourcePiObject can be null.
 * By default mode is REUSE_SHARED_ARTIFACT and extractLocalFunctions is true.
 */

public class CpiResource implements Serializable {

    /**
     * Identity of the resource; the no-arg constructor leaves it null until setKey is called.
     */
    private Key key;
    private SharedArtifactShortInfo sharedObject;
    private CpiFunctionLibraryResource cpiFuncLibResource;
    private CpiScriptResource cpiScriptResource;
    /**
     * This default and the one for extractLocalFunctions apply under both constructors, because
     * field initializers run before either constructor body.
     */
    private Mode mode = Mode.REUSE_SHARED_ARTIFACT;
    private SourcePiObjectShortInfo sourcePiObject;
    /**
     * Plain flags that start false; they change only through their setters and are read back by
     * the is-getters and toString.
     */
    private boolean latestPiObjectIsLinkedWithLatestCpiSharedResource;
    private boolean piObjectUpdated;
    private boolean cpiObjectUpdated;
    private boolean messageMappingHasLocalFunctions;
    private boolean extractLocalFunctions = true;
    /**
     * Stays null until set; toString then prints the text null rather than leaving the field out.
     */
    private String warningMessage;


    /**
     * Sets only the key; every other field keeps its initializer or its null or false default.
     */
    public CpiResource(Key key) {
        this.key = key;
    }

    public CpiResource() {
    }

    public Key getKey() {
        return key;
    }

    public SharedArtifactShortInfo getSharedObject() {
        return sharedObject;
    }

    public CpiFunctionLibraryResource getCpiFuncLibResource() {
        return cpiFuncLibResource;
    }

    public CpiScriptResource getCpiScriptResource() {
        return cpiScriptResource;
    }

    public Mode getMode() {
        return mode;
    }

    public SourcePiObjectShortInfo getSourcePiObject() {
        return sourcePiObject;
    }

    public boolean isLatestPiObjectIsLinkedWithLatestCpiSharedResource() {
        return latestPiObjectIsLinkedWithLatestCpiSharedResource;
    }

    public boolean isPiObjectUpdated() {
        return piObjectUpdated;
    }

    public boolean isCpiObjectUpdated() {
        return cpiObjectUpdated;
    }

    public boolean isMessageMappingHasLocalFunctions() {
        return messageMappingHasLocalFunctions;
    }

    public boolean isExtractLocalFunctions() {
        return extractLocalFunctions;
    }

    public String getWarningMessage() {
        return warningMessage;
    }

    public void setKey(final Key key) {
        this.key = key;
    }

    public void setSharedObject(final SharedArtifactShortInfo sharedObject) {
        this.sharedObject = sharedObject;
    }

    public void setCpiFuncLibResource(final CpiFunctionLibraryResource cpiFuncLibResource) {
        this.cpiFuncLibResource = cpiFuncLibResource;
    }

    public void setCpiScriptResource(final CpiScriptResource cpiScriptResource) {
        this.cpiScriptResource = cpiScriptResource;
    }

    /**
     * Accepts null, which replaces the REUSE_SHARED_ARTIFACT default so that getMode then returns
     * null.
     */
    public void setMode(final Mode mode) {
        this.mode = mode;
    }

    public void setSourcePiObject(final SourcePiObjectShortInfo sourcePiObject) {
        this.sourcePiObject = sourcePiObject;
    }

    public void setLatestPiObjectIsLinkedWithLatestCpiSharedResource(final boolean latestPiObjectIsLinkedWithLatestCpiSharedResource) {
        this.latestPiObjectIsLinkedWithLatestCpiSharedResource = latestPiObjectIsLinkedWithLatestCpiSharedResource;
    }

    public void setPiObjectUpdated(final boolean piObjectUpdated) {
        this.piObjectUpdated = piObjectUpdated;
    }

    public void setCpiObjectUpdated(final boolean cpiObjectUpdated) {
        this.cpiObjectUpdated = cpiObjectUpdated;
    }

    public void setMessageMappingHasLocalFunctions(final boolean messageMappingHasLocalFunctions) {
        this.messageMappingHasLocalFunctions = messageMappingHasLocalFunctions;
    }

    public void setExtractLocalFunctions(final boolean extractLocalFunctions) {
        this.extractLocalFunctions = extractLocalFunctions;
    }

    public void setWarningMessage(final String warningMessage) {
        this.warningMessage = warningMessage;
    }

    @Override
    public String toString() {
        // Builds the text through the getters, so nested objects print with their own toString,
        // and the two short-info types show only their added fields, not the inherited id or name.
        return "CpiResource(key=" + getKey() + ", sharedObject=" + getSharedObject() + ", cpiFuncLibResource="
            + getCpiFuncLibResource() + ", cpiScriptResource=" + getCpiScriptResource() + ", mode=" + getMode()
            + ", sourcePiObject=" + getSourcePiObject() + ", latestPiObjectIsLinkedWithLatestCpiSharedResource="
            + isLatestPiObjectIsLinkedWithLatestCpiSharedResource() + ", piObjectUpdated=" + isPiObjectUpdated()
            + ", cpiObjectUpdated=" + isCpiObjectUpdated() + ", messageMappingHasLocalFunctions="
            + isMessageMappingHasLocalFunctions() + ", extractLocalFunctions=" + isExtractLocalFunctions()
            + ", warningMessage=" + getWarningMessage() + ")";
    }

    /**
     * Value type identifying a resource by name and objectType; since setters make it mutable, a
     * Key must not be changed while it sits in a HashMap or HashSet, or its bucket goes stale and
     * lookups miss it.
     */
    public static class Key implements Serializable {

        private String name;
        private TrackedObjectType objectType;

        public Key() {
        }

        public Key(String name, TrackedObjectType objectType) {
            this.name = name;
            this.objectType = objectType;
        }

        public String getName() {
            return name;
        }

        public TrackedObjectType getObjectType() {
            return objectType;
        }

        public void setName(final String name) {
            this.name = name;
        }

        public void setObjectType(final TrackedObjectType objectType) {
            this.objectType = objectType;
        }

        @Override
        public String toString() {
            return "CpiResource.Key(name=" + getName() + ", objectType=" + getObjectType() + ")";
        }

        /**
         * Equal only when both name and objectType match, with two nulls counting as a match; the
         * canEqual check on the other object lets a subclass refuse equality so the relation stays
         * symmetric.
         */
        public boolean equals(final Object o) {
            if (o == this) return true;
            if (!(o instanceof Key)) return false;
            final Key other = (Key) o;
            if (!other.canEqual((Object) this)) return false;
            final Object this$name = this.getName();
            final Object other$name = other.getName();
            // A null name matches only another null name; otherwise String.equals decides, so case
            // differences make keys unequal.
            if (this$name == null ? other$name != null : !this$name.equals(other$name)) return false;
            final Object this$objectType = this.getObjectType();
            final Object other$objectType = other.getObjectType();
            if (this$objectType == null ? other$objectType != null : !this$objectType.equals(other$objectType))
                return false;
            return true;
        }

        /**
         * A subclass that adds state overrides this to return false for plain Keys, which keeps
         * equals symmetric across the hierarchy.
         */
        protected boolean canEqual(final Object other) {
            return other instanceof Key;
        }

        /**
         * Folds both fields with multiplier 59, using 43 for a null, which keeps it consistent
         * with equals; with both fields null: 1*59+43 = 102, then 102*59+43 = 6061, and int
         * overflow for real values simply wraps.
         */
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            final Object $name = this.getName();
            result = result * PRIME + ($name == null ? 43 : $name.hashCode());
            final Object $objectType = this.getObjectType();
            result = result * PRIME + ($objectType == null ? 43 : $objectType.hashCode());
            return result;
        }
    }

    /**
     * Short record of a shared CPI artifact that adds the previous and next version ids and the id
     * of its source PI object to the base fields.
     */
    public static class SharedArtifactShortInfo extends TrackedObjectShortInfo implements Serializable {

        private String previousVersionId;
        private String nextVersionId;
        private String sourcePiTrackedObjectId;

        /**
         * Passes id, name, agentId, objectType, swcName, groupId and version to the base in that
         * order; trackedObject and its getDeserializedAdditionalData() result must both be
         * non-null, or a NullPointerException is thrown.
         */
        public SharedArtifactShortInfo(TrackedObject trackedObject) {
            super(
                    trackedObject.getId(),
                    trackedObject.getName(),
                    trackedObject.getAgentId(),
                    trackedObject.getObjectType(),
                    trackedObject.getSwcName(),
                    trackedObject.getGroupId(),
                    trackedObject.getVersion());
            this.previousVersionId = trackedObject.getPreviousVersionId();
            this.nextVersionId = trackedObject.getNextVersionId();
            this.sourcePiTrackedObjectId = trackedObject.getDeserializedAdditionalData().getSourcePiTrackedObjectId();
        }

        /**
         * Leaves the three added fields null.
         */
        public SharedArtifactShortInfo() {
        }

        public String getPreviousVersionId() {
            return previousVersionId;
        }

        public String getNextVersionId() {
            return nextVersionId;
        }

        public String getSourcePiTrackedObjectId() {
            return sourcePiTrackedObjectId;
        }

        public void setPreviousVersionId(final String previousVersionId) {
            this.previousVersionId = previousVersionId;
        }

        public void setNextVersionId(final String nextVersionId) {
            this.nextVersionId = nextVersionId;
        }

        public void setSourcePiTrackedObjectId(final String sourcePiTrackedObjectId) {
            this.sourcePiTrackedObjectId = sourcePiTrackedObjectId;
        }

        @Override
        public String toString() {
            // Does not call super.toString(), so a logged instance shows only the version and
            // source ids, with no base id or name.
            return "CpiResource.SharedArtifactShortInfo(previousVersionId=" + getPreviousVersionId() + ", nextVersionId="
                + getNextVersionId() + ", sourcePiTrackedObjectId=" + getSourcePiTrackedObjectId() + ")";
        }
    }

    /**
     * Short record of the PI object a resource came from, adding its external id and external
     * version id to the base fields.
     */
    public static class SourcePiObjectShortInfo extends TrackedObjectShortInfo implements Serializable {

        private String externalId;
        private String externalVersionId;

        /**
         * Copies the same base fields as SharedArtifactShortInfo, but reads both external ids
         * directly from trackedObject, so it needs no additional data.
         */
        public SourcePiObjectShortInfo(TrackedObject trackedObject) {
            super(
                    trackedObject.getId(),
                    trackedObject.getName(),
                    trackedObject.getAgentId(),
                    trackedObject.getObjectType(),
                    trackedObject.getSwcName(),
                    trackedObject.getGroupId(),
                    trackedObject.getVersion());
            this.externalId = trackedObject.getExternalId();
            this.externalVersionId = trackedObject.getExternalVersionId();
        }

        public SourcePiObjectShortInfo() {
        }

        public String getExternalId() {
            return externalId;
        }

        public String getExternalVersionId() {
            return externalVersionId;
        }

        public void setExternalId(final String externalId) {
            this.externalId = externalId;
        }

        public void setExternalVersionId(final String externalVersionId) {
            this.externalVersionId = externalVersionId;
        }

        @Override
        public String toString() {
            return "CpiResource.SourcePiObjectShortInfo(externalId=" + getExternalId()
                + ", externalVersionId=" + getExternalVersionId() + ")";
        }
    }

    /**
     * Candidate function libraries plus a group id; unlike the outer class, it has value equality
     * over both fields.
     */
    public static class CpiFunctionLibraryResource implements Serializable {

        /**
         * The list reference is stored and returned as is, so the caller and this object share one
         * list.
         */
        private List<TrackedObjectShortInfo> suitableCpiFuncLibs;
        private String cpiFunctionLibraryGroupId;

        public List<TrackedObjectShortInfo> getSuitableCpiFuncLibs() {
            return suitableCpiFuncLibs;
        }

        public String getCpiFunctionLibraryGroupId() {
            return cpiFunctionLibraryGroupId;
        }

        public void setSuitableCpiFuncLibs(final List<TrackedObjectShortInfo> suitableCpiFuncLibs) {
            this.suitableCpiFuncLibs = suitableCpiFuncLibs;
        }

        public void setCpiFunctionLibraryGroupId(final String cpiFunctionLibraryGroupId) {
            this.cpiFunctionLibraryGroupId = cpiFunctionLibraryGroupId;
        }

        @Override
        public String toString() {
            return "CpiResource.CpiFunctionLibraryResource(suitableCpiFuncLibs=" + getSuitableCpiFuncLibs()
                + ", cpiFunctionLibraryGroupId=" + getCpiFunctionLibraryGroupId() + ")";
        }

        /**
         * Compares the lists with List.equals, which goes element by element in order; the same
         * libraries in another order are unequal, and a null list never equals an empty one.
         */
        public boolean equals(final Object o) {
            if (o == this) return true;
            if (!(o instanceof CpiFunctionLibraryResource)) return false;
            final CpiFunctionLibraryResource other = (CpiFunctionLibraryResource) o;
            if (!other.canEqual((Object) this)) return false;
            final Object this$suitableCpiFuncLibs = this.getSuitableCpiFuncLibs();
            final Object other$suitableCpiFuncLibs = other.getSuitableCpiFuncLibs();
            if (this$suitableCpiFuncLibs == null ? other$suitableCpiFuncLibs != null : !this$suitableCpiFuncLibs.equals(other$suitableCpiFuncLibs))
                return false;
            final Object this$cpiFunctionLibraryGroupId = this.getCpiFunctionLibraryGroupId();
            final Object other$cpiFunctionLibraryGroupId = other.getCpiFunctionLibraryGroupId();
            if (this$cpiFunctionLibraryGroupId == null ? other$cpiFunctionLibraryGroupId != null : !this$cpiFunctionLibraryGroupId.equals(other$cpiFunctionLibraryGroupId))
                return false;
            return true;
        }

        protected boolean canEqual(final Object other) {
            return other instanceof CpiFunctionLibraryResource;
        }

        /**
         * An empty list hashes to 1 under the List contract, so with a null group id: 1*59+1 = 60,
         * then 60*59+43 = 3583; a null list with a null group id gives 6061 instead.
         */
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            final Object $suitableCpiFuncLibs = this.getSuitableCpiFuncLibs();
            result = result * PRIME + ($suitableCpiFuncLibs == null ? 43 : $suitableCpiFuncLibs.hashCode());
            final Object $cpiFunctionLibraryGroupId = this.getCpiFunctionLibraryGroupId();
            result = result * PRIME + ($cpiFunctionLibraryGroupId == null ? 43 : $cpiFunctionLibraryGroupId.hashCode());
            return result;
        }
    }

    /**
     * Declaration order fixes the ordinal() values, so inserting or reordering constants changes
     * any ordinal kept elsewhere, while name() stays the same.
     */
    public enum Mode {
        REUSE_SHARED_ARTIFACT,
        OVERWRITE_SHARED_ARTIFACT,
        CREATE_AS_LOCAL_OBJECT,
        USE_MIGRATED_FUNCTION_LIBRARY,
        USE_CUSTOM_SCRIPT
    }
}
