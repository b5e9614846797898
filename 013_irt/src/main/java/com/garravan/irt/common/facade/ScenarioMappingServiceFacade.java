package com.garravan.irt.common.facade;

import com.garravan.irt.common.facade.scenariomapping.ScenarioMapping;

public interface ScenarioMappingServiceFacade {

    /**
     * The flag controls whether related objects are initialised.
     */
    ScenarioMapping getScenarioMapping(String organizationId, boolean initializeWithRelatedObjects);
}
