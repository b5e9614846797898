package com.garravan.irt.common.model;

import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Links a tag to a group of tracked objects (all versions of one object). Equality covers only
 * the tag and the group, so a link read with its tag name and object info equals a new one.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class TagToTrackedObjectGroupLink {

    @EqualsAndHashCode.Include
    private String tagId;

    @EqualsAndHashCode.Include
    private String trackedObjectGroupId;

    /**
     * Filled only by the lookups that read the tag name.
     */
    private String tagName;

    /**
     * Filled only by the lookups that read the object of the group.
     */
    private TrackedObjectShortInfo trackedObjectShortInfo;

    public TagToTrackedObjectGroupLink(String tagId, String trackedObjectGroupId) {
        this.tagId = tagId;
        this.trackedObjectGroupId = trackedObjectGroupId;
    }

    /**
     * Identifies a tracked object across its versions by agent, type and name.
     */
    @Getter
    @AllArgsConstructor
    @EqualsAndHashCode
    @ToString
    public static class TrackedObjectKey {

        private final String agentId;

        private final TrackedObjectType trackedObjectType;

        private final String name;

        public TrackedObjectKey(TrackedObjectShortInfo trackedObjectShortInfo) {
            this(trackedObjectShortInfo.getAgentId(), trackedObjectShortInfo.getTrackedObjectType(), trackedObjectShortInfo.getName());
        }
    }
}
