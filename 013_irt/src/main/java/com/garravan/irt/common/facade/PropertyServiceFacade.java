package com.garravan.irt.common.facade;

import com.garravan.irt.common.model.Property;

public interface PropertyServiceFacade {

    /**
     * The second overload also takes a user technical id.
     */
    Property getByOrganizationIdAndName(String organizationId, String propertyName);

    Property getByOrganizationIdAndName(String userTechnicalId, String organizationId, String propertyName);
}
