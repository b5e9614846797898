/*
 * Holds a replication start request. Only landscapeId and trackedObjectIds bind from JSON;
 * agentId, organizationId and executedBy are @JsonIgnore, so server code must set them.
 */
package com.garravan.irt.devops.replication.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class ReplicationRequest {

    @JsonIgnore
    private String agentId;

    @JsonIgnore
    private String organizationId;

    @JsonIgnore
    private String executedBy;

    private String landscapeId;

    private List<String> trackedObjectIds;

    /**
     * A null list is replaced by an empty list and stored, so callers never get null and their
     * additions persist.
     */
    public List<String> getTrackedObjectIds() {
        if (this.trackedObjectIds == null) {
            this.trackedObjectIds = new ArrayList<>();
        }
        return this.trackedObjectIds;
    }

    /**
     * The copy gets its own tracked-id list, so changing it leaves the original unchanged; the
     * String fields are shared.
     */
    @Override
    public ReplicationRequest clone() {
        return new ReplicationRequest(
            this.agentId,
            this.organizationId,
            this.executedBy,
            this.landscapeId,
            new ArrayList<>(this.getTrackedObjectIds())
        );
    }
}
