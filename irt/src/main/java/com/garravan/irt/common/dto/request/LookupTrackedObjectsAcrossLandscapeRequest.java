package com.garravan.irt.common.dto.request;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Looks up the versions of an object across the systems of a landscape: the object is given by
 * agent, type and name, or by the groups of its versions.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LookupTrackedObjectsAcrossLandscapeRequest {

    private String landscapeId;

    private String agentId;

    private TrackedObjectType objectType;

    private String objectName;

    private List<String> trackedObjectGroupIds;

    private boolean doesSelectOnlyLastObjects;
}
