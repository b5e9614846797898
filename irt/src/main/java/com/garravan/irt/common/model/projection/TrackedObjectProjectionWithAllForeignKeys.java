/*
 * Flat record of a tracked object's id and the ids it links to: group, previous and next version,
 * agent, payload, internal payload and organization. Equality and hashing use id alone, and
 * toString omits groupId. Jackson ignores organizationId, because both the field and its setter
 * carry JsonIgnore. Instances are either built through create or made empty and filled through the
 * setters.
 */
package com.garravan.irt.common.model.projection;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

@NoArgsConstructor
@ToString
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
@Getter
public class TrackedObjectProjectionWithAllForeignKeys {

    @EqualsAndHashCode.Include
    private String id;

    @ToString.Exclude
    private String groupId;

    private String previousVersionId;

    private String nextVersionId;

    private String agentId;

    private String payloadId;

    private String internalPayloadId;

    @JsonIgnore
    private String organizationId;

    /**
     * All eight parameters are Strings taken in field order, so a misplaced argument compiles and
     * stores the wrong key without error.
     */
    private TrackedObjectProjectionWithAllForeignKeys(String id, String groupId, String previousVersionId, String nextVersionId, String agentId, String payloadId, String internalPayloadId, String organizationId) {
        this.id = id;
        this.groupId = groupId;
        this.previousVersionId = previousVersionId;
        this.nextVersionId = nextVersionId;
        this.agentId =agentId;
        this.payloadId =payloadId;
        this.internalPayloadId =internalPayloadId;
        this.organizationId = organizationId;
    }

    /**
     * Public entry point for filling every field in one call, since the full constructor is
     * private.
     */
    public static TrackedObjectProjectionWithAllForeignKeys create(String id, String groupId, String previousVersionId, String nextVersionId, String agentId, String payloadId, String internalPayloadId, String organizationId) {
        return new TrackedObjectProjectionWithAllForeignKeys(id, groupId, previousVersionId, nextVersionId, agentId, payloadId, internalPayloadId, organizationId);
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setPreviousVersionId(String previousVersionId) {
        this.previousVersionId = previousVersionId;
    }

    public void setNextVersionId(String nextVersionId) {
        this.nextVersionId = nextVersionId;
    }

    public void setAgentId(String agentId) {
        this.agentId = agentId;
    }

    public void setPayloadId(String payloadId) {
        this.payloadId = payloadId;
    }

    public void setInternalPayloadId(String internalPayloadId) {
        this.internalPayloadId = internalPayloadId;
    }

    /**
     * Carries JsonIgnore like the field, so organizationId is not set from JSON input either.
     */
    @JsonIgnore
    public void setOrganizationId(String organizationId) {
        this.organizationId = organizationId;
    }
}
