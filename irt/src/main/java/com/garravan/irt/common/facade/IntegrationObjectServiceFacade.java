/*
 * Declares access to IntegrationObject records. They can be searched by criteria or filter,
 * fetched by id with optional related-object initialization, resolved from a TrackedObject and
 * Agent, or given a saved test configuration.
 */
package com.garravan.irt.common.facade;

import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.filter.IntegrationObjectFilter;
import com.garravan.irt.common.dto.response.GetIntegrationObjectsByFilterResponse;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.TrackedObject;

import java.util.List;

public interface IntegrationObjectServiceFacade {

    List<IntegrationObject> searchByCriteria(IntegrationObjectSearchCriteria searchCriteria, boolean copyOwnerUser);

    IntegrationObject getIntegrationObjectById(String integrationObjectId, String organizationId, boolean copyOwnerUser);

    /**
     * Overload with an extra initializeRelatedObjects flag placed before copyOwnerUser; both are
     * booleans, so argument order matters at call sites.
     */
    IntegrationObject getIntegrationObjectById(String integrationObjectId, String organizationId, boolean initializeRelatedObjects, boolean copyOwnerUser);

    /**
     * Lookup keyed by a TrackedObject and an Agent instead of by id and organization id.
     */
    IntegrationObject getCorrespondingIntegrationObjectByTrackedObject(
        TrackedObject trackedObject,
        Agent agent,
        boolean withTestConfiguration
    );

    IntegrationObject getIntegrationObjectWithRelatedObjects(String integrationObjectId, String organizationId);

    GetIntegrationObjectsByFilterResponse getIntegrationObjectsByFilter(IntegrationObjectFilter integrationObjectFilter);

    /**
     * Takes the test configuration as the nested IntegrationObject.TestConfiguration type,
     * separate from the IntegrationObject it belongs to.
     */
    void saveTestConfigurationAndUpdateIntegrationObjectIfNecessary(IntegrationObject integrationObject, IntegrationObject.TestConfiguration testConfiguration, boolean copyOwnerUser);
}
