/*
 * Request to restore artifacts, holding their ids, per-artifact restore details and the target
 * agent; restored iFlows are not deployed unless the flag is set.
 */
package com.garravan.irt.common.dto.restoring;

import com.garravan.irt.common.model.Agent;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.io.Serializable;
import java.util.List;

@ToString
@Setter
@Getter
public class RestoreArtifactsRequest implements Serializable {

    private List<String> artifactIds;
    private boolean deployRestoredIFlows = false;
    private List<ArtifactForRestoringDto> artifactsForRestoring;
    private Agent agent;

}
