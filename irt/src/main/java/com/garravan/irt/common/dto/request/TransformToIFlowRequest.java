/*
 * Request with a list of CPI artifacts and a deleteInitialArtifacts flag. The flag is false unless
 * it is set.
 */
package com.garravan.irt.common.dto.request;

import com.garravan.integration.cpi.entity.designtime_artifacts.CpiArtifact;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

@ToString
@Setter
@Getter
public class TransformToIFlowRequest {
    private List<CpiArtifact> cpiArtifacts;
    private boolean deleteInitialArtifacts;


}
