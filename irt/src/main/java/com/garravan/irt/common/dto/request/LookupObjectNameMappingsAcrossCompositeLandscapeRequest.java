package com.garravan.irt.common.dto.request;

import com.garravan.irt.common.model.Landscape;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Looks up how the objects of the given groups are named in the other landscapes of the landscape's
 * composite landscape: backward towards the development system, forward towards production, or
 * both.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LookupObjectNameMappingsAcrossCompositeLandscapeRequest {

    private Landscape landscape;

    private List<String> trackedObjectGroupIds;

    private boolean doBackwardLookup;

    private boolean doForwardLookup;
}
