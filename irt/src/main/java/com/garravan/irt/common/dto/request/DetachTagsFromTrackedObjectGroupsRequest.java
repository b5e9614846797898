/*
 * Holds the tag ids to detach, the tracked object group ids, a search request and an agent id,
 * with Lombok accessors, a builder and both constructors.
 */
package com.garravan.irt.common.dto.request;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DetachTagsFromTrackedObjectGroupsRequest {

    private List<String> tagIds;

    private List<String> trackedObjectGroupIds;

    private CttObjectSearchRequest cttObjectSearchRequest;

    private String agentId;
}
