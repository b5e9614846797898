/*
 * Request body carrying an agent id, a list of artifact ids and the deployUploadedIFlows flag,
 * with Lombok accessors.
 */
package com.garravan.irt.common.dto.request;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

@Getter
@Setter
@ToString
public class UploadDeletedArtifactsRequest {
    private String agentId;
    private List<String> artifactIds;
    private boolean deployUploadedIFlows;
}
