/*
 * Asks for tags to be attached to tracked object groups, given group ids, a search request and an
 * agent id, with a Lombok builder and both constructors.
 */
package com.garravan.irt.common.dto.request;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AttachTagsToTrackedObjectGroupsRequest {

    private List<String> tagIds;

    private List<String> trackedObjectGroupIds;

    private CttObjectSearchRequest cttObjectSearchRequest;

    private String agentId;

}
