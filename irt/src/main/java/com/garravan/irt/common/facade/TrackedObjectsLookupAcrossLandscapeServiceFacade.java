/*
 * Declares lookups of TrackedObjects across a landscape, either by organization id or against a
 * given Landscape. It also declares consolidation of object name mappings across composite
 * landscapes.
 */
package com.garravan.irt.common.facade;

import com.garravan.irt.common.dto.request.LookupObjectNameMappingsAcrossCompositeLandscapeRequest;
import com.garravan.irt.common.dto.request.LookupTrackedObjectsAcrossLandscapeRequest;
import com.garravan.irt.common.dto.response.LookupObjectNameMappingsAcrossCompositeLandscapeResponse;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.TrackedObject;

import java.util.List;

public interface TrackedObjectsLookupAcrossLandscapeServiceFacade {

    /**
     * The composite flag is passed separately from the request object.
     */
    LookupObjectNameMappingsAcrossCompositeLandscapeResponse consolidateObjectMappingAcrossCompositeLandscape(
        LookupObjectNameMappingsAcrossCompositeLandscapeRequest lookupObjectNameMappingsAcrossLandscapeRequest,
        boolean isCompositeLandscape
    );

    /**
     * Organization-based overload that carries a processId, a singleProcessMode flag and the
     * copyOwnerUser flag.
     */
    List<TrackedObject> lookupTrackedObjectsAcrossLandscape(
        String organizationId,
        LookupTrackedObjectsAcrossLandscapeRequest lookupTrackedObjectsAcrossLandscapeRequest,
        String processId,
        boolean singleProcessMode,
        boolean copyOwnerUser
    );

    /**
     * Landscape-based overload with no organization id parameter; onlySourceObjects and batchMode
     * are passed as plain booleans.
     */
    List<TrackedObject> lookupTrackedObjectsAcrossLandscape(LookupTrackedObjectsAcrossLandscapeRequest lookupRequest, Landscape landscape, boolean onlySourceObjects, boolean batchMode);

    /**
     * Development-object counterpart of the Landscape-based lookup, without the onlySourceObjects
     * flag.
     */
    List<TrackedObject> lookupDevelopmentTrackedObjectsAcrossLandscape(LookupTrackedObjectsAcrossLandscapeRequest lookupRequest, Landscape currentLandscape, boolean batchMode);
}
