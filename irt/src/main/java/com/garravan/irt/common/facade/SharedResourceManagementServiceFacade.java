package com.garravan.irt.common.facade;

public interface SharedResourceManagementServiceFacade {

    /**
     * Declares one update that sets a shared resource's source tracked object id within an
     * organization.
     */
    void updateSourcePiTrackedObjectIdOfSharedResource(String sourceDesignVersionTrackedObjectId, String tracedSourcePiVersionTrackedObjectId, String organizationId);
}
