package com.garravan.irt.common.facade;

import com.garravan.irt.common.model.TrackedObject;

/**
 * Acts on the given iFlow tracked object within the organization.
 */
public interface CpiObjectServiceFacade {

    void fillSharedResourceInformationForIFlowResources(TrackedObject iFlowTrackedObject, String organizationId);
}
