/*
 * Builds the identity key of a tracked object from that object's fields, carrying its deleted
 * flag, version and group alongside. Only the three identity fields take part in equality, so keys
 * built from different versions of one object compare equal.
 */
package com.garravan.irt.common.model;

import org.apache.commons.lang3.StringUtils;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Part of parent object responsible for identification of tracked object.
 * Parent object may change through increase of version, etc ...
 */
@Getter
@Setter
@EqualsAndHashCode(callSuper = false, onlyExplicitlyIncluded = true)
@ToString
public class TrackedObjectUniqueKey extends AbstractEntity {

    /**
     * Equality and hash code use agentId, externalId and swcId only; deleted, externalVersionId
     * and groupId are ignored.
     */
    @EqualsAndHashCode.Include
    private String agentId;

    @EqualsAndHashCode.Include
    private String externalId;

    @EqualsAndHashCode.Include
    private String swcId;

    private boolean deleted;

    private String externalVersionId;

    private String groupId;

    public static TrackedObjectUniqueKey buildFromTrackedObject(TrackedObject trackedObject) {
        TrackedObjectUniqueKey trackedObjectUniqueKey = new TrackedObjectUniqueKey();
        trackedObjectUniqueKey.setAgentId(trackedObject.getAgentId());
        trackedObjectUniqueKey.setExternalId(trackedObject.getExternalId());
        // A null or empty swcId is stored as the four-character text "null", so two objects
        // lacking swcId give equal keys, given matching agent and external ids.
        trackedObjectUniqueKey.setSwcId(
            StringUtils.isNotEmpty(trackedObject.getSwcId()) ? trackedObject.getSwcId() : "null"
        );
        trackedObjectUniqueKey.setDeleted(trackedObject.isDeleted());
        trackedObjectUniqueKey.setExternalVersionId(trackedObject.getExternalVersionId());
        trackedObjectUniqueKey.setGroupId(trackedObject.getGroupId());

        return trackedObjectUniqueKey;
    }
}
